/*
 * Master-detail data source link kinds; None marks a root source.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 主从数据源的关联方式（None表示根数据源）
 */
public enum GOT_Property_RelationType {
	None,
	Active,
	Passive,
	Delayed
}
