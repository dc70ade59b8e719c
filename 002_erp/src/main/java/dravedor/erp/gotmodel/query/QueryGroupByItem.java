/*
 * Group-by query item with an output alias; copy returns a shallow clone.
 */
package dravedor.erp.gotmodel.query;

/**
 * 分组字段，aliasName为输出的别名
 */
public class QueryGroupByItem extends QueryAbstractItem {
	private static final long serialVersionUID = 1L;

	public String aliasName;

	public QueryGroupByItem copy() {
		return (QueryGroupByItem) copyItem();
	}
}
