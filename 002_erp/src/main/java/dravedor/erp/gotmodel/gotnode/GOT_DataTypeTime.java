/*
 * Time data type node: it reports TypeTime and returns an optional regular-expression string and
 * display style, both as stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 时间类型DataType
 */
public class GOT_DataTypeTime extends GOT_DataType {
	protected String regular;
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeTime;
	}
	public String getRegular() {
		return regular;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
}
