/*
 * Static startup and shutdown steps for the entity model. registerObjects has to run first,
 * because init and destroyModel fetch GOTManager from ObjectContainer. init fills that manager
 * from the layers, and destroyModel clears it.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.FormItemRegistryImpl;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.services.GOTServiceImpl;

/**
 * GOT模型的启动与关闭：注册GOT模型对象，服务器启动时读取层链的GOT模型
 */
public class GOTModelManager {

	private static Logger log = Logger.getLogger(GOTModelManager.class);

	/**
	 * 注册GOT模型对象、GOT模型服务及服务异常的信息翻译处理器
	 */
	public static void registerObjects() {
		ObjectContainer.registerInstance(GOTManager.class, new GOTManager());
		ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslator());
		// The solution-aware implementation is the object registered for LayeredGOTEntityManager
		// lookups.
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
		ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
		// Exceptions handled under the service exception policy also pass through
		// ExceptionMessageTranslationHandler.
		ExceptionPolicy.addExceptionHandler(ExceptionConstants.SERVICE_EXCEPTION_POLICY, new ExceptionMessageTranslationHandler());
	}

	/**
	 * 读取层链各层的GOT实体
	 */
	public static void init() {
		ObjectContainer.getInstance(GOTManager.class).initialize();
		log.info("GOT模型加载完成");
	}

	/**
	 * 清除已加载的GOT实体
	 */
	public static void destroyModel() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// A null manager is skipped, so destroyModel can be called when no manager is registered.
		if (gotManager != null)
			gotManager.clear();
	}
}
