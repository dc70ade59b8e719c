/*
 * Resolves, stores and removes user-type sessions through a session store picked once, at
 * construction, from the "session-configuration" section: memory, Redis or JDBC. Lookups,
 * additions, updates and removals all go to that one store. The current session is looked up in a
 * fixed order and then cached per thread under CACHEKEY. The order is the cache, a thread-local
 * token, the HTTP request, and the WebSocket endpoint config or session. removeUserSession clears
 * that thread cache when it removes the same session, so the thread does not keep returning it.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.lang.StringUtils;

/**
 * 基于认证类的用户UserSession Provider实现
 *
 **/
class AuthenticationUserSessionProviderImpl implements UserSessionProvider {
    private static final Logger log = Logger.getLogger(AuthenticationUserSessionProviderImpl.class);

    /**
     * Per-thread cache key for the resolved current session; read and written by
     * getCurrentUserSession and cleared by removeUserSession when ids match.
     */
    private static final String CACHEKEY = AuthenticationUserSessionProviderImpl.class.getName() + "#CurrentSession";

    /**
     * Assigned only in the constructor; every session operation below delegates to it.
     */
    private UserSessionStore sessionStore;

    AuthenticationUserSessionProviderImpl() {
        initUserSessionStore();
    }

    /**
     * With no "session-configuration" section, or a blank store property (which logs a warning),
     * the memory store is used. Any exception raised while choosing the store, including the Redis
     * checks below, is rethrown as an ERPException that names the store property and its value and
     * carries the first exception as cause.
     */
    private void initUserSessionStore() {
        ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration");
        if (section == null) {
            this.sessionStore = new UserSessionStoreMemoryImpl();
        } else {
            String storeTypePropertyName = "dravedor.framework.security.session.store";
            String sessionStoreText = section.getProperty(storeTypePropertyName);
            if (StringUtils.isBlank(sessionStoreText)) {
                log.warn(String.format("Config.xml文件%s属性未配置（默认值：%s），可选属性值：%s",
                        storeTypePropertyName,
                        UserSessionStoreType.Memory.name(),
                        Arrays.stream(UserSessionStoreType.values()).map(UserSessionStoreType::name).collect(Collectors.joining(","))));
                sessionStoreText = UserSessionStoreType.Memory.name();
            }
            try {
                // valueOf is an exact, case-sensitive enum name match, so "redis" throws
                // IllegalArgumentException and ends in the catch below, while "Redis" selects the
                // Redis store.
                UserSessionStoreType sessionStoreType = UserSessionStoreType.valueOf(sessionStoreText);
                if (sessionStoreType == UserSessionStoreType.Memory) {
                    this.sessionStore = new UserSessionStoreMemoryImpl();
                } else if (sessionStoreType == UserSessionStoreType.Redis) {
                    // Redis needs a non-blank hostname and a port that parses as an int; the
                    // password is read but not checked, so it may be null or blank.
                    String hostName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                            .getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.hostname");
                    if (StringUtils.isBlank(hostName)) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.hostname"));
                    }
                    String port = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                            .getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.port");
                    if (StringUtils.isBlank(port)) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.port"));
                    } else {
                        try {
                            // Parsed here only to validate; a value such as "abc" fails and the
                            // port is parsed again at construction.
                            Integer.parseInt(port);
                        } catch (Exception e) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性值无效", "dravedor.framework.security.session.redis.port"));
                        }
                    }
                    String password = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                            .getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.password");
                    this.sessionStore = new UserSessionStoreRedisImpl(hostName, Integer.parseInt(port), password);
                } else if (sessionStoreType == UserSessionStoreType.JDBC) {
                    this.sessionStore = new UserSessionStoreJDBCImpl();
                } else {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的UserSessionStoreType：%s", sessionStoreText));
                }
            } catch (Exception e) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("Config.xml文件%s属性值%s无效，可选属性值：%s",
                                storeTypePropertyName,
                                sessionStoreText,
                                Arrays.stream(UserSessionStoreType.values()).map(UserSessionStoreType::name).collect(Collectors.joining(","))), e);
            }
        }
    }

    @Override
    public UserSession getUserSession(String sessionId) {
        // Blank ids, including null, short-circuit to null without touching the store.
        if (StringUtils.isBlank(sessionId)) return null;
        return sessionStore.getUserSession(sessionId);
    }

    @Override
    public UserSession getCurrentUserSession() {
        // A cached hit returns at once, so the token sources below are read at most once per
        // thread until the cache is cleared.
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(CACHEKEY);
        if (userSession != null) {
            return userSession;
        }

        // A token already placed in the thread-local "X-Access-Token" property wins over every
        // request and WebSocket source; if it is blank or unknown to the store, lookup falls
        // through.
        userSession = getUserSession((String) ThreadLocalManager.getProperty("X-Access-Token"));
        if (userSession == null) {
            String sessionId = null;
            // Token precedence within a request is header, then query/form parameter, then the
            // first cookie named "X-Access-Token".
            HttpServletRequest request = HttpContext.current().getRequest();
            if (request != null) {
                if (sessionId == null && request.getHeader("X-Access-Token") != null) {
                    sessionId = request.getHeader("X-Access-Token");
                }
                if (sessionId == null && request.getParameter("X-Access-Token") != null) {
                    sessionId = request.getParameter("X-Access-Token");
                }
                if (sessionId == null) {
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        Optional<Cookie> accessTokenOptional = Arrays.stream(cookies).filter(it -> "X-Access-Token".equals(it.getName())).findFirst();
                        if (accessTokenOptional.isPresent()) {
                            sessionId = accessTokenOptional.get().getValue();
                        }
                    }
                }
            }
            // Used when there is no HTTP request or it carried no token; the endpoint config's
            // user properties are tried before the WebSocket session's.
            if (sessionId == null) {
                EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
                if (endpointConfig != null) {
                    sessionId = (String) endpointConfig.getUserProperties().get("X-Access-Token");
                }
            }
            if (sessionId == null) {
                Session session = WebSocketContextHolder.getWSSession();
                if (session != null && session.getUserProperties() != null) {
                    sessionId = (String) session.getUserProperties().get("X-Access-Token");
                }
            }
            // A token that is found but not in the store still yields null here.
            userSession = getUserSession(sessionId);
        }
        // Only a successful lookup is cached, so a thread that found nothing will search again on
        // its next call.
        if (userSession != null) {
            ThreadLocalManager.setProperty(CACHEKEY, userSession);
        }
        return userSession;
    }

    @Override
    public List<UserSession> getUserSessions() {
        // Wraps the store's list in a read-only view; callers cannot add or remove through it.
        return Collections.unmodifiableList(sessionStore.getUserSessions());
    }

    @Override
    public void addUserSession(UserSession session) {
        // A null session fails with NullPointerException before the type check.
        Objects.requireNonNull(session, "用户会话对象为空");
        // Only User sessions are accepted; Service and any other type raise an ERPException.
        if (session.getSessionType() != SessionType.User) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s仅支持%s类型会话", this.getClass().getName(), SessionType.User.name()));
        }

        // Rejects a second session with an id the store already holds instead of overwriting it.
        if (sessionStore.getUserSession(session.getUserSessionId()) != null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("用户会话重复：%s", session.getUserSessionId()));
        }

        sessionStore.addUserSession(session);
    }

    @Override
    public void removeUserSession(String sessionId) {
        // A null id is ignored, and neither the cache nor the store is touched.
        if (sessionId == null) {
            return;
        }
        UserSession currentSession = (UserSession) ThreadLocalManager.getProperty(CACHEKEY);
        // Clearing the cache first keeps this thread from returning the removed session on its
        // next getCurrentUserSession call.
        if (currentSession != null && currentSession.getUserSessionId().equals(sessionId)) {
            ThreadLocalManager.removeProperty(CACHEKEY);
        }
        sessionStore.removeUserSession(sessionId);
    }

    @Override
    public void updateUserSession(UserSession userSession) {
        // Passes straight to the store with no null or type check.
        sessionStore.updateUserSession(userSession);
    }
}
