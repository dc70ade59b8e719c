/*
 * Routes every connection on the one "/ws" endpoint to a handler class chosen by the "wspath"
 * query parameter. addServerEndpoint must run first: it records each handler's ServerEndpoint path
 * and its annotated lifecycle methods in shared static maps. onOpen checks authentication, then
 * creates one handler instance per session id. Later callbacks look that instance up by session id
 * and call its cached method reflectively, filling arguments by parameter type. onClose drops the
 * instance and any buffered text, and every callback clears thread-local context in its finally
 * block.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.core.WebSocketHttpSessionConfigurator;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求分发器，将请求指派至 WebSocket处理端点
 *
 */
@ServerEndpoint(value = "/ws", configurator = WebSocketHttpSessionConfigurator.class)
public class DispatcherWebSocket {

	private static final Logger log = Logger.getLogger(DispatcherWebSocket.class);

	private static final String PATH_PARAM_NAME = "wspath";

	/**
	 * Maps a ServerEndpoint path to its handler class; registering a second class with the same
	 * path replaces the first.
	 */
	private static final Map<String, Class<?>> mappingClasss = new ConcurrentHashMap<>();

	/**
	 * Per handler class, maps an annotation class name to the method carrying it; only methods
	 * declared directly on the class are scanned.
	 */
	private static final Map<Class<?>, Map<String, Method>> methodCache = new ConcurrentHashMap<>();

	/**
	 * Maps a session id to its handler instance; invoke and acceptsPartialMessage do nothing for a
	 * session with no entry here.
	 */
	private static final Map<String, Object> proxys = new ConcurrentHashMap<>();

	/**
	 * Maps a session id to the text fragments received so far, for handlers that only take whole
	 * messages.
	 */
	private static final Map<String, StringBuilder> partialMessages = new ConcurrentHashMap<>();

