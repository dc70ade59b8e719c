/*
 * Supplies PostgreSQL fragments for Database: NUMERIC, BOOLEAN, TIMESTAMP and BYTEA types, a
 * BIGSERIAL key column, and two-step column changes. It also reports that index names are unique
 * per schema.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

/**
 * PostgreSQL（索引名在模式内唯一）
 */
public class PostgreSQLDatabase extends Database {

	public PostgreSQLDatabase(Connection connection, List<String> ignoreRegexs) {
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
			return String.format("NUMERIC(%s,%s)", DECIMAL_PRECISION, scale);
		case Boolean:
			return "BOOLEAN";
		case Enum:
			return "INTEGER";
		case Date:
			return "DATE";
		case Time:
			return "TIME";
		case DateTime:
			return "TIMESTAMP";
		case Blob:
			return "BYTEA";
		default:
			return "TEXT";
		}
	}

	@Override
	protected String identityColumn(String columnName) {
		return String.format("%s BIGSERIAL NOT NULL", columnName);
	}

	@Override
	protected String addColumnSql(String tableName, String columnDefinition, String afterColumn) {
		// PostgreSQL cannot place a column at a chosen position, so afterColumn is ignored and the
		// column is appended.
		return String.format("ALTER TABLE %s ADD COLUMN %s", tableName, columnDefinition);
	}

	@Override
	protected List<String> changeColumnSql(String tableName, String columnName, String columnType, boolean allowNull) {
		// Type and nullability are changed by separate ALTER COLUMN statements, returned in order:
		// the type first, then DROP or SET NOT NULL.
		return Arrays.asList(String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", tableName, columnName, columnType),
				String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", tableName, columnName, allowNull ? "DROP" : "SET"));
	}

	@Override
	protected boolean indexNameUniqueInSchema() {
		// Returns true because, as the class comment states, PostgreSQL index names share one
		// namespace per schema.
		return true;
	}
}
