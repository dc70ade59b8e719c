/*
 * Returns the session bound to the current request, and removes a session by id through the
 * UserSessionManager registered for the current data area.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

/**
 * 用户会话服务
 */
public class UserSessionService {

	/**
	 * 当前请求的用户会话，未登录时返回null
	 */
	public UserSession getCurrentUserSession() {
		return UserSession.current();
	}

	/**
	 * 注销指定的用户会话
	 *
	 * @return 会话存在并已注销时返回true
	 */
	public boolean kickOffSession(String userSessionId) {
		// The manager is fetched for the current data area, so the id is looked up only in that
		// data area's manager.
		UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,
				DataAreaHelper.getCurrentDataArea());
		UserSession session = sessionManager.getSession(userSessionId);
		// An unknown id returns false without calling removeSession.
		if (session == null) {
			return false;
		}
		return sessionManager.removeSession(session);
	}
}