	/**
	 * 添加websocket处理端点 <br/>
	 * <br/>
	 * 1、对注解 {@link ServerEndpoint} 中的路径建立索引并建立索引和 WebSocket类映射，若路径已经存在则覆盖原映射； <br/>
	 * 2、对 WebSocket类中的 {@link OnOpen}，{@link OnClose}，{@link OnError}，{@link OnMessage} 注解修饰的方法进行反射标识 <br/>
	 *
	 * 建立的WebSocket处理端点类需要使用{@link ServerEndpoint}修饰
	 *
	 *
	 * @param endpointClass
	 */
	public static void addServerEndpoint(Class<?> endpointClass) {
		Objects.requireNonNull(endpointClass, "WebSocket端点类不允许为空！");
		if (!endpointClass.isAnnotationPresent(ServerEndpoint.class)) {
			throw new IllegalArgumentException(
					String.format("WebSocket端点类必须使用%s注解修饰：%s", ServerEndpoint.class, endpointClass.getName()));
		}
		ServerEndpoint serverEndpoint = endpointClass.getAnnotation(ServerEndpoint.class);
		if (StringUtils.isBlank(serverEndpoint.value())) {
			throw new IllegalArgumentException(
					String.format("WebSocket端点%s注解不允许空路径：%s", ServerEndpoint.class, endpointClass.getName()));
		}
		mappingClasss.put(serverEndpoint.value(), endpointClass);
		//对WebSocket端点类的处理方法做缓存
		Method[] methods = endpointClass.getDeclaredMethods();
		for (Method method : methods) {
			Arrays.asList(OnOpen.class, OnClose.class, OnError.class, OnMessage.class).forEach((Class<?> annotationClass) -> {
				if (method.isAnnotationPresent((Class<? extends Annotation>) annotationClass)) {
					if (!methodCache.containsKey(endpointClass)) {
						methodCache.put(endpointClass, new HashMap<>());
					}
					// Only the first method found for each annotation is kept, so a second method
					// with the same annotation is never called.
					if (!methodCache.get(endpointClass).containsKey(annotationClass.getName())) {
						methodCache.get(endpointClass).put(annotationClass.getName(), method);
					}
				}
			});
		}
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		try {
			WebSocketContextHolder.setWSSession(session);
			WebSocketContextHolder.setEndpointConfig(config);
			// A null result (missing or blank query, no wspath, or unknown path) closes the
			// connection before any instance exists, so later callbacks for this session find
			// nothing to call.
			Class<?> mappingClass = lookupMappingClass(session);
			if (mappingClass == null) {
				if (session.isOpen()) {
					try {
						session.close();
					} catch (IOException e) {
						//do nothing
					}
				}
				return;
			}
			ServerEndpoint endpoint = mappingClass.getAnnotation(ServerEndpoint.class);
			Authorize authorize = null;
			// With Authorize present, only the Authenticated policy demands a logged-in user;
			// without the annotation a logged-in user is always required.
			if (mappingClass.isAnnotationPresent(Authorize.class)) {
				authorize = mappingClass.getAnnotation(Authorize.class);
				if (authorize.policy()==AuthorizePolicy.Authenticated && UserSession.current() == null) {
					log.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
					if (session.isOpen()) {
						try {
							session.close();
						} catch (IOException e) {
							//do nothing
						}
					}
					return;
				}
			} else if (UserSession.current() == null) {
				log.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
				if (session.isOpen()) {
					try {
						session.close();
					} catch (IOException e) {
						//do nothing
					}
				}
				return;
			}
			Object instance;
			try {
				// Needs an accessible no-arg constructor; the instance is stored before invoke
				// because invoke finds it by session id.
				instance = mappingClass.newInstance();
				proxys.put(session.getId(), instance);
			} catch (InstantiationException | IllegalAccessException e) {
				log.error(String.format("websocket类实例构造错误，连接关闭：%s", mappingClass.getName()), e);
				try {
					session.close();
				} catch (IOException e1) {
					//do nothing
				}
				return;
			}
			Map<Class<?>, Object> params = new HashMap<>();
			params.put(Session.class, session);
			params.put(EndpointConfig.class, config);
			invoke(OnOpen.class, params, session);
		} finally {
			// Runs on every early return too, so no session or config stays bound to this thread.
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	private Class<?> lookupMappingClass(Session session) {
		String queryString = session.getQueryString();
		if (StringUtils.isBlank(queryString)) {
			log.warn("websocket请求/ws缺少查询参数，无法处理");
			return null;
		}
		String[] kvs = null;
		// Splits the raw query into key=value pairs; for example "wspath=/chat&x=" gives
		// {wspath=/chat, x=""}, and pairs with no "=" or an empty key are dropped. A key that
		// appears twice makes Collectors.toMap throw IllegalStateException.
		if (queryString.indexOf("&") == -1) {
			kvs = new String[] {queryString};
		} else {
			kvs = queryString.split("&");
		}
		Map<String, String> queryParams = Arrays.stream(kvs).filter((String k) -> {
			if (StringUtils.isBlank(k)) {
				return false;
			}
			if (k.indexOf("=") == -1 || k.trim().startsWith("=")) {
				return false;
			}
			return true;
		}).collect(Collectors.toMap((String k) -> k.substring(0, k.indexOf("=")).trim(), (String v) -> {
			// The value is everything after the first "=", with no decoding, so "a=b=c" gives
			// "b=c" and "a=" gives "".
			if (v.indexOf("=") == v.length() - 1) {
				return "";
			} else {
				return v.substring(v.indexOf("=") + 1);
			}
		}));
		if (!queryParams.containsKey(PATH_PARAM_NAME)) {
			log.warn(String.format("websocket请求/ws缺少查询参数%s，无法处理", PATH_PARAM_NAME));
			return null;
		}
		String path = queryParams.get(PATH_PARAM_NAME);
		if (StringUtils.isBlank(path)) {
			log.warn(String.format("websocket请求/ws查询参数%s值为空，无法处理", PATH_PARAM_NAME));
			return null;
		}
		// Exact match against a registered ServerEndpoint value such as "/chat".
		Class<?> mappingClass = mappingClasss.get(path);
		if (mappingClass == null) {
			log.warn(String.format("websocket请求/ws%s未找到映射，无法处理", path));
			return null;
		}
		return mappingClass;
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		try {
			WebSocketContextHolder.setWSSession(session);

			Map<Class<?>, Object> params = new HashMap<>();
			params.put(Session.class, session);
			params.put(CloseReason.class, closeReason);
			invoke(OnClose.class, params, session);
		} finally {
			// Removed in finally so the instance and buffer go away even when the handler's close
			// method throws.
			proxys.remove(session.getId());
			partialMessages.remove(session.getId());
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	@OnError
	public void onError(Session session, Throwable thr) {
		try {
			WebSocketContextHolder.setWSSession(session);

			Map<Class<?>, Object> params = new HashMap<>();
			params.put(Session.class, session);
			params.put(Throwable.class, thr);
			invoke(OnError.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	@OnMessage
	public void onMessage(Session session, String message, boolean isLaster) {
		try {
			WebSocketContextHolder.setWSSession(session);
			// When the handler's message method has no boolean parameter, fragments are joined:
			// "ab" with isLaster false is stored and returns, then "cd" with isLaster true
			// delivers "abcd". Otherwise each fragment is passed on with its flag.
			if (!acceptsPartialMessage(session)) {
				// 端点只接收完整消息：拼接分片，收到最后一片时分发
				StringBuilder parts = partialMessages.computeIfAbsent(session.getId(), id -> new StringBuilder()).append(message);
				if (!isLaster) {
					return;
				}
				partialMessages.remove(session.getId());
				message = parts.toString();
			}

			Map<Class<?>, Object> params = new HashMap<>();
			params.put(Session.class, session);
			params.put(String.class, message);
			// Both the primitive and boxed keys are needed because invoke matches parameter types
			// exactly.
			params.put(boolean.class, isLaster);
			params.put(Boolean.class, isLaster);
			invoke(OnMessage.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	/**
	 * 端点的OnMessage方法是否以boolean参数接收分片消息
	 */
	private boolean acceptsPartialMessage(Session session) {
		// Returns false when the session has no instance.
		Object instance = proxys.get(session.getId());
		Map<String, Method> methods = instance == null ? null : methodCache.get(instance.getClass());
		Method method = methods == null ? null : methods.get(OnMessage.class.getName());
		return method != null && Arrays.stream(method.getParameterTypes()).anyMatch(type -> type == boolean.class || type == Boolean.class);
	}

	private void invoke(Class<? extends Annotation> annotation, Map<Class<?>, Object> params, Session session) {
		Object instance = proxys.get(session.getId());
		if (instance == null) {
			// 连接可能已经断开
			return;
		}
		Map<String, Method> methods = methodCache.get(instance.getClass());
		if (methods == null || !methods.containsKey(annotation.getName())) {
			//do nothing
		} else {
			Method method = methods.get(annotation.getName());
			if (method == null) {
				return;
			}
			Authorize authorize = instance.getClass().getAnnotation(Authorize.class);
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (parameterTypes != null && parameterTypes.length > 0) {
				Object[] args = new Object[parameterTypes.length];
				for (int i = 0; i < parameterTypes.length; i++) {
					// Lookup is by exact class, so a parameter of any type not in params,
					// including a supertype such as Object, receives null.
					if (params.containsKey(parameterTypes[i])) {
						args[i] = params.get(parameterTypes[i]);
					}
				}
				// A logged-in user runs the call through ServiceDispatcher.run. With no user, only
				// an Anonymous policy runs it as the configured anonymous web user; otherwise the
				// method is called directly.
				if (UserSession.current() != null) {
					ServiceDispatcher.run(() -> doInvoke(instance, method, args));
				} else if (authorize == null || authorize.policy() != AuthorizePolicy.Anonymous) {
					doInvoke(instance, method, args);
				} else {
					ServiceDispatcher.runService(FrameworkEnvironment.getWebAnonymousUserId(), () -> doInvoke(instance, method, args));
				}
			} else {
				if (UserSession.current() != null) {
					ServiceDispatcher.run(() -> doInvoke(instance, method));
				} else if (authorize == null || authorize.policy() != AuthorizePolicy.Anonymous) {
					doInvoke(instance, method);
				} else {
					ServiceDispatcher.runService(FrameworkEnvironment.getWebAnonymousUserId(), () -> doInvoke(instance, method));
				}
			}
		}
	}

	private void doInvoke(Object instance, Method method, Object... args) {
		try {
			// A reflective failure, or an exception thrown by the handler itself (as the cause of
			// InvocationTargetException), is rethrown as a RuntimeException naming the class and
			// method.
			method.invoke(instance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(
					String.format("Websocket方法执行异常：%s.%s", instance.getClass().getName(), method.getName()), e);
		}
	}
}
