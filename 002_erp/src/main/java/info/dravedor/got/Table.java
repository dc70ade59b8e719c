/*
 * Holds a table's fields and indexes in insertion order, whether they come from the GOT dictionary
 * or from database metadata. Lookups by name go through sameName, which compares database forms,
 * so a GOT name and its database form find the same entry. The static converters map between
 * dotted GOT names and underscore-dollar database names, and TableField, TableIndex and Database
 * reuse them.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表结构：来自GOT数据字典或数据库。GOT名称如a.b.Name，对应的数据库名称为a_b$Name
 */
public class Table {

	private String tableId;

	private String tableName;

	private List<TableField> tableFields = new ArrayList<TableField>();

	private List<TableIndex> tableIndexs = new ArrayList<TableIndex>();

	public Table(String tableId, String tableName) {
		this.tableId = tableId;
		this.tableName = tableName;
	}

	public String getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getDBTableName() {
		return toDBName(tableName);
	}

	public String getGOTTableName() {
		return toGOTName(tableName);
	}

	public List<TableField> getTableFields() {
		// Read-only view that still reflects later addTableField calls.
		return Collections.unmodifiableList(tableFields);
	}

	public List<TableIndex> getTableIndexs() {
		return Collections.unmodifiableList(tableIndexs);
	}

	public void addTableField(TableField tableField) {
		tableFields.add(tableField);
	}

	public void addTableIndex(TableIndex tableIndex) {
		tableIndexs.add(tableIndex);
	}

	public TableField getTableFieldById(String fieldId) {
		for (TableField tableField : tableFields) {
			// A null id never matches, so the method returns null.
			if (fieldId != null && fieldId.equals(tableField.getFieldId()))
				return tableField;
		}
		return null;
	}

	public TableField getTableFieldByName(String fieldName) {
		// Matching is case-sensitive by default.
		return getTableFieldByName(fieldName, true);
	}

	/**
	 * 按名称查找字段，GOT名称与数据库名称均可
	 * @param fieldName
	 * @param identifierCS 是否区分大小写
	 */
	public TableField getTableFieldByName(String fieldName, boolean identifierCS) {
		for (TableField tableField : tableFields) {
			if (sameName(tableField.getFieldName(), fieldName, identifierCS))
				return tableField;
		}
		return null;
	}

	/**
	 * 获得字段的前一个字段，首字段返回null
	 */
	public TableField getFirstTableField(TableField tableField) {
		// Returns the field before the given one; the first field, and a field not in the list
		// (indexOf gives -1), both give null.
		int index = tableFields.indexOf(tableField);
		return index > 0 ? tableFields.get(index - 1) : null;
	}

	public TableIndex getTableIndexById(String indexId) {
		for (TableIndex tableIndex : tableIndexs) {
			if (indexId != null && indexId.equals(tableIndex.getIndexId()))
				return tableIndex;
		}
		return null;
	}

	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexs) {
			// Index names always match case-insensitively.
			if (sameName(tableIndex.getIndexName(), indexName, false))
				return tableIndex;
		}
		return null;
	}

	static boolean sameName(String name, String otherName, boolean identifierCS) {
		if (name == null || otherName == null)
			return false;
		// Both sides are converted first, so a.b.Name and a_b$Name count as the same name.
		if (identifierCS)
			return toDBName(name).equals(toDBName(otherName));
		return toDBName(name).equalsIgnoreCase(toDBName(otherName));
	}

	/**
	 * GOT名称转数据库名称：a.b.Name -> a_b$Name
	 */
	public static String toDBName(String name) {
		if (name == null || !name.contains("."))
			return name;
		// Only the last dot splits the name: a.b.Name gives the namespace a.b, which becomes a_b,
		// and then $Name is appended.
		String namespace = name.substring(0, name.lastIndexOf("."));
		String simpleName = name.substring(name.lastIndexOf(".") + 1);
		return namespace.replace(".", "_") + "$" + simpleName;
	}

	/**
	 * 数据库名称转GOT名称：a_b$Name -> a.b.Name
	 */
	public static String toGOTName(String name) {
		if (name == null || !name.contains("$"))
			return name;
		// The name splits at the last $, and every underscore in the namespace becomes a dot, so
		// a_b$Name gives a.b.Name.
		String namespace = name.substring(0, name.lastIndexOf("$"));
		String simpleName = name.substring(name.lastIndexOf("$") + 1);
		return namespace.replace("_", ".") + "." + simpleName;
	}
}
