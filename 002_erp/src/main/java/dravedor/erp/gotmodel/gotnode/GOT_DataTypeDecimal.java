/*
 * Decimal data type node that holds number-formatting settings: decimal places, rounding mode,
 * pattern, zero and thousands-separator flags, display decimals and display style, all returned as
 * stored.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 小数类型DataType
 */
public class GOT_DataTypeDecimal extends GOT_DataType {
	/*小数位数*/
	protected int numOfDecimals;
	/*舍入方式*/
	protected GOT_Property_RoundOff roundOff;
	protected String regular;
	/**
	 * Three-state flag: Empty marks it as unset, yet parseBoolean reports Empty as false, just
	 * like False.
	 */
	protected GOT_Property_Boolean showZero;
	protected GOT_Property_Boolean thousandSeperator;
	/*显示时的小数位数*/
	protected int displayDecimals = -1;
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeDecimal;
	}
	public int getNumOfDecimals() {
		return numOfDecimals;
	}
	public GOT_Property_RoundOff getRoundOff() {
		return roundOff;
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
	public int getDisplayDecimals() {
		return displayDecimals;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
}
