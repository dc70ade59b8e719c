/*
 * Letter-case conversion choices; Empty marks the setting as not set.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 字母大小写转换（Empty表示未设置，取继承的设置）
 */
public enum GOT_Property_ChangeCase {
	Empty,
	None,
	UpperCase,
	LowerCase
}
