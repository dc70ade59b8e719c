package dravedor.erp.framework.logging.bean;

/**
 * 客户端操作行为日志
 */
public class Log_ClientBehavior extends LogEntry {
}
