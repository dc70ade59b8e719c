/*
 * Runs an exception through the handlers registered under a policy name, in registration order.
 * Each handler receives the previous handler's result. The final exception is then logged at a
 * level taken from its ERPException type and thrown. handleException never returns normally.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异常策略：按策略名称依次调用注册的异常处理器，按异常级别记录日志后抛出处理后的异常
 */
public final class ExceptionPolicy {

	private static Logger log = Logger.getLogger(ExceptionPolicy.class);

	/**
	 * Policy names map to handler lists. Both the map and the lists allow registration from
	 * several threads.
	 */
	private static final Map<String, List<ExceptionHandler>> policies = new ConcurrentHashMap<>();

	private ExceptionPolicy() {
	}

	/**
	 * 为异常策略注册异常处理器
	 */
	public static void addExceptionHandler(String policyName, ExceptionHandler handler) {
		// Creates the list on a policy's first registration. The same handler added twice runs
		// twice.
		policies.computeIfAbsent(policyName, key -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/**
	 * 按策略处理异常，处理后的异常总是被抛出
	 */
	public static void handleException(Exception exception, String policyName) {
		Exception e = exception;
		// An unknown policy name has no handlers, so the original exception is logged and thrown
		// unchanged.
		List<ExceptionHandler> handlers = policies.get(policyName);
		if (handlers != null) {
			for (ExceptionHandler handler : handlers) {
				Exception handled = handler.handleException(e);
				if (handled != null) {
					e = handled;
				}
			}
		}

		// Anything that is not an ERPException counts as ERROR. FATAL and ERROR both fall to the
		// default branch and log at error.
		ERPExceptionType type = e instanceof ERPException ? ((ERPException) e).getType() : ERPExceptionType.ERROR;
		String message = String.format("%s：%s", policyName, e.getMessage());
		switch (type) {
		case DEBUG:
			log.debug(message, e);
			break;
		case INFO:
			log.info(message, e);
			break;
		case WARN:
			log.warn(message, e);
			break;
		default:
			log.error(message, e);
		}

		// A checked exception is wrapped. For example, an IOException becomes an ERPException of
		// type ERROR whose message is the IOException's message.
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new ERPException(type, e);
	}
}
