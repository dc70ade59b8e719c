/*
 * Base of query items that name a field of a table entity. init resolves that name against the
 * table model held by GOTManager, fills in fieldType and the HQL mapping name, and throws when it
 * cannot. If nothing was resolved, getMappingFieldName falls back to a name derived from
 * fieldName. Subclasses copy themselves through copyItem.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

/**
 * 查询项（条件、关联、分组、排序、聚合）：所属实体、字段及字段的数据类型。
 * 字段名可以是表字段名，也可以是维度字段的数组项，写作"字段名.数组项名"或"字段名_数组项名"；
 * RecId、RecVersion为每张表都有的整数字段。
 */
public abstract class QueryAbstractItem implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	//实体ID
	public String tableId;
	//字段名
	public String fieldName;
	//字段的数据类型
	public DravedorDataType fieldType;

	//映射属性名（HQL中使用）
	private String mappingFieldName;

	/**
	 * 按实体及字段名确定数据类型及映射属性名，字段不存在时抛出异常
	 */
	public void init() {
		if (!resolve(fieldName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("查询字段【%s】在实体【%s】中不存在", fieldName, tableId));
		}
	}

	/**
	 * 按字段名解析数据类型及映射属性名，找不到实体或字段时返回false
	 */
	protected boolean resolve(String name) {
		// Resolution runs in this order: a plain field that is not a dimension field, then RecId
		// or RecVersion when no field has that name, then a dimension array item. Each success
		// writes fieldType and mappingFieldName as side effects.
		if (name == null || name.isEmpty()) {
			return false;
		}
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
		if (table == null) {
			return false;
		}
		GOT_Table.TableField tableField = table.getTableFieldByName(name);
		if (tableField != null && !(tableField instanceof GOT_Table.TableFieldComponent)) {
			fieldType = tableField.getDravedorDataType();
			mappingFieldName = tableField.getDBFieldName();
			return true;
		}
		if (tableField == null && ("RecId".equals(name) || "RecVersion".equals(name))) {
			fieldType = DravedorDataType.TypeLong;
			mappingFieldName = name;
			return true;
		}
		//维度字段的数组项
		for (char separator : new char[] { '.', '_' }) {
			// Tries '.' before '_' and splits at the last occurrence; a separator that is missing
			// or at index 0 is skipped. For "Dim_Dept", where Dim is a dimension field with an
			// item named Dept, the mapping becomes Dim's database name plus ".Dept" and the type
			// becomes TypeString.
			int index = name.lastIndexOf(separator);
			if (index <= 0) {
				continue;
			}
			GOT_Table.TableField componentField = table.getTableFieldByName(name.substring(0, index));
			if (componentField instanceof GOT_Table.TableFieldComponent
					&& ((GOT_Table.TableFieldComponent) componentField).getDataTypeArrayItem(name.substring(index + 1)) != null) {
				fieldType = DravedorDataType.TypeString;
				mappingFieldName = componentField.getDBFieldName() + "." + name.substring(index + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * 字段在HQL中的属性名
	 */
	public String getMappingFieldName() {
		// Null when init was not run, or when a subclass resolved without requiring success, as
		// QueryAggregationItem does.
		if (mappingFieldName == null) {
			return DatabaseHelper.getFieldName(fieldName);
		}
		return mappingFieldName;
	}

	protected QueryAbstractItem copyItem() {
		try {
			// Shallow copy of the fields via Object.clone; the class implements Cloneable, so the
			// catch is not reached in practice.
			return (QueryAbstractItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ERPException(e);
		}
	}
}
