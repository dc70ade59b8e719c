/*
 * Three states of a query condition: open for editing, locked, or hidden.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询条件的状态：Open-可修改，Locked-锁定，Hidden-隐藏
 */
public enum QueryWhereStatus {
	Open,
	Locked,
	Hidden
}
