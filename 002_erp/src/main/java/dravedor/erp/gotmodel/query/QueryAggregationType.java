/*
 * Aggregation kinds; Const, JoinField and Count skip the strict field check in init.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚合方式：Const-常量，JoinField-连接字段（原样输出），Count-记录数，Distinct-去重，其余为同名的聚合函数
 */
public enum QueryAggregationType {
	Const,
	JoinField,
	Count,
	Distinct,
	Sum,
	Avg,
	Max,
	Min
}
