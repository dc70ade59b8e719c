/*
 * Supplies the MySQL/MariaDB SQL fragments that the Database base class asks for. These are column
 * types per GOTDataType, an AUTO_INCREMENT key column, an InnoDB table suffix, statements to add,
 * alter and rename columns and to rename tables, and CHAR_LENGTH for string length.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/**
 * MySQL / MariaDB
 */
public class MySQLDatabase extends Database {

	public MySQLDatabase(Connection connection, List<String> ignoreRegexs) {
		super(connection, ignoreRegexs);
	}

	@Override
	protected String columnType(GOTDataType dataType, int length, int scale) {
		switch (dataType) {
		case String:
			return String.format("VARCHAR(%s)", length);
		case Long:
			return "BIGINT";
		case Decimal:
			return String.format("DECIMAL(%s,%s)", DECIMAL_PRECISION, scale);
		case Boolean:
			// TINYINT(1) is the usual MySQL storage for booleans.
			return "TINYINT(1)";
		case Enum:
			return "INT";
		case Date:
			return "DATE";
		case Time:
			return "TIME";
		case DateTime:
			return "DATETIME";
		case Blob:
			return "LONGBLOB";
		default:
			// Any data type not listed above falls back to LONGTEXT.
			return "LONGTEXT";
		}
	}

	@Override
	protected String identityColumn(String columnName) {
		return String.format("%s BIGINT NOT NULL AUTO_INCREMENT", columnName);
	}

	@Override
	protected String createTableSuffix() {
		return " ENGINE=InnoDB";
	}

	@Override
	protected String addColumnSql(String tableName, String columnDefinition, String afterColumn) {
		// A null afterColumn puts the new column first; otherwise it follows the named column,
		// e.g. ("t", "c INT", "a") gives "ALTER TABLE t ADD COLUMN c INT AFTER a".
		return String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnDefinition, afterColumn == null ? "FIRST" : "AFTER " + afterColumn);
	}

	@Override
	protected List<String> changeColumnSql(String tableName, String columnName, String columnType, boolean allowNull) {
		// MODIFY restates the whole column, so leaving out NOT NULL makes it nullable; one
		// statement covers both type and nullability.
		return Collections.singletonList(String.format("ALTER TABLE %s MODIFY COLUMN %s %s%s", tableName, columnName, columnType, allowNull ? "" : " NOT NULL"));
	}

	@Override
	protected String renameColumnSql(String tableName, String columnName, String newColumnName, String columnDefinition) {
		// CHANGE COLUMN takes the full new definition, which already holds the new name, so
		// newColumnName is not used.
		return String.format("ALTER TABLE %s CHANGE COLUMN %s %s", tableName, columnName, columnDefinition);
	}

	@Override
	protected String renameTableSql(String tableName, String newTableName) {
		return String.format("RENAME TABLE %s TO %s", tableName, newTableName);
	}

	@Override
	protected String lengthFunction() {
		return "CHAR_LENGTH";
	}
}
