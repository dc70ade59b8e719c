/*
 * What a lookup returns: the value, the label, or both.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 下拉返回方式
 */
public enum GOT_Property_ReturnLookup {
	Value,
	Label,
	ValueAndLabel
}
