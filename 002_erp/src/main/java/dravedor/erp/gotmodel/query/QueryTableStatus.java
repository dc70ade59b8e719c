/*
 * Three states a query table can hold: editable, locked or hidden.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询实体的状态：Open-可修改，Locked-锁定，Hidden-隐藏
 */
public enum QueryTableStatus {
	Open,
	Locked,
	Hidden
}
