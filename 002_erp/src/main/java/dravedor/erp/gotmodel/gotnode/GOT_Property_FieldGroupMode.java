/*
 * Arrangement of a field group: horizontal or vertical.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 字段组的排列方式
 */
public enum GOT_Property_FieldGroupMode {
	Horizontal,
	Vertical
}
