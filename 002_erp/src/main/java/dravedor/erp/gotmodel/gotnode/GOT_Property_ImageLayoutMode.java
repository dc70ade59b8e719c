/*
 * Image layout modes: original, stretched, centered or zoomed.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 图片的显示方式
 */
public enum GOT_Property_ImageLayoutMode {
	Original,
	Stretch,
	Center,
	Zoom
}
