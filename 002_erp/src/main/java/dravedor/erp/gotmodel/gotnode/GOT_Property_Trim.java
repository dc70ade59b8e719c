/*
 * Whitespace trimming choices; Empty marks the setting as not set.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 去掉空格方式（Empty表示未设置，取继承的设置）
 */
public enum GOT_Property_Trim {
	Empty,
	None,
	Left,
	Right,
	LeftRight
}
