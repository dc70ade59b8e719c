/*
 * Integer data type node: it reports TypeLong and returns a pattern string plus three-state
 * zero-display and thousands-separator flags, as stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 整数类型DataType
 */
public class GOT_DataTypeLong extends GOT_DataType {
	protected String regular;
	/*是否显示0*/
	protected GOT_Property_Boolean showZero;
	/*1000分隔符*/
	protected GOT_Property_Boolean thousandSeperator;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeLong;
	}
	public String getRegular() {
		return regular;
	}
	public GOT_Property_Boolean getShowZero() {
		return showZero;
	}
	public GOT_Property_Boolean getThousandSeperator() {
		return thousandSeperator;
	}
}
