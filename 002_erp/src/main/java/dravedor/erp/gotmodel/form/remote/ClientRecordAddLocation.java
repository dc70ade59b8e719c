/*
 * Where the client adds a record, relative to the current one.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * 客户端添加记录的位置（相对于当前记录）
 */
public enum ClientRecordAddLocation {
	First,
	Previous,
	Next,
	Last
}
