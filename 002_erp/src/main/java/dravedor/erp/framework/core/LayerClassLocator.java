/*
 * Turns a GOT entity, looked up by type and name or by id, into the Java class generated for it in
 * the layer that last modified it. It builds the class name through LayerClassType and loads the
 * class with the class loader of the top layer of the chain.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/**
 * 层类定位：按类名或GOT实体，从层链中加载实体当前所在层（实体的修改层）的Java类
 */
public class LayerClassLocator {

	/**
	 * 由当前层（层链最上层）的类加载器加载类
	 */
	public Class<?> getLayerClass(String className) {
		String currentLayerName = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(currentLayerName);
		try {
			// Loading always starts from the top layer's loader, whatever layer the class belongs
			// to; a miss becomes an ERPException.
			return classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层类%s不存在", className), e);
		}
	}

	/**
	 * 按实体名称加载实体类
	 */
	public Class<?> getLayerClass(LayerClassType classType, String entityName) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(classType.getEntityType(), entityName);
		if (entity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT实体【%s %s】未找到", classType, entityName));
		}
		return getLayerClass(classType, entity);
	}

	/**
	 * 按实体ID加载实体类
	 */
	public Class<?> getLayerClassById(String entityId) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT实体【%s】未找到", entityId));
		}
		// valueOf returns null for entity types that have no layer class pattern, and the next
		// check reports that case.
		LayerClassType classType = LayerClassType.valueOf(entity.getEntityType());
		if (classType == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型实体【%s】没有对应的层类", entity.getEntityType(), entityId));
		}
		return getLayerClass(classType, entity);
	}

	private Class<?> getLayerClass(LayerClassType classType, GOT_Entity entity) {
		String entityName = entity.getName();
		String namespace = "dravedor.erp";
		String simpleEntityName = entityName;
		if (entityName.contains(".")) {
			// 应用、插件的实体，名称形如"<应用或插件名称>.<实体名称>"
			namespace = entityName.substring(0, entityName.lastIndexOf("."));
			simpleEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
			if ("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
				// 插件实体在扩展层被提升，类位于插件所属应用的ext层
				namespace = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace).getSolutionName();
			}
		}
		// For a Table named "sales.Order" last modified in app, this loads
		// sales.layers.app.tables.Order; names without a dot keep the dravedor.erp namespace.
		return getLayerClass(classType.getClassName(namespace, entity.getModifiedLayer(), simpleEntityName));
	}
}
