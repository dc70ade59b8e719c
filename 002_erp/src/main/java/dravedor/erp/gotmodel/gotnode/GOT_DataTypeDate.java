/*
 * Date data type node: it reports TypeDate and returns an optional regular-expression string and
 * display style, both as stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 日期类型DataType
 */
public class GOT_DataTypeDate extends GOT_DataType {
	protected String regular;
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDate;
	}
	public String getRegular() {
		return regular;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
}
