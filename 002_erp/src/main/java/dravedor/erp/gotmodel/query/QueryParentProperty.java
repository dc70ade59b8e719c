/*
 * Snapshot of a parent query table's id, name and alias, copied at construction; getDBAliasName
 * maps the alias through DatabaseHelper.getTableName.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

/**
 * 连表的父查询实体（实体ID、实体名、别名）
 */
public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String tableName;
	public String aliasName;

	public QueryParentProperty(QueryTable parent) {
		this.tableId = parent.tableId;
		this.tableName = parent.tableName;
		this.aliasName = parent.aliasName;
	}

	/**
	 * 父实体在HQL中的别名
	 */
	public String getDBAliasName() {
		return DatabaseHelper.getTableName(aliasName);
	}
}
