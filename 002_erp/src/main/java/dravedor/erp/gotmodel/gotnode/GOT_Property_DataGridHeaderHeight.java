/*
 * Data grid header row height: normal, double or triple.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表格标题行高度
 */
public enum GOT_Property_DataGridHeaderHeight {
	Normal,
	Double,
	Triple
}
