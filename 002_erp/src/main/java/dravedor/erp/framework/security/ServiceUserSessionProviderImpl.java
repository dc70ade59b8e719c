/*
 * Keeps the sessions of background service threads in an in-memory store owned by this provider
 * and accepts only SessionType.Service sessions. The current session is found by reading the
 * USER_SESSION_ID thread property, so that property must be set before getCurrentUserSession
 * returns anything. Removing the session that the property names also clears the property.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;

import java.util.List;
import java.util.Objects;

/**
 * 后台服务线程的用户UserSession Provider实现：
 * 服务会话只保存在内存中，当前线程的会话Id由ThreadConstants.USER_SESSION_ID指定
 */
class ServiceUserSessionProviderImpl implements UserSessionProvider {

	private final UserSessionStore sessions = new UserSessionStoreMemoryImpl();

	@Override
	public UserSession getUserSession(String userSessionId) {
		return sessions.getUserSession(userSessionId);
	}

	@Override
	public UserSession getCurrentUserSession() {
		// With no id set, the cast yields null and the memory store returns null for a null id.
		return getUserSession((String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
	}

	@Override
	public List<UserSession> getUserSessions() {
		return sessions.getUserSessions();
	}

	@Override
	public void addUserSession(UserSession userSession) {
		Objects.requireNonNull(userSession, "用户会话对象为空");
		// Other session types are rejected before storing, so the store only ever holds Service
		// sessions.
		if (userSession.getSessionType() != SessionType.Service) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s仅支持%s类型会话", this.getClass().getName(), SessionType.Service.name()));
		}
		sessions.addUserSession(userSession);
	}

	@Override
	public void removeUserSession(String userSessionId) {
		// The memory store's map rejects a null key, so a null id returns here first.
		if (userSessionId == null) {
			return;
		}
		sessions.removeUserSession(userSessionId);
		// The property is cleared only when it names the removed session, leaving an unrelated
		// current session in place.
		if (userSessionId.equals(ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID))) {
			ThreadLocalManager.removeProperty(ThreadConstants.USER_SESSION_ID);
		}
	}
}
