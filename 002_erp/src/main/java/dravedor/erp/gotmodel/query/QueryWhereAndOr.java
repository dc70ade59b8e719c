/*
 * Logical connector placed between one query condition and the next.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询条件之间的关系运算
 */
public enum QueryWhereAndOr {
	And,
	Or
}
