/*
 * Container layout directions: vertical, horizontal or automatic.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 容器的布局方式
 */
public enum GOT_Property_Layout {
	Vertical,
	Horizontal,
	Auto
}
