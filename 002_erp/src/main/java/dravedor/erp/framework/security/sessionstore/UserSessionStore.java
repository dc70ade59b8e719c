/*
 * Storage contract for user sessions, implemented in memory, in a JDBC table and in a Redis hash;
 * the last two keep serialized copies, so changes to a fetched session persist only through
 * updateUserSession.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话的存储
 */
public interface UserSessionStore {

	/**
	 * 查询指定的用户会话，不存在时返回null
	 */
	UserSession getUserSession(String userSessionId);

	List<UserSession> getUserSessions();

	void addUserSession(UserSession userSession);

	/**
	 * 保存已修改的用户会话
	 */
	void updateUserSession(UserSession userSession);

	void removeUserSession(String userSessionId);
}
