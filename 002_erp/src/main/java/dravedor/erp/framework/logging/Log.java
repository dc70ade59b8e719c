/*
 * Builds platform log records and writes them through MyBatis. logServerStart and
 * logServiceDispatcher fill a bean and hand it to save, which opens an auto-commit session, calls
 * insert and turns any Throwable into a warning instead of rethrowing it. insert is public so
 * callers holding their own session can write several entries in it. Mapper statements are found
 * by using the entry's full class name as namespace. The first insert of each class in this JVM
 * runs that namespace's createTable statement, and preparedTables remembers which classes have had
 * it.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.SqlSession;

/**
 * 平台日志：写入logging-configuration配置的日志数据库（经MyBatisUtils），记录失败不影响业务
 */
public final class Log {

	private static Logger log = Logger.getLogger(Log.class);

	/** 已建表的日志类型 */
	private static final Set<String> preparedTables = ConcurrentHashMap.newKeySet();

	private Log() {
	}

	/**
	 * 服务器启动日志
	 */
	public static void logServerStart(String startId, String version, boolean debug, boolean domainMode, Date startTime,
			String ipAddress, String hostName, String operationSystem, String remark) {
		Log_ServerStart entry = new Log_ServerStart();
		entry.setStartId(startId);
		entry.setVersion(version);
		entry.setDebug(debug);
		entry.setDomainMode(domainMode);
		entry.setStartTime(startTime);
		entry.setIpAddress(ipAddress);
		entry.setHostName(hostName);
		entry.setOperationSystem(operationSystem);
		entry.setRemark(remark);
		save(entry);
	}

	/**
	 * 服务调用日志
	 *
	 * @param method   调用的方法，未知时为null
	 * @param instance 调用的对象，为null时取方法所在类
	 */
	public static void logServiceDispatcher(String serverStatId, String dataAreaId, String userId, String userName,
			String clientSessionId, String requestId, Date startTime, long duration, Method method, Object instance,
			String remark) {
		Log_ServiceDispatcher entry = new Log_ServiceDispatcher();
		entry.setServerStatId(serverStatId);
		entry.setDataAreaId(dataAreaId);
		entry.setUserId(userId);
		entry.setUserName(userName);
		entry.setClientSessionId(clientSessionId);
		entry.setRequestId(requestId);
		entry.setStartTime(startTime);
		entry.setDuration(duration);
		// The instance's runtime class takes precedence over the method's declaring class, so a
		// subclass instance records the subclass name; with both null, className stays null.
		if (instance != null) {
			entry.setClassName(instance.getClass().getName());
		} else if (method != null) {
			entry.setClassName(method.getDeclaringClass().getName());
		}
		// getMethodSign returns null for a null method, so an unknown method leaves methodSign
		// null.
		entry.setMethodSign(ReflectionUtils.getMethodSign(method));
		entry.setRemark(remark);
		save(entry);
	}

	/**
	 * 在给定的会话中记入一条日志（映射文件的命名空间为日志类的全名），首次记入某类日志时建表
	 */
	public static void insert(SqlSession session, Object entry) {
		String namespace = entry.getClass().getName();
		if (!preparedTables.contains(namespace)) {
			session.update(namespace + ".createTable");
			// The namespace is added only after createTable returns, so if createTable throws, the
			// next insert of that class tries it again.
			preparedTables.add(namespace);
		}
		session.insert(namespace + ".insert", entry);
	}

	private static void save(Object entry) {
		// openSession(true) auto-commits each statement, and try-with-resources closes the session
		// even when insert fails.
		try (SqlSession session = MyBatisUtils.getInstance().openSession(true)) {
			insert(session, entry);
		} catch (Throwable e) {
			log.warn(String.format("平台日志%s记录错误", entry.getClass().getSimpleName()), e);
		}
	}
}
