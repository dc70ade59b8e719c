/*
 * A database dialect that supplies column types, the identity key column and column changes, and
 * declares index names unique per schema, so that its physical index names carry a table prefix.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/**
 * 达梦DM（索引名在模式内唯一）
 */
public class DMDatabase extends Database {

	public DMDatabase(Connection connection, List<String> ignoreRegexs) {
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
			// Precision is fixed at 28 digits and only the scale comes from the field; for
			// example, scale 2 gives DECIMAL(28,2).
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
			return "TIMESTAMP";
		case Blob:
			return "BLOB";
		default:
			// Clob and every remaining type, including Component, fall through to CLOB.
			return "CLOB";
		}
	}

	@Override
	protected String identityColumn(String columnName) {
		// RecId is numbered by the database, starting at 1 and stepping by 1.
		return String.format("%s BIGINT IDENTITY(1,1) NOT NULL", columnName);
	}

	@Override
	protected List<String> changeColumnSql(String tableName, String columnName, String columnType, boolean allowNull) {
		// A single MODIFY statement changes both the type and the nullability.
		return Collections.singletonList(String.format("ALTER TABLE %s MODIFY %s %s %s", tableName, columnName, columnType, allowNull ? "NULL" : "NOT NULL"));
	}

	@Override
	protected boolean indexNameUniqueInSchema() {
		return true;
	}
}
