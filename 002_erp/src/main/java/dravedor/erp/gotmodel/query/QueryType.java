/*
 * Result kinds of a query: undecided, table records, or selected properties.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询结果的类型：NONE-未确定，Records-输出表记录，Properties-输出字段（含分组、聚合）
 */
public enum QueryType {
	NONE,
	Records,
	Properties
}
