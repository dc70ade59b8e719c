package dravedor.erp.framework.security;

import java.util.List;

/**
 * 扩展的用户UserSession Provider接口（如基于第三方Token的认证）
 */
public interface ExtensionUserSessionProvider {

	/**
	 * 查询当前UserSession，如果不存在，返回null
	 */
	UserSession getCurrentUserSession();

	/**
	 * 查询指定UserSession，如果不存在，返回null
	 */
	UserSession getUserSession(String sessionId);

	/**
	 * 查询所有UserSession
	 */
	List<UserSession> getUserSessions();
}
