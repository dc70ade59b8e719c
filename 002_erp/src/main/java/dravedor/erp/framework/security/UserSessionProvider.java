package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户UserSession Provider接口
 *
 **/
interface UserSessionProvider {

    /**
     * 查询指定UserSession，如果不存在，返回null
     *
     * @param userSessionId 用户会话Id
     * @return UserSession
     */
    UserSession getUserSession(String userSessionId);

    /**
     * 查询当前UserSession，如果不存在，返回null
     *
     * @return 返回当前用户的UserSession
     */
    UserSession getCurrentUserSession();

    /**
     * 查询所有UserSession
     *
     * @return 用户UserSession列表
     */
    List<UserSession> getUserSessions();

    /**
     * 增加用户会话
     *
     * @param userSession 用户会话
     */
    void addUserSession(UserSession userSession);

    /**
     * 更新UserSession
     *
     * @param userSession 用户会话
     */
    default void updateUserSession(UserSession userSession) {
    }

    /**
     * 移除用户会话
     *
     * @param userSessionId 用户会话Id
     */
    void removeUserSession(String userSessionId);
}
