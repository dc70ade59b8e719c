/*
 * Image popup trigger: none, on click, or on hover.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 图片的弹出方式
 */
public enum GOT_Property_PopupMode {
	None,
	Click,
	Hover
}
