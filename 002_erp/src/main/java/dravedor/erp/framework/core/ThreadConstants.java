/*
 * Holds the key names under which per-thread values are stored through ThreadLocalManager, and the
 * private constructor prevents instances.
 */
package dravedor.erp.framework.core;

/**
 * 线程变量（ThreadLocalManager）的属性名
 */
public final class ThreadConstants {

	private ThreadConstants() {
	}

	/**
	 * 当前线程的平台会话标识
	 */
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_Session_Id";

	/**
	 * 当前线程的用户会话标识
	 */
	public static final String USER_SESSION_ID = "Dravedor_User_Session_Id";

	/**
	 * 当前线程所处理请求的跟踪标识
	 */
	public static final String TRACE_ID = "Dravedor_Trace_Id";
}
