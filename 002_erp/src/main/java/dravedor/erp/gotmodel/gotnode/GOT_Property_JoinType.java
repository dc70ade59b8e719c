/*
 * Data source join kinds: inner, outer, exists and not-exists joins.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 数据源联接方式
 */
public enum GOT_Property_JoinType {
	InnerJoin,
	OuterJoin,
	ExistJoin,
	NotExistJoin
}
