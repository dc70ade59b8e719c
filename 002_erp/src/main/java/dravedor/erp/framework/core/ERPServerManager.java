/*
 * Static lifecycle steps for the objects the server keeps in ObjectContainer. registerObjects puts
 * the environment, the servlet context wrapper and the data-area, session, resource, service and
 * web managers in the container. init adds the temporary data manager. initializeDataAreas gives
 * each data area its own session and RecId managers and then initializes them all. initializeWeb
 * and destroyWeb delegate to the registered WebManager. initializeDataAreas and the web steps look
 * up objects that registerObjects puts in, so registerObjects must run before them. destroy
 * removes every type listed in SERVER_OBJECTS, which covers all the types registered here under
 * the empty name, including the one registered by init.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionFactoryImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.resource.ResourceManagerImpl;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.SystemMaintenanceService;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.spring.WebManager;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManagerImpl;
import dravedor.erp.gotmodel.report.ReportManager;
import dravedor.erp.gotmodel.services.AttachmentService;
import dravedor.erp.gotmodel.services.AttachmentServiceImpl;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * 服务器对象的注册、初始化与注销：运行环境、账套、会话、资源、服务及Web部分
 */
public final class ERPServerManager {

	private static Logger log = Logger.getLogger(ERPServerManager.class);

	/**
	 * Lists the fourteen types from registerObjects plus TemporaryDataManager from init; a new
	 * server object must be added here too, or destroy leaves it in the container.
	 */
	private static final Class<?>[] SERVER_OBJECTS = { DravedorEnvironment.class, ServletContextManager.class,
			DataAreaManager.class, DravedorSessionFactory.class, UserSessionProviderManager.class, ResourceManager.class,
			FileUpLoadManager.class, ClientLoggingService.class, SystemMaintenanceService.class, UserSessionService.class,
			ReportManager.class, AttachmentService.class, TemporaryDataManager.class, WebManager.class,
			SolutionLoaderManager.class };

	private ERPServerManager() {
	}

	/**
	 * 注册服务器对象；Web应用目录即ServletContext的根目录，Dravedor目录取系统属性g3.dir，
	 * 未设置时为Web应用所在的Project/Server/DravedorERP之上三级目录
	 */
	public static void registerObjects(ServletContext servletContext) {
		File containerDir = new File(servletContext.getRealPath("/"));
		String dravedorDir = System.getProperty("g3.dir");
		// Without g3.dir, three parents up from the web app are used:
		// /d/Project/Server/DravedorERP gives /d.
		DravedorEnvironment environment = new MultiDataAreaDravedorServerEnvironmentImpl(
				dravedorDir == null ? containerDir.getAbsoluteFile().getParentFile().getParentFile().getParentFile() : new File(dravedorDir),
				containerDir);
		// The environment is registered first, ahead of the other objects.
		ObjectContainer.registerInstance(DravedorEnvironment.class, environment);
		ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManager(servletContext));

		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManager());
		// Resources are read from WEB-INF/resource inside the web application directory.
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManagerImpl(new File(containerDir, "WEB-INF/resource")));
		ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());
		ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingService());
		ObjectContainer.registerInstance(SystemMaintenanceService.class, new SystemMaintenanceService());
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionService());
		ObjectContainer.registerInstance(ReportManager.class, new ReportManager());
		ObjectContainer.registerInstance(AttachmentService.class, new AttachmentServiceImpl());
		ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());
		ObjectContainer.registerInstance(SolutionLoaderManager.class, new SolutionLoaderManager());
		log.info(String.format("服务器对象注册完成，Web应用目录：%s", containerDir.getAbsolutePath()));
	}

	/**
	 * 创建依赖运行环境目录的服务器对象：临时数据源的磁盘缓存位于临时目录
	 */
	public static void init() {
		ObjectContainer.registerInstance(TemporaryDataManager.class, new TemporaryDataManagerImpl());
	}

	/**
	 * 为各账套注册用户会话管理器及临时记录RecId管理器，然后初始化全部账套；
	 * 表的记录类可能只在层的binary/classes中，Hibernate经线程上下文类加载器加载，故先设为层类加载器
	 */
	public static void initializeDataAreas() {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		for (DataArea dataArea : dataAreaManager.getDataAreas()) {
			// These are registered under each data area's name, so every data area has its own
			// instances.
			ObjectContainer.registerInstance(UserSessionManager.class, dataArea.getName(), new UserSessionManagerImpl());
			ObjectContainer.registerInstance(RecIdManagerForTmp.class, dataArea.getName(), new RecIdManagerForTmp());
		}
		// The context loader is replaced before the data areas are initialized and stays set on
		// this thread afterwards.
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		dataAreaManager.initDataAreas();
	}

	public static void destroyDataAreas() {
		ObjectContainer.getInstance(DataAreaManager.class).destroyDataAreas();
	}

	/**
	 * 注册Spring MVC（/web/*）及各层的Web组件
	 */
	public static void initializeWeb() {
		ObjectContainer.getInstance(WebManager.class).initialize();
	}

	public static void destroyWeb() {
		ObjectContainer.getInstance(WebManager.class).destroy();
	}

	/**
	 * 注销服务器对象
	 */
	public static void destroy() {
		// Each type is removed under the empty name, the same name its registration used.
		for (Class<?> type : SERVER_OBJECTS) {
			ObjectContainer.removeInstance(type, "");
		}
	}
}
