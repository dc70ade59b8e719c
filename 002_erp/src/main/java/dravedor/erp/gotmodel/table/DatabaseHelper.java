/*
 * Static mapping of GOT table and field names to database names, delegating to Table.toDBName.
 */
package dravedor.erp.gotmodel.table;

import info.dravedor.got.Table;

/**
 * GOT名称与数据库（及映射）名称的转换：a.b.Name -&gt; a_b$Name
 */
public final class DatabaseHelper {

	private DatabaseHelper() {
	}

	/**
	 * GOT表名（或表别名）的数据库表名
	 */
	public static String getTableName(String tableName) {
		// For example, a.b.Name becomes a_b$Name, and a name without a dot passes unchanged.
		return Table.toDBName(tableName);
	}

	/**
	 * GOT字段名的数据库字段名
	 */
	public static String getFieldName(String fieldName) {
		return Table.toDBName(fieldName);
	}
}
