/*
 * Form data source kinds: normal, temporary, aggregate or pivot.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * Form数据源类型（普通、临时、聚合、透视）
 */
public enum GOT_Property_FormDataSourceType {
	Normal,
	Temporary,
	Aggregate,
	Pivot
}
