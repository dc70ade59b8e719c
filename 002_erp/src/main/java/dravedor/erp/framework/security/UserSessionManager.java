package dravedor.erp.framework.security;

import java.util.Map;

/**
 * 用户会话管理
 */
public interface UserSessionManager {
    /**
     * 获取指定用户会话
     *
     * @param sessionId
     * @return
     */
    UserSession getSession(String sessionId);

    /**
     * 获取当前用户会话
     *
     * @return
     */
    UserSession getCurrentSession();

    /**
     * 注册一个用户会话
     *
     * @param session
     */
    void registerNewSession(UserSession session);

    /**
     * 注销一个用户会话
     *
     * @param session
     */
    boolean removeSession(UserSession session);

    /**
     * 获取指定类型的用户会话
     *
     * @param type 会话类型
     * @return 会话Id到会话的映射
     */
    Map<String, UserSession> getSessions(SessionType type);

    /**
     * 更新用户会话
     *
     * @param session 用户会话
     */
    void updateSession(UserSession session);
}
