/*
 * Maps each GOT entity type that has generated code to the package and class-name pattern of its
 * Java class inside a layer, and finds the mapping for a given entity type.
 */
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 层类的类型：GOT实体对应的Java类，类名形如"&lt;命名空间&gt;.layers.&lt;层&gt;.&lt;包&gt;"加类名
 */
public enum LayerClassType {
	Table(EntityType.Table, "tables.%s"),
	Class(EntityType.Class, "classes.%s"),
	Form(EntityType.Form, "forms.%1$s.Form_%1$s"),
	Report(EntityType.Report, "reports.%1$s.Report_%1$s");

	private final EntityType entityType;
	private final String classNamePattern;

	LayerClassType(EntityType entityType, String classNamePattern) {
		this.entityType = entityType;
		this.classNamePattern = classNamePattern;
	}

	EntityType getEntityType() {
		return entityType;
	}

	/**
	 * 层中的类名
	 * 
	 * @param namespace 基础层为dravedor.erp，应用、插件为其名称
	 * @param layerName 所在层
	 * @param simpleEntityName 不含命名空间的实体名称
	 */
	String getClassName(String namespace, String layerName, String simpleEntityName) {
		// Example: Form with namespace dravedor.erp, layer ext and entity Customer gives
		// dravedor.erp.layers.ext.forms.Customer.Form_Customer, because %1$s reuses the single
		// argument.
		return String.format("%s.layers.%s.", namespace, layerName) + String.format(classNamePattern, simpleEntityName);
	}

	static LayerClassType valueOf(EntityType entityType) {
		for (LayerClassType classType : values()) {
			if (classType.entityType == entityType) {
				return classType;
			}
		}
		// Entity types with no constant here yield null rather than an exception.
		return null;
	}
}
