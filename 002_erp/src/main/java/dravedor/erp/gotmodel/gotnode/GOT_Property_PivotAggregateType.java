/*
 * Pivot aggregation functions; Empty marks that no function is set.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 透视数据源的聚合方式（Empty表示未设置）
 */
public enum GOT_Property_PivotAggregateType {
	Empty,
	Sum,
	Count,
	Avg,
	Max,
	Min
}
