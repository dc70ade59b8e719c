/*
 * Three-state flag where only True parses as true; getText gives an empty string for Empty and
 * "true" or "false" otherwise.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 三态布尔属性（Empty表示未设置，取继承的设置）
 */
public enum GOT_Property_Boolean {
	Empty,
	True,
	False;

	public boolean parseBoolean() {
		return this == True;
	}

	/**
	 * XML中的属性值文本，Empty为空串
	 */
	public String getText() {
		return this == Empty ? "" : Boolean.toString(parseBoolean());
	}
}
