/*
 * Holds a built HQL query: its text, named parameters, aggregate flag, result type, output entity
 * aliases, and a map from each HQL alias to its entity name.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HQL查询：语句及其命名参数
 */
public class QueryHqlObject {

	public String hql;

	public Map<String, Object> params;

	//是否含分组、聚合
	public boolean isAggregate;

	//结果的类型
	public QueryType queryType = QueryType.NONE;

	//输出记录的实体别名（按select中的顺序）
	public List<String> outEntityAliasNames = new ArrayList<>();

	//查询中各实体的HQL别名 -> 实体名
	public Map<String, String> names = new LinkedHashMap<>();

	public void addOutEntityAliasName(String aliasName) {
		outEntityAliasNames.add(aliasName);
	}

	/**
	 * 取得查询树中各实体的HQL别名与实体名的对照
	 */
	public void calcNames(QueryTable queryTable) {
		// Walks the join tree depth-first, each parent before its joins, and names keeps that
		// order; a repeated alias overwrites the entity name but keeps its first position. Null
		// tables and null join lists are skipped.
		if (queryTable == null) {
			return;
		}
		names.put(DatabaseHelper.getTableName(queryTable.aliasName), queryTable.tableName);
		if (queryTable.queryJoins != null) {
			for (QueryTable join : queryTable.queryJoins) {
				calcNames(join);
			}
		}
	}
}
