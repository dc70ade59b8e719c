/*
 * Looks up the field names of a data-type table through Dom4jHelp, always passing null as its
 * first argument, and can filter them by a case-insensitive name prefix. findDataTypeFields first
 * resolves the child table name from a top-level table and a field, then lists that table's
 * fields.
 */
package dravedor.gdt.util;

import java.util.ArrayList;
import java.util.List;

public class TableHelper {

	public static List<String> getDataTypeFields(String childtablename) {
		return Dom4jHelp.getDataTypeFields(null, childtablename);
	}

	public static List<String> getDataTypeFields(String childtablename,
												 String prefix) {
		List<String> list = new ArrayList<String>();
		List<String> fields = TableHelper.getDataTypeFields(childtablename);
		// A null or blank prefix returns the list from Dom4jHelp as it is, with no filtering.
		if (prefix == null || "".equals(prefix.trim())) {
			return fields;
		}
		for (String field : fields) {
			// The prefix is trimmed and matched without regard to case; for example, " Na" keeps
			// "name" and "NAME_CN".
			if (field.toLowerCase().startsWith(prefix.trim().toLowerCase())) {
				list.add(field);
			}
		}
		return list;
	}

	/**
	 * 获取字段对应数据类型表的字段
	 *
	 * @param tableName 顶级表
	 * @param fieldName 字段
	 * @return 数据类型表的字段列表
	 */
	public static List<String> findDataTypeFields(String tableName, String fieldName) {
		List<String> fields = new ArrayList<String>();
		// The field name is passed on as the prefix argument of getDataTypeTableName.
		String childtablename = getDataTypeTableName(tableName, fieldName);
		fields = TableHelper.getDataTypeFields(childtablename);
		return fields;
	}

	public static String getDataTypeTableName(String tableName, String prefix) {

		return Dom4jHelp.getDataTypeTableName(null, tableName, prefix);
	}
}
