package dravedor.erp.framework.logging.bean;

/**
 * 画面日志
 */
public class Log_DravedorForm extends LogEntry {
}
