/*
 * Gives a background service thread an identity in one data area. It creates a Service-type user
 * session for the user encoded in the service id, registers it with that data area's session
 * manager, records its id in the thread-local state, and returns it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.UUID;

/**
 * 后台服务线程的框架策略：以服务会话的身份运行
 */
final class ServiceGuard {

	private ServiceGuard() {
	}

	/**
	 * 为当前线程在指定数据区注册服务会话（SessionType.Service），并设为当前线程的用户会话
	 *
	 * @param serviceId 服务标识：service_加用户Id
	 * @param dataArea  数据区
	 */
	static UserSession ensureFrameworkPolicy(String serviceId, String dataArea) {
		UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
		if (sessionManager == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区%s的用户会话管理器未注册，无法运行服务：%s", dataArea, serviceId));
		}
		// Strips the prefix by its length without checking it: service_admin gives user admin and
		// a session id of service_admin_ followed by a random UUID.
		String userId = serviceId.substring("service_".length());
		String userSessionId = serviceId + "_" + UUID.randomUUID().toString();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);

		UserSession session = new UserSession(SessionType.Service, userSessionId, userId);
		session.setUserName(userId);
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);
		sessionManager.registerNewSession(session);
		return session;
	}
}
