package dravedor.erp.framework.logging.bean;

/**
 * 客户端内存性能日志
 */
public class Log_PerformanceMemory extends LogEntry {
}
