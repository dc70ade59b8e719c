/*
 * Routes session requests by type to a service provider and an authentication provider, and falls
 * back to extension providers from UserSessionProviderManager for user sessions the authentication
 * provider does not hold. getCurrentSession tries the service provider, then the authentication
 * provider, then each extension provider, and returns the first non-null result. A daemon timer
 * runs checkExpireSessions once a minute, only after the server has started. It kicks off
 * authentication-provider sessions idle for longer than their auto-logout minutes.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.services.UserSessionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * 用户会话管理实现类
 */
public class UserSessionManagerImpl implements UserSessionManager {
    private static Logger log = Logger.getLogger(UserSessionManagerImpl.class);

    // 基于认证类的用户会话提供者
    private UserSessionProvider authenticationUserSessionProvider;

    // 基于服务的用户会话提供者
    private UserSessionProvider serviceUserSessionProvider;

    // 会话过期检查定时器
    private Timer checkExpireTimer;

    /**
     * Both providers are created here; the authentication provider's constructor reads the
     * session-store configuration and may throw, which fails construction.
     */
    public UserSessionManagerImpl() {
        authenticationUserSessionProvider = new AuthenticationUserSessionProviderImpl();
        serviceUserSessionProvider = new ServiceUserSessionProviderImpl();

        // Daemon thread, so the timer does not keep the JVM alive; first run at delay 0, then
        // every 60 * 1000 = 60,000 ms.
        this.checkExpireTimer = new Timer("Check UserSession Expired Timer", true);
        this.checkExpireTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Every Throwable is caught and logged so that one failed check does not end the
                // task; an uncaught exception would cancel the Timer.
                try {
                    if (ServerStat.getStat().isStarted()) {
                        ServiceDispatcher.runService("admin", UserSessionManagerImpl.this::checkExpireSessions);
                    }
                } catch (Throwable e) {
                    log.warn("检查用户会话过期程序执行错误", e);
                }
            }
        }, 0, 60 * 1000);
    }

    @Override
    public UserSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }

        // The "service_" prefix alone decides the type: "service_42" is looked up as a Service
        // session, while any other id goes through the User path, which also consults extension
        // providers.
        if (sessionId.startsWith("service_")) {
            return this.getSession(SessionType.Service, sessionId);
        }
        return this.getSession(SessionType.User, sessionId);
    }

    @Override
    public UserSession getCurrentSession() {
        // Service sessions take priority; extension providers are asked only when neither built-in
        // provider has a current session.
        UserSession userSession = serviceUserSessionProvider.getCurrentUserSession();
        if (userSession != null) {
            return userSession;
        }

        // 根据不同的认证方式获取用户会话信息
        userSession = authenticationUserSessionProvider.getCurrentUserSession();
        if (userSession != null) {
            return userSession;
        }

        List<ExtensionUserSessionProvider> extensionSessionProvider = getExtensionUserSessionProviders();

        for (ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider) {
            try {
                userSession = userSessionProvider.getCurrentUserSession();
                if (userSession == null) {
                    continue;
                }
                return userSession;
            } catch (Exception e) {
                log.debug(String.format("获取当前用户会话错误：%s", userSessionProvider.getClass().getName()), e);
            }
        }

        return null;
    }

    @Override
    public void registerNewSession(UserSession session) {
        if (session == null) {
            return;
        }

        log.debug(String.format("注册新的UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s",
                session.getProperty("Dravedor_ERP_Data_Area"), session.getSessionType(),
                session.getUserSessionId(), session.getUserId()));

        // Dispatch is by session type; a type other than Service or User raises an ERPException.
        if (session.getSessionType() == SessionType.Service) {
            serviceUserSessionProvider.addUserSession(session);
        } else if (session.getSessionType() == SessionType.User) {
            authenticationUserSessionProvider.addUserSession(session);
        } else {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的会话类型：%s", session.getSessionType().name()));
        }
    }

    @Override
    public boolean removeSession(UserSession session) {
        // A null session logs a warning and returns false; Service and User sessions return true
        // after removal, and other types throw.
        if (session == null) {
            log.warn(String.format("注销UserSession：dataArea=%s, 但session为null", DataAreaHelper.getCurrentDataArea()));
            return false;
        }

        log.debug(String.format("注销UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s",
                DataAreaHelper.getCurrentDataArea(), session.getSessionType(), session.getUserSessionId(), session.getUserId()));

        if (session.getSessionType() == SessionType.Service) {
            serviceUserSessionProvider.removeUserSession(session.getUserSessionId());
            return true;
        }

        if (session.getSessionType() == SessionType.User) {
            authenticationUserSessionProvider.removeUserSession(session.getUserSessionId());
            return true;
        }

        throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的会话类型：%s", session.getSessionType().name()));

    }

    @Override
    public Map<String, UserSession> getSessions(SessionType type) {
        if (type == SessionType.Service) {
            // Collectors.toMap throws IllegalStateException if two sessions share an id; a type
            // other than Service or User yields an empty map.
            return serviceUserSessionProvider.getUserSessions().stream()
                    .collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
        }
        if (type == SessionType.User) {
            return authenticationUserSessionProvider.getUserSessions().stream()
                    .collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
        }
        return Collections.emptyMap();
    }

    private UserSession getSession(SessionType sessionType, String sessionId) {
        if (sessionType == SessionType.Service) {
            return serviceUserSessionProvider.getUserSession(sessionId);
        }

        // 根据不同的认证方式获取用户会话信息
        UserSession userSession = authenticationUserSessionProvider.getUserSession(sessionId);
        if (userSession != null) {
            return userSession;
        }

        List<ExtensionUserSessionProvider> extensionSessionProvider = getExtensionUserSessionProviders();

        for (ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider) {
            try {
                userSession = userSessionProvider.getUserSession(sessionId);
                if (userSession == null) {
                    continue;
                }
                return userSession;
            } catch (Exception e) {
                log.debug(String.format("获取指定用户会话错误：%s, %s", userSessionProvider.getClass().getName(), sessionId), e);
            }
        }

        return null;
    }

    private void checkExpireSessions() {
        long now = System.currentTimeMillis();
        authenticationUserSessionProvider.getUserSessions().stream()
                .filter(it -> {
                    // A session whose auto-logout is zero or negative never expires.
                    if (it.getAutoLogout() <= 0) {
                        return false;
                    }
                    // getAutoLogout is in minutes: a getLastCallSuffix value of 1,000,000 ms with
                    // autoLogout 30 gives 1,000,000 + 30 * 60 * 1000 = 2,800,000, expired once now
                    // passes that.
                    long expireTime = it.getLastCallSuffix() + it.getAutoLogout() * 60 * 1000;
                    if (it.getAutoLogout() > 0 && expireTime < now) {
                        return true;
                    }
                    return false;
                }).map(UserSession::getUserSessionId)
                .forEach(userSessionId -> {
                    try {
                        // Each expired session is kicked off on its own, so one failure is logged
                        // and does not stop the rest.
                        ObjectContainer.getInstance(UserSessionService.class).kickOffSession(userSessionId);
                    } catch (Throwable e) {
                        log.warn(String.format("移出过期用户会话错误：%s", userSessionId), e);
                    }
                });
    }

    private List<ExtensionUserSessionProvider> getExtensionUserSessionProviders() {
        return ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders();
    }

    @Override
    public void updateSession(UserSession session) {
        if (session == null) {
            return;
        }

        // Only sessions already held by the authentication provider are updated; Service,
        // extension-only and unknown sessions are silently ignored.
        UserSession found = authenticationUserSessionProvider.getUserSession(session.getUserSessionId());
        if (found != null) {
            authenticationUserSessionProvider.updateUserSession(session);
        }
    }
}
