package dravedor.erp.framework.logging.bean;

/**
 * Web接口调用日志
 */
public class Log_Web extends LogEntry {
}
