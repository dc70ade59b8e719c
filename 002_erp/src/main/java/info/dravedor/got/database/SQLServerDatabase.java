/*
 * Supplies SQL Server fragments for Database. These are NVARCHAR string types, an IDENTITY(1,1)
 * key column, ALTER COLUMN changes that state nullability explicitly, sp_rename calls for renaming
 * columns and tables, and LEN for string length.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/**
 * SQL Server
 */
public class SQLServerDatabase extends Database {

	public SQLServerDatabase(Connection connection, List<String> ignoreRegexs) {
		super(connection, ignoreRegexs);
	}

	@Override
	protected String columnType(GOTDataType dataType, int length, int scale) {
		switch (dataType) {
		case String:
			return String.format("NVARCHAR(%s)", length);
		case Long:
			return "BIGINT";
		case Decimal:
			return String.format("DECIMAL(%s,%s)", DECIMAL_PRECISION, scale);
		case Boolean:
			return "BIT";
		case Enum:
			return "INT";
		case Date:
			return "DATE";
		case Time:
			return "TIME";
		case DateTime:
			return "DATETIME";
		case Blob:
			// VARBINARY(MAX) and NVARCHAR(MAX) below are the unbounded binary and text types.
			return "VARBINARY(MAX)";
		default:
			return "NVARCHAR(MAX)";
		}
	}

	@Override
	protected String identityColumn(String columnName) {
		return String.format("%s BIGINT IDENTITY(1,1) NOT NULL", columnName);
	}

	@Override
	protected List<String> changeColumnSql(String tableName, String columnName, String columnType, boolean allowNull) {
		// NULL is written out explicitly so a column can be made nullable again, e.g. allowNull
		// true gives "ALTER TABLE t ALTER COLUMN c INT NULL".
		return Collections.singletonList(String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", tableName, columnName, columnType, allowNull ? "NULL" : "NOT NULL"));
	}

	@Override
	protected String renameColumnSql(String tableName, String columnName, String newColumnName, String columnDefinition) {
		// sp_rename takes only names, so columnDefinition is unused, e.g. ("t", "a", "b") gives
		// EXEC sp_rename 't.a', 'b', 'COLUMN'.
		return String.format("EXEC sp_rename '%s.%s', '%s', 'COLUMN'", tableName, columnName, newColumnName);
	}

	@Override
	protected String renameTableSql(String tableName, String newTableName) {
		return String.format("EXEC sp_rename '%s', '%s'", tableName, newTableName);
	}

	@Override
	protected String lengthFunction() {
		return "LEN";
	}
}
