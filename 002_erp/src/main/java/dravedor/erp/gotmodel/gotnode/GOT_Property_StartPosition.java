/*
 * Record a data source starts on after opening: first or last.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 数据源打开后的起始记录
 */
public enum GOT_Property_StartPosition {
	First,
	Last
}
