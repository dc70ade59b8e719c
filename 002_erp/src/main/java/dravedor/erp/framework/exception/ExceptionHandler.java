/*
 * One step in an exception policy. It may return a replacement exception, and a null return keeps
 * the current one.
 */
package dravedor.erp.framework.exception;

/**
 * 异常处理器：异常策略按注册顺序调用，返回处理（翻译）后的异常
 */
public interface ExceptionHandler {

	Exception handleException(Exception exception);
}
