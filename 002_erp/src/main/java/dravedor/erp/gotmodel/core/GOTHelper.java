/*
 * Links Java classes in layers to entities and reads table labels. getEntity walks a class and its
 * superclasses. It takes the entity type from the package segment after ".layers.<layer>." and the
 * entity name from the rest of the class name, then asks GOTManager for the entity. getEntityType
 * works from id prefixes instead. The label methods fall back to the given name when the table or
 * field is unknown.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * GOT实体与层中Java类之间的对照。
 * 层中的类名形如"&lt;命名空间&gt;.layers.&lt;层&gt;.&lt;实体目录&gt;.&lt;类名&gt;"，系统层的命名空间为dravedor.erp，
 * 方案实体的名称为"&lt;方案名&gt;.&lt;实体名&gt;"。
 */
public class GOTHelper {

	private static final String LAYERS = ".layers.";
	private static final String SYSTEM_NAMESPACE = "dravedor.erp";

	/**
	 * 层中Java类（或其子类）对应的GOT实体标识，找不到时返回null
	 */
	public static String getEntityId(Class<?> entityClass) {
		GOT_Entity entity = getEntity(entityClass);
		return entity == null ? null : entity.getId();
	}

	/**
	 * 按实体标识的前缀（方案实体标识形如"&lt;方案名&gt;.&lt;标识&gt;"）判断实体类型，无法判断时返回null
	 */
	public static EntityType getEntityType(String entityId) {
		if (entityId == null || entityId.trim().isEmpty())
			return null;
		// Only the part after the last dot is tested, so sol.3012 is checked as 3012 and is a
		// Table.
		String id = entityId.contains(".") ? entityId.substring(entityId.lastIndexOf(".") + 1) : entityId;
		// The prefixes are distinct two-character strings, so at most one branch matches. Any
		// other prefix returns null.
		if (id.startsWith("10"))
			return EntityType.Enum;
		else if (id.startsWith("20"))
			return EntityType.DataType;
		else if (id.startsWith("30"))
			return EntityType.Table;
		else if (id.startsWith("40"))
			return EntityType.Form;
		else if (id.startsWith("50"))
			return EntityType.MenuItem;
		else if (id.startsWith("60"))
			return EntityType.Menu;
		else if (id.startsWith("73"))
			return EntityType.Report;
		else if (id.startsWith("80"))
			return EntityType.Class;
		return null;
	}

	public static GOT_Table getTableEntity(Class<?> tableClass) {
		GOT_Entity entity = getEntity(tableClass);
		return entity instanceof GOT_Table ? (GOT_Table) entity : null;
	}

	public static String getTableLabel(String tableName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		// An unknown table name is returned unchanged as its own label.
		return table == null ? tableName : table.getLabel();
	}

