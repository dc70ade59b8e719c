/*
 * Base for extension providers that map a token from a configurable request header, an optional
 * request parameter, or WebSocket user properties to a user session. Subclasses supply only
 * validateToken, which turns a token into a user id. getUserSession then loads the user's details
 * and builds a User session from them. getCurrentUserSession caches the result per thread under a
 * key per subclass and blocks nested lookups on the same thread through a static ThreadLocal flag.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于Http Request Header或参数的用户UserSession Provider抽象类
 *
 **/
public abstract class ExtensionUserSessionProviderHttpImpl implements ExtensionUserSessionProvider {

    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Shared by all subclasses, so while any extension provider is resolving on a thread, a nested
     * getCurrentUserSession on that thread from any extension provider returns null.
     */
    private static ThreadLocal<Boolean> concurrentAccess = new ThreadLocal<>();

    private String headerName = "";
    private boolean requestParameter = false;

    public ExtensionUserSessionProviderHttpImpl(String headerName, boolean requestParameter) {
        // The header name is also the parameter and WebSocket property key, so a blank name is
        // rejected up front with IllegalArgumentException.
        if (StringUtils.isBlank(headerName)) {
            throw new IllegalArgumentException("token header参数名不允许为空");
        }
        this.headerName = headerName;
        this.requestParameter = requestParameter;
    }

    @Override
    public final UserSession getCurrentUserSession() {
        String sessionId = null;

        HttpServletRequest request = HttpContext.current().getRequest();
        if (request != null) {
            // The header wins over the parameter; the parameter is read only when requestParameter
            // is true.
            if (sessionId == null && request.getHeader(headerName) != null) {
                sessionId = request.getHeader(headerName);
            }
            if (requestParameter) {
                if (sessionId == null && request.getParameter(headerName) != null) {
                    sessionId = request.getParameter(headerName).toString();
                }
            }
        }

        String cacheKey = this.getClass().getName() + "#CurrentUserSession";
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(cacheKey);
        // The cached session is reused only if its id equals the token found for this request; a
        // null token never matches, so WebSocket sources are still tried.
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }

        // Re-entry guard: if validateToken or the user load calls back into getCurrentUserSession
        // on this thread, the inner call returns null instead of recursing.
        if (concurrentAccess.get() != null && concurrentAccess.get()) {
            return null;
        }

        try {
            concurrentAccess.set(true);

            if (sessionId == null) {
                EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
                if (endpointConfig != null) {
                    sessionId = (String) endpointConfig.getUserProperties().get(headerName);
                }
            }
            if (sessionId == null) {
                Session session = WebSocketContextHolder.getWSSession();
                if (session != null && session.getUserProperties() != null) {
                    sessionId = (String) session.getUserProperties().get(headerName);
                }
            }

            userSession = getUserSession(sessionId);

            if (userSession != null) {
                ThreadLocalManager.setProperty(cacheKey, userSession);
            }
            return userSession;
        } finally {
            // Reset in finally so that an exception during lookup does not leave the thread
            // blocked for later calls.
            concurrentAccess.set(false);
        }
    }

    @Override
    public final UserSession getUserSession(String sessionId) {
        // Null or blank ids return null without calling validateToken.
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }

        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(this.getClass().getName());
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }

        // A blank or null user id from validateToken means the token was rejected, and the method
        // returns null.
        String userId = validateToken(sessionId);
        if (StringUtils.isNotBlank(userId)) {
            UserDetail userDetail = null;
            try {
                // Loads the user as the "admin" service and blocks on the result; interruption or
                // a failed load is only logged at debug level and leaves userDetail null, so the
                // result is null.
                userDetail = ServiceDispatcher.supplyAsyncService("admin", () -> ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId)).get();
            } catch (InterruptedException | ExecutionException e) {
                log.debug(String.format("获取用户详细信息错误：%s", userId), e);
            }
            if (userDetail != null) {
                // The token itself becomes the session id; the session is returned without being
                // added to any store.
                userSession = new UserSession(SessionType.User, sessionId, userDetail.getUserId());
                userSession.setUserName(userDetail.getUserName());
                userSession.setAutoLogout(userDetail.getAutoLogout());

                userDetail.getUserGroups().forEach(userSession::addUserGroup);
                userSession.setProperty("Dravedor_ERP_Data_Area", DataAreaHelper.getDefaultDataArea());
            }
        }

        return userSession;
    }

    /**
     * 验证Token
     *
     * @param token Token
     * @return 如果验证成功，返回该token对应的用户Id，否则，返回null
     */
    protected abstract String validateToken(String token);

    @Override
    public List<UserSession> getUserSessions() {
        // Always empty, so these token-based sessions are not listed with the enumerated ones.
        return Collections.emptyList();
    }

    /**
     * 返回请求参数名称
     *
     * @return
     */
    public String getHeaderName() {
        return headerName;
    }

    /**
     * 返回是否允许使用请求参数
     *
     * @return
     */
    public boolean isRequestParameter() {
        return requestParameter;
    }
}
