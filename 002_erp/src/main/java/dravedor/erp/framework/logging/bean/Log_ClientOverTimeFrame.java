package dravedor.erp.framework.logging.bean;

/**
 * 客户端超时帧日志
 */
public class Log_ClientOverTimeFrame extends LogEntry {
}
