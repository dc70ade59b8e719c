/*
 * A single shared instance writes debug trace lines for client call entry and exit, web
 * exceptions, data-access statements and record inserts, updates and deletes. Each method first
 * checks whether debug logging is on, so no message text is formatted when it is off.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

import java.util.Arrays;

/**
 * 系统调试跟踪：调试级别日志打开时，记录客户端调用的进出、执行的HQL/SQL、记录的增删改及Web异常
 */
public final class SysDebugHelper {

	/**
	 * Created eagerly when the class loads, and the private constructor leaves getInstance as the
	 * only way to reach it.
	 */
	private static final SysDebugHelper instance = new SysDebugHelper();

	private static Logger log = Logger.getLogger(SysDebugHelper.class);

	private SysDebugHelper() {
	}

	public static SysDebugHelper getInstance() {
		return instance;
	}

	public void clientCallIn(Object command, boolean checkSession) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("客户端调用开始：%s，检查会话：%s", command, checkSession));
		}
	}

	public void clientCallOut(Object result) {
		if (log.isDebugEnabled()) {
			// A Throwable result is passed as the log's exception argument, so its stack trace is
			// recorded rather than just its toString text.
			if (result instanceof Throwable) {
				log.debug("客户端调用异常结束", (Throwable) result);
			} else {
				log.debug(String.format("客户端调用结束：%s", result));
			}
		}
	}

	public void webException(Exception e) {
		if (log.isDebugEnabled()) {
			log.debug("Web请求异常", e);
		}
	}

	/**
	 * 记录数据访问操作及其参数
	 */
	public void hql(String operation, Object... args) {
		if (log.isDebugEnabled()) {
			// deepToString prints nested arrays element by element: args {"a", new int[]{1, 2}}
			// appear as [a, [1, 2]], and calling with no args prints [].
			log.debug(String.format("%s：%s", operation, Arrays.deepToString(args)));
		}
	}

	public void recordInsert(Object record) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("插入记录：%s", record));
		}
	}

	public void recordUpdate(Object record) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("更新记录：%s", record));
		}
	}

	public void recordDelete(Object record) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("删除记录：%s", record));
		}
	}
}
