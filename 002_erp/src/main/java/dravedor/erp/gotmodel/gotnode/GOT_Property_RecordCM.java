/*
 * Levels of creation and modification information recorded for a record.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 记录的创建、修改信息级别
 */
public enum GOT_Property_RecordCM {
	None,
	DateTimeBy,
	Session,
	DateTimeBySession
}