	/**
	 * 表字段标签，维度字段的数组项写作"字段名.数组项名"
	 */
	public static String getTableFieldLabel(String tableName, String fieldName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table == null)
			return fieldName;
		String arrayItemName = null;
		String tableFieldName = fieldName;
		// Splits on the first dot: "Dim.Dept" gives table field Dim and array item Dept.
		if (fieldName.contains(".")) {
			tableFieldName = fieldName.substring(0, fieldName.indexOf("."));
			arrayItemName = fieldName.substring(fieldName.indexOf(".") + 1);
		}
		GOT_Table.TableField tableField = table.getTableFieldByName(tableFieldName);
		if (tableField == null)
			return fieldName;
		// The item part is used only for component fields. For other fields, or an unknown item,
		// the field's own label is returned.
		if (arrayItemName != null && tableField instanceof GOT_Table.TableFieldComponent) {
			GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_Table.TableFieldComponent) tableField).getDataTypeArrayItem(arrayItemName);
			if (arrayItem != null) {
				GOT_DataTypeString refDataType = arrayItem.getRefDataType();
				// The item is labelled by its referenced DataType's label if it has one, otherwise
				// by its name, joined to the field label with a dot.
				return tableField.getLabel() + "." + (refDataType != null ? refDataType.getLabel() : arrayItem.getName());
			}
		}
		return tableField.getLabel();
	}

	/**
	 * 层中Java类对应的GOT实体，沿父类查找（CGLIB等生成的子类由其父类确定实体）
	 */
	private static GOT_Entity getEntity(Class<?> entityClass) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The walk stops at Object and skips classes that are not layer classes, so a generated
		// subclass resolves through its layer superclass.
		for (Class<?> cls = entityClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			EntityType entityType = getEntityTypeByClassName(cls.getName());
			if (entityType == null)
				continue;
			// A layer class whose entity is not loaded does not end the search. The next
			// superclass is tried.
			GOT_Entity entity = gotManager.getEntityByName(entityType, getEntityName(cls.getName()));
			if (entity != null)
				return entity;
		}
		return null;
	}

	/**
	 * 按层中类名的实体目录判断实体类型，不是层中实体类时返回null
	 */
	static EntityType getEntityTypeByClassName(String className) {
		int index = className.indexOf(LAYERS);
		if (index == -1)
			return null;
		// dravedor.erp.layers.sys.tables.CustTable gives segments [sys, tables, CustTable], and
		// segments[1] "tables" selects Table.
		String[] segments = className.substring(index + LAYERS.length()).split("\\.");
		// Fewer than three segments means there is no layer, directory and class-name triple.
		if (segments.length < 3)
			return null;
		// No directory maps to Menu, so Menu entities are not found from class names.
		switch (segments[1]) {
		case "classes":
			return EntityType.Class;
		case "datatypes":
			return EntityType.DataType;
		case "enums":
			return EntityType.Enum;
		case "forms":
			return EntityType.Form;
		case "menuitems":
			return EntityType.MenuItem;
		case "reports":
			return EntityType.Report;
		case "tables":
			return EntityType.Table;
		default:
			return null;
		}
	}

	/**
	 * 层中实体类对应的实体名称：DataType_X、MenuItem_X去掉前缀，base.BaseX为X，Form、Report取类所在的实体包名，
	 * 方案实体加上方案名
	 */
	static String getEntityName(String className) {
		EntityType entityType = getEntityTypeByClassName(className);
		if (entityType == null)
			return null;
		int index = className.indexOf(LAYERS);
		// Everything before ".layers." is the namespace. The system namespace is dropped from the
		// final name.
		String namespace = className.substring(0, index);
		// For example, sys.forms.SalesForm.Controls is left as SalesForm.Controls after the two
		// cuts below.
		String typeName = className.substring(index + LAYERS.length());
		// 去掉层名及实体目录
		typeName = typeName.substring(typeName.indexOf(".") + 1);
		typeName = typeName.substring(typeName.indexOf(".") + 1);

		String entityName;
		switch (entityType) {
		case DataType:
			entityName = typeName.startsWith("DataType_") ? typeName.substring("DataType_".length()) : typeName;
			break;
		case MenuItem:
			entityName = typeName.startsWith("MenuItem_") ? typeName.substring("MenuItem_".length()) : typeName;
			break;
		case Table:
		case Class:
			// base.BaseCustTable gives CustTable, while a plain CustTable stays as is.
			entityName = typeName.startsWith("base.Base") ? typeName.substring("base.Base".length()) : typeName;
			break;
		case Form:
		case Report:
			// Only the first segment counts, so SalesForm.Controls gives SalesForm.
			entityName = typeName.contains(".") ? typeName.substring(0, typeName.indexOf(".")) : typeName;
			break;
		default:
			entityName = typeName;
		}
		if (SYSTEM_NAMESPACE.equals(namespace))
			return entityName;
		// Solution classes keep their namespace, so myapp.layers.app.tables.Item gives myapp.Item.
		return namespace + "." + entityName;
	}
}
