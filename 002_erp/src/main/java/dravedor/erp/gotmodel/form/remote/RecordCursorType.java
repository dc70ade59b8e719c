/*
 * The four ways to move the client's record cursor, ordered from first record to last.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * 客户端记录定位方式
 */
public enum RecordCursorType {
	First,
	Previous,
	Next,
	Last
}
