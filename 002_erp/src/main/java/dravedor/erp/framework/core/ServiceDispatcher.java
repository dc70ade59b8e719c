/*
 * Dispatches client commands to service methods by reflection and runs background work under a
 * framework session. The public callWithCommand sends client-log commands to ClientLoggingService.
 * For every other command it prepares thread state, validates the framework license, applies the
 * maintenance block and the login check, then has getResult resolve the target, convert arguments
 * with getArgObject and invoke the method, usually inside DravedorSessionTemplate. runAsyncService
 * and supplyAsyncService run work on a shared pool under a "service_"+userId session, and their
 * finally blocks remove the current session and clear thread locals. run and supply work on the
 * calling thread and need an existing session.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.SystemMaintenanceService;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

public final class ServiceDispatcher {

	private static Logger log = Logger.getLogger(ServiceDispatcher.class);

	/**
	 * Shared pool with no core threads and at most five threads per processor, so eight processors
	 * allow 40 threads; idle threads end after 60 seconds. A SynchronousQueue hands each task
	 * straight to a thread and holds nothing, so when every thread is busy the default abort
	 * policy rejects the task with RejectedExecutionException.
	 */
	private static Executor serviceExecutor = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors() * 5,
			60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {

				// Shared by every thread this factory creates, so names are unique within the pool
				// and start at thread-1.
				AtomicInteger threadNumber = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r,
							String.format("ServiceExecutor-thread-%s", threadNumber.getAndIncrement()));
				}
			});

	/**
	 * Stamps the last-call suffix so a failed call still closes its timing bracket, reports the
	 * exception to the debug helper, then leaves it to the service exception policy; any rethrow
	 * depends on that policy.
	 */
	private static void handleException(Exception e) {
		setSessionLastCallSuffix();

		SysDebugHelper.getInstance().clientCallOut(e);

		ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
	}

	private static void clientLogging(Command command) {
		// Only "saveLog" is handled and other method names are ignored. The first argument must be
		// a map from category name to JSONArray. A missing key passes null on. "rpcCall" and
		// "rpcCallError" both go to clientNetworkRequest.
		if (command.methodName.equals("saveLog")) {
			Map<String, JSONArray> clientLogs = (Map<String, JSONArray>) command.argValue.get(0);
			ObjectContainer.getInstance(ClientLoggingService.class).clientBehavior(clientLogs.get("operate"));
			ObjectContainer.getInstance(ClientLoggingService.class).clientException(clientLogs.get("errorInfo"));
			ObjectContainer.getInstance(ClientLoggingService.class).clientNetworkRequest(clientLogs.get("rpcCall"));
			ObjectContainer.getInstance(ClientLoggingService.class).clientNetworkRequest(clientLogs.get("rpcCallError"));
			ObjectContainer.getInstance(ClientLoggingService.class)
					.clientPerformanceTiming(clientLogs.get("PerformanceTiming"));
			ObjectContainer.getInstance(ClientLoggingService.class)
					.clientPerformanceMemory(clientLogs.get("PerformanceMemory"));
			ObjectContainer.getInstance(ClientLoggingService.class)
					.clientPerformanceXmlHttpRequest(clientLogs.get("PerformanceXmlHttpRequest"));
		}
	}

	/**
	 * Public entry for client calls. Client-log commands never throw: any Throwable is logged and
	 * null is returned. Data-area listing runs with checkSession false, so its method is invoked
	 * without the session template. Any other Exception goes through handleException, and null is
	 * returned unless the policy rethrows.
	 */
	public static final Object callWithCommand(Command command) {
		log.debug(String.format("进入public callWithCommand，调用方法为:" + command.classType + "," + command.className + ","
				+ command.methodName));

		if (command.getCommandType() == CommandType.ClientLogging) {
			try {
				clientLogging(command);
			} catch (Throwable e) {
				log.error("客户端日志记录异常", e);
			}
			return null;
		}

		try {
			if (command.getCommandType() == CommandType.GetDataAreas) {
				return callWithCommand(command, false);
			}
			return callWithCommand(command, true);

		} catch (Exception e) {

			handleException(e);
		}
		return null;
	}

	/**
	 * The default data area is read on the calling thread and captured by the task, where it
	 * becomes the session's data area and the one cleaned up afterwards.
	 */
	public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable) {
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		return CompletableFuture.runAsync(() -> {
			doRunAsyncService(dataArea, userId, runnable);
		}, serviceExecutor);
	}

	/**
	 * Same as the overload above, but the executor parameter shadows the shared pool, so the
	 * caller picks the threads.
	 */
	public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable,
			Executor serviceExecutor) {
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		return CompletableFuture.runAsync(() -> {
			doRunAsyncService(dataArea, userId, runnable);
		}, serviceExecutor);
	}

	/**
	 * Pool threads are reused, so each task sets the layer class loader itself. For userId "42"
	 * the session id is "service_42". Throwables that are not ERPException are wrapped with type
	 * ERROR, so the future completes exceptionally with an ERPException.
	 */
	private static void doRunAsyncService(String dataArea, String userId, Runnable runnable) {
		try {
			Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
			String serviceId = "service_" + userId;
			// 设置session
			ServiceGuard.ensureFrameworkPolicy(serviceId, dataArea);
			DravedorSessionTemplate.run(runnable);
		} catch (Throwable e) {
			log.error(String.format("%s线程执行错误", ServiceDispatcher.class.getSimpleName()), e);
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(ERPExceptionType.ERROR, e);
			}
		} finally {
			// The same data area that created the session is used to find and remove it. Thread
			// locals are then cleared, so the next task on this pooled thread starts empty.
			UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);

			UserSession session = sessionManager.getCurrentSession();
			if (session != null) {
				sessionManager.removeSession(session);
			}

			ThreadLocalManager.clear();
		}
	}

	/**
	 * Blocks until the task ends. ExecutionException is unwrapped to its cause, so the
	 * ERPException thrown here wraps the task's own exception, not the future's wrapper.
	 */
	public static void runService(String userId, Runnable runnable) {
		try {
			runAsyncService(userId, runnable).get();
		} catch (InterruptedException e) {
			throw new ERPException(ERPExceptionType.ERROR, e);
		} catch (ExecutionException e) {
			throw new ERPException(ERPExceptionType.ERROR, e.getCause());
		}
	}

	/**
	 * Unlike runAsyncService, the session is created in the fixed "dynamic" data area, not the
	 * default one.
	 */
	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		return CompletableFuture.supplyAsync(() -> {
			return doSupplyService(userId, supplier);
		}, serviceExecutor);
	}

	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier,
			Executor serviceExecutor) {
		ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		return CompletableFuture.supplyAsync(() -> {
			return doSupplyService(userId, supplier);
		}, serviceExecutor);
	}

	/**
	 * Uses "dynamic" both to create the session and to find and remove it, so both steps go to the
	 * same session manager. The supplier's value is returned through
	 * DravedorSessionTemplate.supply.
	 */
	private static <T> T doSupplyService(String userId, Supplier<T> supplier) {
		try {
			Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
			String serviceId = "service_" + userId;
			// 设置dynamic的session
			ServiceGuard.ensureFrameworkPolicy(serviceId, "dynamic");
			return DravedorSessionTemplate.supply(supplier);
		} catch (Throwable e) {
			log.error(String.format("%s线程执行错误", ServiceDispatcher.class.getSimpleName()), e);
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(ERPExceptionType.ERROR, e);
			}
		} finally {
			UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,
					"dynamic");

			UserSession session = sessionManager.getCurrentSession();
			if (session != null) {
				sessionManager.removeSession(session);
			}

			ThreadLocalManager.clear();
		}
	}

	/**
	 * Blocking form of supplyAsyncService. An ExecutionException is unwrapped to its cause as in
	 * runService.
	 */
	public static <T> T supplyService(String userId, Supplier<T> supplier) {
		try {
			return supplyAsyncService(userId, supplier).get();
		} catch (InterruptedException e) {
			throw new ERPException(ERPExceptionType.ERROR, e);
		} catch (ExecutionException e) {
			throw new ERPException(ERPExceptionType.ERROR, e.getCause());
		}
	}

	/**
	 * A client-supplied id is kept so client and server logs can be matched. Otherwise a random
	 * one is made. It is not written back to the command, so callers must pass this value on.
	 */
	private static String getRequestUUID(Command command) {
		return command.requestUUID != null ? command.requestUUID : UUID.randomUUID().toString();
	}

	/**
	 * Order matters: the class loader, request id and trace id are set before the debug hook and
	 * the license check. The license is checked for every command type, including data-area
	 * listing and login, before any branch runs.
	 */
	private static final Object callWithCommand(Command command, boolean checkSession) throws Exception {

		LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);

		String requestUUID = getRequestUUID(command);
		ThreadLocalManager.setProperty("Goongqi_Client_Request_Id", requestUUID);

		// 创建traceId
		String traceId = UUID.randomUUID().toString();
		ThreadLocalManager.setTraceId(traceId);
		// One UUID serves as both trace id and session id for this call, so each call gets a fresh
		// pair even on a reused thread.
		ThreadLocalManager.setDravedorSessionId(traceId);

		SysDebugHelper.getInstance().clientCallIn(command, checkSession);

		long startTimeMills = System.currentTimeMillis();
		Object result = null;

		// Framework的许可检查
		LicenseManager.getFrameworkLicense().validate();

		// The maintenance block applies only when the service exists, maintenance is on, an HTTP
		// request is present, and the current session is a User session without the "admin" group.
		// Such users may still list data areas and call UserSessionService.getCurrentUserSession.
		// Any other call, or a null className, gets error code "SystemMaintenance".
		SystemMaintenanceService maintenanceService = ObjectContainer.getInstance(SystemMaintenanceService.class);
		if (maintenanceService != null) {
			if (maintenanceService.isMaintenance()) {
				HttpContext context = HttpContext.current();
				HttpServletRequest request = context.getRequest();
				if (request != null) {
					UserSession currentSession = UserSession.current();
					if (currentSession != null && currentSession.getSessionType() == SessionType.User
							&& !currentSession.getUserGroups().contains("admin")) {

						// For a non-admin calling UserSessionService.getCurrentUserSession, the
						// class and method both match and every clause is false, so the call
						// passes. For UserSessionService.logout, the method clause is true, so the
						// call is blocked.
						if (command.getCommandType() != CommandType.GetDataAreas &&
								(command.className == null
										|| !command.className.equals(UserSessionService.class.getName())
										|| !"getCurrentUserSession".equals(command.methodName))) {
							ERPException exception = new ERPException(
									String.format("系统维护：%s", maintenanceService.getMaintenanceMessage()));
							exception.setErrorCode("SystemMaintenance");
							throw exception;
						}
					}
				}
			}
		}

		// 获取数据区列表接口不需要建立会话
		if (command.getCommandType() == CommandType.GetDataAreas) {
			// Data-area listing needs no login, writes no call log and sets no last-call
			// timestamps.
			result = getResult(command, checkSession);
		} else if (command.getCommandType() == CommandType.Login) {
			// Login needs no prior session. The suffix is stamped only after success, when the new
			// session can exist. The call log is written in finally, so failed logins are logged
			// too.
			try {
				result = getResult(command, checkSession);
				setSessionLastCallSuffix();
			} finally {
				log_callOut(requestUUID, startTimeMills, command);
			}
		} else {
			// 登录之后的调用需要判断是否登录
			if (UserSession.current() == null) {
				// Both branches use the same error code, so the client can treat them alike. The
				// message differs only by whether an HTTP session still exists; its id is included
				// for debugging.
				HttpContext context = HttpContext.current();
				HttpServletRequest request = context.getRequest();
				if (request != null && request.getSession(false) != null) {
					ERPException e = new ERPException(ERPExceptionType.DEBUG,
							"UserSession.current()为null，但HttpSession不为null, httpSessionId为"
									+ request.getSession(false).getId());
					e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
					throw e;
				} else {
					ERPException e = new ERPException(ERPExceptionType.DEBUG, "用户尚未登录或Session已过期，请重新登录后重试！");
					e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
					throw e;
				}
			}
			// The prefix is stamped before the call and the suffix only on success. On failure the
			// public entry's handleException stamps the suffix instead.
			try {
				setSessionLastCallPrefix();
				result = getResult(command, checkSession);
				setSessionLastCallSuffix();
			} finally {
				log_callOut(requestUUID, startTimeMills, command);
			}
		}

		// Only normal results reach this hook. Failures reach it through handleException.
		SysDebugHelper.getInstance().clientCallOut(result);

		return result;
	}

	/**
	 * Adapts a Runnable to supply by returning null, so both share the same checks.
	 */
	public static void run(Runnable runnable) {
		supply(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Runs on the calling thread and needs an existing session; without one it throws
	 * RuntimeException, not ERPException. Each call replaces the thread's trace and session ids.
	 * If the supplier throws, the suffix is not stamped.
	 */
	public static <T> T supply(Supplier<T> suppliable) {

		// 确保类加载器与当前租户框架包加载器一致
		LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);

		// 确保前台已经登录
		if (UserSession.current() == null) {
			throw new RuntimeException("当前线程未登录或登录信息已过期，不允许执行。");
		}

		// 创建sessionId traceId
		String traceId = UUID.randomUUID().toString();
		ThreadLocalManager.setTraceId(traceId);
		ThreadLocalManager.setDravedorSessionId(traceId);

		// Framework的许可检查
		LicenseManager.getFrameworkLicense().validate();

		// 记录控制台请求调用开始
		setSessionLastCallPrefix();
		// 执行
		T result = DravedorSessionTemplate.supply(suppliable);
		// 记录控制台请求调用结束
		setSessionLastCallSuffix();

		return result;
	}

	/**
	 * Null-safe: with no current session, no timestamp is recorded.
	 */
	private static void setSessionLastCallPrefix() {
		UserSession currentSession = UserSession.current();
		if (currentSession != null) {
			currentSession.setLastCallPrefix(System.currentTimeMillis());
		}
	}

	private static void setSessionLastCallSuffix() {
		UserSession currentSession = UserSession.current();
		if (currentSession != null) {
			currentSession.setLastCallSuffix(System.currentTimeMillis());
		}
	}

	/**
	 * An instance carried on the command takes priority, and its runtime class is searched.
	 * Otherwise class and instance are resolved from classType and className. getMethod finds only
	 * public methods, inherited ones included, and throws NoSuchMethodException when the converted
	 * signature does not match.
	 */
	private static Object getResult(Command command, boolean checkSession) throws Exception {
		Object instance = null;
		Class<?> cls = null;
		if (command.instance != null) {
			instance = command.instance;
			cls = instance.getClass();
		} else {
			cls = getClass(command.classType, command.className);
			instance = getInstance(command.classType, command.className, command.instanceType, command.instanceId);
		}

		// A null argType means no arguments. argValue is read by the same index, so it must hold
		// at least argSize entries.
		int argSize = (command.argType == null) ? 0 : command.argType.size();

		Class[] argClass = new Class[argSize];
		Object[] argValue = new Object[argSize];

		for (int i = 0; i < argSize; i++) {
			argClass[i] = CommandHelper.getClass(command.argType.get(i));
			argValue[i] = getArgObject(argClass[i], command.argValue.get(i));
		}
		Method method = cls.getMethod(command.methodName, argClass);
		// A public method on a non-public class would fail reflective invocation, so access is
		// forced in that case.
		if (!(Modifier.isPublic(method.getModifiers()) && Modifier.isPublic(method.getDeclaringClass().getModifiers())))
			if (!method.isAccessible())
				method.setAccessible(true);
		Object objResult = null;
		final Object fInstance = instance;
		final Object[] argValueCopy = argValue;
		// The default data area is stored under the key read from the DRAVEDOR_SESSION_ID property
		// before invoking. Every failure becomes LoginFailException, and the target's exception is
		// unwrapped, so the client can tell login failures apart.
		if (command.getCommandType() == CommandType.Login) {
			String defaultDataAreaId = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
			ThreadLocalManager.setProperty(
					(String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID),
					defaultDataAreaId);
			objResult = DravedorSessionTemplate.supply(() ->
								{
									try {
										return method.invoke(fInstance, argValueCopy);
									} catch (Throwable e) {
										if (e instanceof LoginFailException) {
											throw (LoginFailException) e;
										} else if (e instanceof IllegalArgumentException) {
											throw new LoginFailException("IllegalArgumentException", e);
										} else if (e instanceof IllegalAccessException) {
											throw new LoginFailException("IllegalAccessException", e);
										} else if (e instanceof InvocationTargetException) {

											Throwable targetException = ((InvocationTargetException) e)
													.getTargetException();
											// 区分LoginFailException供前台提示
											if (targetException instanceof LoginFailException)
												throw (LoginFailException) targetException;
											else
												throw new LoginFailException(targetException);
										} else {
											throw new LoginFailException(e);
										}
									}
								}
					);
		} else {
			// Inside the template, reflective errors become ERPException. An ERPException thrown
			// by the target passes through unchanged, and any other target exception is wrapped
			// with type ERROR.
			if (checkSession) {
				objResult = DravedorSessionTemplate.supply(() ->
									{
										try {
											return method.invoke(fInstance, argValueCopy);
										} catch (IllegalArgumentException e) {
											throw new ERPException("IllegalArgumentException", e);
										} catch (IllegalAccessException e) {
											throw new ERPException("IllegalAccessException", e);
										} catch (InvocationTargetException e) {
											Throwable targetException = e.getTargetException();
											if (targetException instanceof ERPException)
												throw (ERPException) targetException;
											else
												throw new ERPException(ERPExceptionType.ERROR, targetException);
										}
									}
						);
			} else {
				// Without the template, InvocationTargetException and other reflective errors
				// propagate raw to the public entry and through handleException.
				objResult = method.invoke(instance, argValue);
			}

		}

		return objResult;
	}

	/**
	 * A "service" target is the container instance of the loaded class. "layerForm" always drops
	 * the first five characters, so "Form_SalesOrder" becomes "SalesOrder", and looks up the form.
	 * "layerReport" gets a new layered instance. "job" and "new" get a fresh object from the
	 * no-arg constructor. Unknown types throw ERPException with WARN.
	 */
	private static Object getInstance(String classType, String className, String instanceType, String instanceId)
			throws Exception {
		if ("service".equals(classType)) {
			return ObjectContainer.getInstance(Thread.currentThread().getContextClassLoader().loadClass(className));
		} else if ("layerForm".equals(classType)) {
			String formName = className.substring(5); // 去掉Form_
			return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName((formName));
		} else if ("layerReport".equals(classType)) {
			Class<?> cls = getClass(classType, className);
			return ObjectContainer.newLayeredInstance(cls);
		} else if ("job".equals(classType)) {
			return getClass(classType, className).newInstance();
		} else if ("new".equals(classType)) {
			return getClass(classType, className).newInstance();
		} else {
			throw new ERPException(ERPExceptionType.WARN, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * "service" and "new" load className as given. "layerForm" and "layerReport" strip "Form_" or
	 * "Report_" only when present. A "job" name without a dot goes under the current layer:
	 * "CleanupJob" in layer "base" becomes dravedor.erp.layers.base.jobs.CleanupJob. A dotted name
	 * is only prefixed with dravedor.erp.layers.
	 */
	private static Class<?> getClass(String classType, String className) throws ClassNotFoundException {
		LayerClassLocator layerClassLocator = ObjectContainer.getInstance(LayerClassLocator.class);

		if ("service".equals(classType)) {
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		} else if ("layerForm".equals(classType)) {
			String entityName = className;
			if (entityName.startsWith("Form_"))
				entityName = entityName.substring(5);
			return layerClassLocator.getLayerClass(LayerClassType.Form, entityName);
		} else if ("layerReport".equals(classType)) {
			String entityName = className;
			if (entityName.startsWith("Report_"))
				entityName = entityName.substring(7);
			return layerClassLocator.getLayerClass(LayerClassType.Report, entityName);
		} else if ("job".equals(classType)) {
			String classFullName = null;
			if (className.indexOf('.') == -1) {
				classFullName = String.format("dravedor.erp.layers.%s.jobs.%s",
						ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(),
						className);
			} else {
				classFullName = String.format("dravedor.erp.layers.%s", className);
			}
			return Thread.currentThread().getContextClassLoader().loadClass(classFullName);
		} else if ("new".equals(classType)) {
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		} else {
			throw new ERPException(ERPExceptionType.ERROR, "调用的对象类型未定义：" + classType);
		}
	}

	/**
	 * Writes two records of the call. The first is a pipe-separated line on the ServiceDispatcher
	 * trace logger: server id, data area, session id, user id, user name, trace id, request id,
	 * start time to the millisecond, duration in ms, class and method signature. Failures there
	 * are only logged at debug level.
	 */
	private static void log_callOut(String requestUUID, long startTimeMills, Command command) {
		try {
			long duration = System.currentTimeMillis() - startTimeMills;

			String dataAreaId = DataAreaHelper.getCurrentDataArea();
			String traceId = ThreadLocalManager.getTraceId();

			String clientSessionId = null;
			String fwUserId = null;
			String fwUserName = null;

			UserSession userSession = UserSession.current();
			if (userSession != null) {
				clientSessionId = userSession.getUserSessionId();
				fwUserId = userSession.getUserId();
				fwUserName = userSession.getUserName();
			}

			String separator = "|";
			StringBuilder logMessageBuilder = new StringBuilder();
			logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator).append(dataAreaId)
					.append(separator).append(clientSessionId).append(separator).append(fwUserId).append(separator)
					.append(fwUserName).append(separator).append(traceId).append(separator).append(requestUUID)
					.append(separator).append(DateTimeUtils.formatToMillisecond(new Date(startTimeMills)))
					.append(separator).append(duration).append(separator);

			// getInvokeMethod returns null when resolution fails. The next dereference then
			// throws, the catch below takes it, and the trace line is skipped.
			Method method = getInvokeMethod(command);
			// With an explicit instance its runtime class is logged. Otherwise the method's
			// declaring class is logged, which may be a superclass of the resolved class.
			if (command.instance == null) {
				logMessageBuilder.append(method.getDeclaringClass().getName()).append(separator);
			} else {
				logMessageBuilder.append(command.instance.getClass().getName()).append(separator);
			}
			logMessageBuilder.append(ReflectionUtils.getMethodSign(method));

			Logger traceLogger = Logger
					.getLogger("dravedor.erp.framework.logging." + ServiceDispatcher.class.getSimpleName());
			traceLogger.info(logMessageBuilder.toString());

		} catch (Throwable t) {
			log.debug("ServiceDispatch日志记录错误", t);
		}

		// The second record goes through Log.logServiceDispatcher with the same values recomputed.
		// It is outside the try, so an exception here reaches the caller; from a finally block it
		// would replace any exception already in flight.
		long duration = System.currentTimeMillis() - startTimeMills;
		String dataAreaId = DataAreaHelper.getCurrentDataArea();

		String fwUserId = null;
		String fwUserName = null;
		String clientSessionId = null;
		UserSession userSession = UserSession.current();
		if (userSession != null) {
			fwUserId = userSession.getUserId();
			fwUserName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}

		Log.logServiceDispatcher(ServerStat.getStat().getServerStatId(), dataAreaId, fwUserId, fwUserName,
				clientSessionId, requestUUID, new Date(startTimeMills), duration,
				getInvokeMethod(command), command.instance, null);
	}

	/**
	 * Resolves the method again for logging, with the same class and type rules as getResult but
	 * without converting values. Any failure gives null. It also calls getInstance, so "job",
	 * "new" and "layerReport" commands build one more instance here, which is discarded.
	 */
	private static Method getInvokeMethod(Command command) {
		try {
			Class<?> clazz = null;
			if (command.instance != null) {
				clazz = command.instance.getClass();
			} else {
				clazz = getClass(command.classType, command.className);
				getInstance(command.classType, command.className, command.instanceType,
						command.instanceId);
			}

			int argSize = (command.argType == null) ? 0 : command.argType.size();

			Class[] argClass = new Class[argSize];

			for (int i = 0; i < argSize; i++) {
				argClass[i] = CommandHelper.getClass(command.argType.get(i));
			}

			return clazz.getMethod(command.methodName, argClass);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Converts JSON-decoded values to the declared parameter types. null stays null, and a
	 * primitive parameter then fails in Method.invoke with IllegalArgumentException. Only
	 * primitives and arrays are converted, so boxed types such as Long.class get the value as is.
	 */
	private static Object getArgObject(Class<?> argClass, Object argValue) {

		if (argValue == null)
			return null;

		// long accepts Long, an Integer widened (7 gives 7L) or a parsed String ("42" gives 42L).
		// Bad text throws NumberFormatException, and other types throw ERPException with WARN.
		if (argClass.equals(long.class)) {
			if (argValue instanceof Long)
				return argValue;
			else if (argValue instanceof Integer) {
				Integer k = (Integer) argValue;
				return k.longValue();
			} else if (argValue instanceof String) {
				return Long.parseLong((String) argValue);
			} else {
				throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：long->" + argValue.toString());
			}
		} else if (argClass.equals(String.class)) {
			// A non-String value here throws ClassCastException.
			return (String) argValue;
		} else if (argClass.equals(boolean.class)) {
			if (argValue instanceof Boolean)
				return argValue;
			else if (argValue instanceof String) {
				// parseBoolean gives true only for "true" in any case, so text such as "yes" or
				// "1" becomes false.
				return Boolean.parseBoolean((String) argValue);
			} else {
				throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：boolean->" + argValue.toString());
			}
		} else if (argClass.equals(double.class)) {
			// Any Number is accepted, so Integer 3 becomes 3.0.
			if (argValue instanceof Double)
				return argValue;
			else if (argValue instanceof Number) {
				Number k = (Number) argValue;
				return k.doubleValue();
			} else if (argValue instanceof String) {
				return Double.parseDouble((String) argValue);
			} else {
				throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：double->" + argValue.toString());
			}
		} else if (argClass.equals(int.class)) {
			// int accepts only Integer or String, so a Long value such as 5L is rejected even when
			// it fits.
			if (argValue instanceof Integer)
				return argValue;
			else if (argValue instanceof String) {
				return Integer.parseInt((String) argValue);
			} else {
				throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：int->" + argValue.toString());
			}
		}
		// JSON数组转换为对应元素类型的数组
		else if (argClass.isArray()) {
			// A JSONArray is copied element by element. Primitive components go through this
			// method again, so ["1","2"] for int[] gives {1,2}. Reference components are cast, so
			// elements must already be of that type. Any other value for an array parameter is
			// returned unchanged.
			if (argValue instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) argValue;
				int size = jsonArray.size();

				Class<?> componentType = argClass.getComponentType();
				Object objs = Array.newInstance(componentType, size);
				for (int i = 0; i < size; i++) {
					Array.set(objs, i, componentType.isPrimitive() ? getArgObject(componentType, jsonArray.get(i))
							: componentType.cast(jsonArray.get(i)));
				}
				return objs;
			}
			return argValue;
		} else {
			// Other types pass through unconverted, and Method.invoke checks them against the
			// parameter type.
			return argValue;
		}
	}

}
