package dravedor.erp.framework.logging.bean;

/**
 * 客户端网络错误日志
 */
public class Log_ClientNetworkError extends LogEntry {
}
