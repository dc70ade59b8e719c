package dravedor.erp.framework.logging.bean;

/**
 * 客户端页面性能计时日志
 */
public class Log_PerformanceTiming extends LogEntry {
}
