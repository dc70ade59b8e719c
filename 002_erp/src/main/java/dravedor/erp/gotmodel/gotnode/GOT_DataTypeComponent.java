/*
 * Models a dimension data type made of named array items, each pointing at a string data type by
 * id. Referenced types are resolved through GOTManager on each call and are not cached here. Every
 * lookup scans the item list in order, so when ids, names or referenced types repeat, the first
 * match wins and null means nothing matched.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 维度类型DataType：由多个数组项（DataTypeArray/DataTypeArrayItem）组成，每个数组项继承一个字符串DataType
 */
public class GOT_DataTypeComponent extends GOT_DataType {

	/**
	 * Order is kept. getArrayItems returns a read-only view of this list, so later changes to the
	 * list show through that view.
	 */
	protected List<DataTypeArrayItem> arrayItems = new ArrayList<GOT_DataTypeComponent.DataTypeArrayItem>();

	public class DataTypeArrayItem extends GOT_Inner {
		/*数组项继承的DataType*/
		protected String dataType_refid;
		protected String label;

		/**
		 * Returns null without asking GOTManager when no reference id is set; otherwise it returns
		 * whatever GOTManager gives back for that id.
		 */
		public GOT_DataTypeString getRefDataType() {
			if (StringUtils.isBlank(dataType_refid))
				return null;
			return ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_DataTypeString.class, dataType_refid);
		}
		/**
		 * The label falls back in three steps: the item's own non-blank label, then the referenced
		 * string type's label, then the node name.
		 */
		public String getLabel() {
			if (StringUtils.isNotBlank(label))
				return label;
			GOT_DataTypeString refDataType = getRefDataType();
			return refDataType != null ? refDataType.getLabel() : getName();
		}
	}

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeComponent;
	}
	public List<DataTypeArrayItem> getArrayItems() {
		return Collections.unmodifiableList(arrayItems);
	}
	public DataTypeArrayItem getArrayItem(String arrayItemId) {
		for (DataTypeArrayItem arrayItem : arrayItems)
			if (arrayItem.getId().equals(arrayItemId))
				return arrayItem;
		return null;
	}
	public DataTypeArrayItem getArrayItemByName(String arrayItemName) {
		for (DataTypeArrayItem arrayItem : arrayItems)
			if (arrayItem.getName().equals(arrayItemName))
				return arrayItem;
		return null;
	}
	/**
	 * Compares the given type's id with each item's raw reference id, so an item with no reference
	 * never matches; the argument must not be null.
	 */
	public DataTypeArrayItem getArrayItemByRefDataType(GOT_DataType dataType) {
		for (DataTypeArrayItem arrayItem : arrayItems)
			if (dataType.getId().equals(arrayItem.dataType_refid))
				return arrayItem;
		return null;
	}
}
