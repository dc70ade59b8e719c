/*
 * Keeps live UserSession objects in a concurrent map keyed by session id, so callers share and
 * change the same instances, and updateUserSession just puts the object again.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存在本机内存中的用户会话
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {

	private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

	@Override
	public UserSession getUserSession(String userSessionId) {
		// ConcurrentHashMap.get throws on a null key, so a null id returns null here instead.
		if (userSessionId == null) {
			return null;
		}
		return sessions.get(userSessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		// Returns a copy, so later adds and removes do not change a list already handed out.
		return new ArrayList<>(sessions.values());
	}

	@Override
	public void addUserSession(UserSession userSession) {
		// Adding an id that is already stored replaces the earlier session.
		sessions.put(userSession.getUserSessionId(), userSession);
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		sessions.put(userSession.getUserSessionId(), userSession);
	}

	@Override
	public void removeUserSession(String userSessionId) {
		// ConcurrentHashMap rejects a null key, so callers such as ServiceUserSessionProviderImpl
		// check for null first.
		sessions.remove(userSessionId);
	}
}
