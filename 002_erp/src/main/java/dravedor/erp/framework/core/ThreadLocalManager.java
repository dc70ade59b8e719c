/*
 * Keeps a separate name-to-value map for each thread. The typed getters and setters for the
 * session and trace identifiers are thin wrappers over getProperty and setProperty using the
 * ThreadConstants keys.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理：保存当前线程处理请求期间的属性（会话标识、跟踪标识、缓存的用户会话等），请求结束时清除
 */
public final class ThreadLocalManager {

	/**
	 * withInitial creates an empty HashMap the first time a thread touches it, so properties.get()
	 * never returns null.
	 */
	private static final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	public static void setProperty(String name, Object value) {
		properties.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	public static void removeProperty(String name) {
		properties.get().remove(name);
	}

	/**
	 * 清除当前线程的全部属性
	 */
	public static void clear() {
		// Removing the ThreadLocal entry drops the whole map, and the next access on this thread
		// starts with a fresh empty one, which keeps values from carrying over to later work on a
		// pooled thread.
		properties.remove();
	}

	public static String getDravedorSessionId() {
		// The cast throws ClassCastException if something other than a String was stored under
		// this key.
		return (String) getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}

	public static void setDravedorSessionId(String dravedorSessionId) {
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
	}

	public static String getTraceId() {
		return (String) getProperty(ThreadConstants.TRACE_ID);
	}

	public static void setTraceId(String traceId) {
		setProperty(ThreadConstants.TRACE_ID, traceId);
	}
}
