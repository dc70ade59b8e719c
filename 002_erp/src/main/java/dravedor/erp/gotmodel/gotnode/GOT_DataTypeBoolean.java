/*
 * Boolean data type node: it reports TypeBoolean as its Dravedor type and returns its optional
 * display style string as stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 布尔类型DataType
 */
public class GOT_DataTypeBoolean extends GOT_DataType {
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeBoolean;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
}
