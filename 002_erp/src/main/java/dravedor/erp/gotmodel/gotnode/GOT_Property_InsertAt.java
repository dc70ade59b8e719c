/*
 * Insert position for a new record: current, beginning or end.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 新记录插入的位置
 */
public enum GOT_Property_InsertAt {
	Current,
	Begin,
	End
}
