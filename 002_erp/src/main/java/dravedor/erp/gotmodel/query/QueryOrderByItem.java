/*
 * Order-by query item whose direction defaults to ASC; copy returns a shallow clone.
 */
package dravedor.erp.gotmodel.query;

/**
 * 排序字段（或HQL排序表达式），orderBy为ASC或DESC
 */
public class QueryOrderByItem extends QueryAbstractItem {
	private static final long serialVersionUID = 1L;

	//HQL排序表达式，不为空时代替字段
	public String expression;
	public String orderBy = "ASC";

	public QueryOrderByItem copy() {
		return (QueryOrderByItem) copyItem();
	}
}
