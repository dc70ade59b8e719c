/*
 * Date-time data type node: it reports TypeDateTime and returns an optional regular-expression
 * string and display style, both as stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 日期时间类型DataType
 */
public class GOT_DataTypeDateTime extends GOT_DataType {
	protected String regular;
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDateTime;
	}
	public String getRegular() {
		return regular;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
}
