/*
 * Severity levels, from lowest to highest.
 */
package dravedor.erp.framework.exception;

/**
 * 异常级别
 */
public enum ERPExceptionType {
	DEBUG, INFO, WARN, ERROR, FATAL
}
