/*
 * Aggregation query item: an aggregation type over a field, with an output alias, a constant
 * value, and up to two having conditions joined by havingAndOr.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚合项：聚合方式、字段、输出别名及having条件（如"&gt;100"，having2与having以havingAndOr连接）
 */
public class QueryAggregationItem extends QueryAbstractItem {
	private static final long serialVersionUID = 1L;

	public String aliasName;
	public QueryAggregationType aggregationType;
	//常量聚合的值
	public Object constValue;
	public String having;
	public String having2;
	public QueryWhereAndOr havingAndOr = QueryWhereAndOr.And;

	/**
	 * 常量、连接字段及记录数不要求字段属于本实体
	 */
	@Override
	public void init() {
		if (aggregationType == QueryAggregationType.Const || aggregationType == QueryAggregationType.JoinField
				|| aggregationType == QueryAggregationType.Count) {
			// The result is ignored: a field that does not resolve leaves fieldType and the
			// mapping as they were instead of throwing.
			resolve(fieldName);
			return;
		}
		super.init();
	}

	/**
	 * 连接字段原样输出（已带表别名）
	 */
	@Override
	public String getMappingFieldName() {
		if (aggregationType == QueryAggregationType.JoinField) {
			// Returned exactly as given, bypassing both the resolved mapping and the
			// DatabaseHelper fallback.
			return fieldName;
		}
		return super.getMappingFieldName();
	}

	public QueryAggregationItem copy() {
		return (QueryAggregationItem) copyItem();
	}
}
