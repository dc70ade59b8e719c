package dravedor.erp.framework.logging.bean;

/**
 * 客户端XmlHttpRequest性能日志
 */
public class Log_PerformanceXmlHttpRequest extends LogEntry {
}
