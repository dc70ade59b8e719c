package dravedor.erp.framework.logging.bean;

/**
 * 客户端异常日志
 */
public class Log_ClientException extends LogEntry {
}
