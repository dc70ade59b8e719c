/*
 * The abstract base for DataType entities. It holds the label, help text, display length and
 * Extends reference shared by every base type, and each subclass supplies its own runtime data
 * type. It also searches all entities loaded in GOTManager for the DataTypes and table fields that
 * depend on this one.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DataType实体（扩展数据类型），datadictionary/datatypes目录下的XML文件，type属性为其基础类型
 */
public abstract class GOT_DataType extends GOT_Entity {
	/*标签*/
	protected String label;
	/*帮助文本*/
	protected String helpText;
	/*编辑框显示长度*/
	protected int displayLength = -1;
	/*继承的DataType标识*/
	protected String extends_refid;

	/**
	 * Each concrete base-type subclass maps itself to its runtime data type.
	 */
	public abstract DravedorDataType getDravedorDataType();

	@Override
	public String getLabel() {
		// A blank label falls back to the entity name, so the result is never blank as long as a
		// name is set.
		if (StringUtils.isNotBlank(label))
			return label;
		return getName();
	}
	public String getHelpText() {
		return helpText;
	}
	/**
	 * This returns -1 when the DisplayLength property was not set.
	 */
	public int getDisplayLength() {
		return displayLength;
	}

	/**
	 * 继承本DataType的DataType，以及数组项引用本DataType的维度DataType（逐级向下）
	 */
	public List<GOT_DataType> getSubDataTypes() {
		// For example, if B extends A and component C has an array item that refers to B, then A
		// returns [B, C] and B returns [C]. Both the contains checks and the skip on this keep any
		// type from being listed twice, and this type is never listed in its own result.
		List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
		for (GOT_DataType dataType : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class)) {
			if (dataType == this || subDataTypes.contains(dataType))
				continue;
			// A direct dependent is a type that either extends this one or, as a component, has an
			// array item whose dataType_refid is this type's id.
			boolean sub = getId().equals(dataType.extends_refid);
			if (!sub && dataType instanceof GOT_DataTypeComponent) {
				for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_DataTypeComponent) dataType).getArrayItems()) {
					if (getId().equals(arrayItem.dataType_refid)) {
						sub = true;
						break;
					}
				}
			}
			if (sub) {
				subDataTypes.add(dataType);
				// Each direct dependent adds its own dependents in turn, so the result covers
				// every level below this type.
				for (GOT_DataType subDataType : dataType.getSubDataTypes())
					if (!subDataTypes.contains(subDataType) && subDataType != this)
						subDataTypes.add(subDataType);
			}
		}
		return subDataTypes;
	}

	/**
	 * 所有表中继承本DataType的字段
	 */
	public List<GOT_Table.TableField> getRefTableFields() {
		// Only fields whose Extends points directly at this id are collected; fields based on its
		// sub data types are not included.
		List<GOT_Table.TableField> refTableFields = new ArrayList<GOT_Table.TableField>();
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			for (GOT_Table.TableField tableField : table.getTableFields()) {
				// Tables are scanned in the order GOTManager returns them, and fields in table
				// order.
				if (getId().equals(tableField.getExtendsEntityId()))
					refTableFields.add(tableField);
			}
		}
		return refTableFields;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}
}
