/*
 * Reads the current schema through JDBC metadata into Table, TableField and TableIndex objects,
 * and applies DDL built from dictionary tables, leaving dialect-specific SQL pieces to subclasses.
 * Every statement goes through execute, which logs it and wraps any SQLException in ERPException,
 * and scalar reads go through queryLong. Index names are translated between a logical form and a
 * physical form when a dialect needs schema-wide uniqueness. The transaction methods switch the
 * connection's auto-commit, so work between beginTransaction and commitTransaction or
 * rollbackTransaction is committed or undone together.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库：读取现有的表结构，执行GOT数据字典拟合数据库（got2ddl）所需的DDL。
 * 各数据库的差异（列类型、自增列、改列，及与这里的通用写法不同的新增列、改名、删除索引、长度函数）由子类给出。
 */
public abstract class Database {

	private static Logger log = Logger.getLogger(Database.class);

	/** 主键字段 */
	protected static final String RECID = "RecId";

	/** 小数列的总位数 */
	protected static final int DECIMAL_PRECISION = 28;

	/** 超过该长度的字符列视为大文本 */
	private static final int CLOB_LENGTH = 1073741823;

	protected final Connection connection;

	/**
	 * Whole-name regular expressions; tables that match are left out of readerTables.
	 */
	private final List<String> ignoreRegexs;

	protected Database(Connection connection, List<String> ignoreRegexs) {
		this.connection = connection;
		// A null list counts as having no exclusions.
		this.ignoreRegexs = ignoreRegexs == null ? new ArrayList<String>() : ignoreRegexs;
	}

	/**
	 * 标识符（表名、列名）是否区分大小写
	 */
	public boolean isIdentifierCS() {
		try {
			// Asks the driver on every call; true means mixed-case names are stored as written, so
			// name lookups compare exactly.
			return connection.getMetaData().supportsMixedCaseIdentifiers();
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	/** 列类型 */
	protected abstract String columnType(GOTDataType dataType, int length, int scale);

	/** 自增主键列 */
	protected abstract String identityColumn(String columnName);

	/** 新增列，after为前一列（null为首列） */
	protected String addColumnSql(String tableName, String columnDefinition, String afterColumn) {
		// The generic form ignores afterColumn and appends the column at the end; dialects that
		// support column placement override it.
		return String.format("ALTER TABLE %s ADD %s", tableName, columnDefinition);
	}

	/** 修改列的类型及是否允许为空 */
	protected abstract List<String> changeColumnSql(String tableName, String columnName, String columnType, boolean allowNull);

	/** 列改名 */
	protected String renameColumnSql(String tableName, String columnName, String newColumnName, String columnDefinition) {
		// The generic form ignores columnDefinition, which stays available to dialects whose
		// rename must restate the column type.
		return String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, columnName, newColumnName);
	}

	/** 表改名 */
	protected String renameTableSql(String tableName, String newTableName) {
		return String.format("ALTER TABLE %s RENAME TO %s", tableName, newTableName);
	}

	/** 删除索引：索引名在模式内唯一时只需索引名 */
	protected String dropIndexSql(String tableName, String indexName) {
		// Expects a physical index name; schema-unique dialects drop by that name alone, while
		// others name the table too.
		return indexNameUniqueInSchema() ? String.format("DROP INDEX %s", indexName) : String.format("DROP INDEX %s ON %s", indexName, tableName);
	}

	/** 字符长度函数 */
	protected String lengthFunction() {
		return "LENGTH";
	}

	/** 建表语句的尾部 */
	protected String createTableSuffix() {
		return "";
	}

	/** 索引名是否须在整个模式内唯一（是则数据库中的索引名为“表名_索引名”） */
	protected boolean indexNameUniqueInSchema() {
		return false;
	}

	private String physicalIndexName(String tableName, String indexName) {
		// For example, table a_b$T with index Idx1 becomes a_b$T_Idx1 when index names must be
		// unique in the schema.
		return indexNameUniqueInSchema() ? String.format("%s_%s", tableName, indexName) : indexName;
	}

	private String logicalIndexName(String tableName, String physicalIndexName) {
		String prefix = tableName + "_";
		// The prefix is matched case-insensitively, so A_B$T_IDX1 on table a_b$T reads back as
		// IDX1, and names without the prefix are kept as they are.
		if (indexNameUniqueInSchema() && physicalIndexName.toLowerCase().startsWith(prefix.toLowerCase()))
			return physicalIndexName.substring(prefix.length());
		return physicalIndexName;
	}

	/**
	 * 读取全部表（忽略名称匹配ignoreRegexs的表）
	 */
	public Collection<Table> readerTables() {
		List<Table> tables = new ArrayList<Table>();
		// Each kept table is read by its own readerTable call, which lists the tables again to
		// resolve its name.
		for (String tableName : tableNames()) {
			boolean ignore = false;
			for (String regex : ignoreRegexs) {
				// String.matches needs the whole name to match, so a pattern such as tmp.*
				// excludes every name that starts with tmp.
				if (tableName.matches(regex)) {
					ignore = true;
					break;
				}
			}
			if (!ignore)
				tables.add(readerTable(tableName));
		}
		return tables;
	}

	/**
	 * 读取表结构，表不存在时返回null
	 */
	public Table readerTable(String tableName) {
		// The stored spelling is resolved first, so the metadata calls use the exact name.
		String physicalTableName = findTableName(tableName);
		if (physicalTableName == null)
			return null;
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			// The physical name serves as both the id and the name.
			Table table = new Table(physicalTableName, physicalTableName);
			try (ResultSet rs = metaData.getColumns(connection.getCatalog(), connection.getSchema(), physicalTableName, "%")) {
				while (rs.next()) {
					// JDBC name patterns treat _ as a wildcard, so a_b$T could also match other
					// tables; rows from those tables are skipped.
					if (!physicalTableName.equals(rs.getString("TABLE_NAME")))
						continue;
					String columnName = rs.getString("COLUMN_NAME");
					int size = rs.getInt("COLUMN_SIZE");
					GOTDataType dataType = toGOTDataType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), size);
					// Length is kept only for string columns and scale only for decimals; a
					// NULLABLE value of unknown counts as allowing null.
					table.addTableField(new TableField(table, columnName, columnName, dataType, dataType == GOTDataType.String ? size : 0,
							dataType == GOTDataType.Decimal ? rs.getInt("DECIMAL_DIGITS") : 0, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
				}
			}
			String primaryKeyName = null;
			try (ResultSet rs = metaData.getPrimaryKeys(connection.getCatalog(), connection.getSchema(), physicalTableName)) {
				while (rs.next()) {
					// The last matching row sets the primary key name, since every row of one key
					// carries the same name.
					if (physicalTableName.equals(rs.getString("TABLE_NAME")))
						primaryKeyName = rs.getString("PK_NAME");
				}
			}
			Map<String, TableIndex> indexs = new LinkedHashMap<String, TableIndex>();
			try (ResultSet rs = metaData.getIndexInfo(connection.getCatalog(), connection.getSchema(), physicalTableName, false, false)) {
				while (rs.next()) {
					String indexName = rs.getString("INDEX_NAME");
					// Unnamed rows and table statistics rows describe no index, and rows of other
					// tables matched by the pattern are dropped.
					if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || !physicalTableName.equals(rs.getString("TABLE_NAME")))
						continue;
					// 主键随建表创建，不作为索引
					if (indexName.equalsIgnoreCase(primaryKeyName))
						continue;
					// Metadata returns one row per index column; the map groups the rows by
					// physical name, keeps first-seen order, and takes uniqueness from the first
					// row.
					TableIndex tableIndex = indexs.get(indexName);
					if (tableIndex == null) {
						tableIndex = new TableIndex();
						tableIndex.setIndexId(indexName);
						// The name is stored in logical form so that it compares with dictionary
						// index names; primarykey stays false for every index read here.
						tableIndex.setIndexName(logicalIndexName(physicalTableName, indexName));
						tableIndex.setTableId(physicalTableName);
						tableIndex.setTableName(physicalTableName);
						tableIndex.setUnique(!rs.getBoolean("NON_UNIQUE"));
						indexs.put(indexName, tableIndex);
					}
					tableIndex.addIndexField(rs.getString("COLUMN_NAME"));
				}
			}
			indexs.values().forEach(table::addTableIndex);
			return table;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取数据库表【%s】结构失败", tableName), e);
		}
	}

	/**
	 * 表是否存在
	 */
	public boolean exitTable(String tableName) {
		// Uses the same exact-then-case-insensitive lookup as readerTable.
		return findTableName(tableName) != null;
	}

	/**
	 * 字段（维度字段为全部维度项列）是否存在
	 */
	public boolean exitColumn(TableField tableField) {
		Table table = readerTable(tableField.getTable().getDBTableName());
		if (table == null)
			return false;
		// A component field needs all of its item columns, so one missing column returns false,
		// while a component without items returns true.
		for (String columnName : columnNames(tableField)) {
			if (table.getTableFieldByName(columnName, isIdentifierCS()) == null)
				return false;
		}
		return true;
	}

	/**
	 * 索引是否存在
	 */
	public boolean exitIndex(TableIndex tableIndex) {
		Table table = readerTable(Table.toDBName(tableIndex.getTableName()));
		// The dictionary's database index name is compared, case-insensitively, with the logical
		// names read back.
		return table != null && table.getTableIndexByName(tableIndex.getDBIndexName()) != null;
	}

	/**
	 * 按GOT数据字典的表建表：RecId为自增主键，并创建表的索引
	 */
	public void createTable(Table table) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getDBTableName()).append(" (");
		boolean hasRecId = false;
		for (TableField tableField : table.getTableFields()) {
			// The RecId field is recognised by its name, ignoring case, and becomes the identity
			// column instead of a normal definition.
			if (RECID.equalsIgnoreCase(tableField.getDBFieldName())) {
				sql.append(identityColumn(tableField.getDBFieldName())).append(", ");
				hasRecId = true;
			} else {
				for (String columnDefinition : columnDefinitions(tableField)) {
					sql.append(columnDefinition).append(", ");
				}
			}
		}
		// Every column ends with a comma and a space; with RecId the primary key clause follows,
		// otherwise the last two characters are cut. For fields RecId and Name the text becomes
		// CREATE TABLE T (RecId ..., Name ..., PRIMARY KEY (RecId)).
		if (hasRecId) {
			sql.append("PRIMARY KEY (").append(RECID).append(")");
		} else {
			sql.setLength(sql.length() - 2);
		}
		sql.append(")").append(createTableSuffix());
		execute(sql.toString());
		// Indexes are created only after the table exists, one statement for each.
		for (TableIndex tableIndex : table.getTableIndexs()) {
			createIndex(tableIndex);
		}
	}

	public void dropTable(String tableName) {
		execute(String.format("DROP TABLE %s", tableName));
	}

	public void renameTable(String tableName, String newTableName) {
		execute(renameTableSql(tableName, newTableName));
	}

	/**
	 * 新增字段，位于afterField之后（null为首列）
	 */
	public void createColumn(TableField tableField, TableField afterField) {
		// When afterField is a component, the new columns go after its last item column.
		String afterColumn = afterField == null ? null : lastColumnName(afterField);
		for (String columnDefinition : columnDefinitions(tableField)) {
			execute(addColumnSql(tableField.getTable().getDBTableName(), columnDefinition, afterColumn));
			// Each next column follows the one just added, whose name is the text before the first
			// space of its definition; adding component Dim with items A and B after X places
			// Dim_A after X and Dim_B after Dim_A.
			afterColumn = columnDefinition.substring(0, columnDefinition.indexOf(' '));
		}
	}

	/**
	 * 新增维度项列，位于afterField之后（null为首列）
	 */
	public void createColumn(TableField.ArrayItem arrayItem, TableField afterField) {
		execute(addColumnSql(arrayItem.getTableField().getTable().getDBTableName(), columnDefinition(arrayItem),
				afterField == null ? null : lastColumnName(afterField)));
	}

	/**
	 * 新增维度项列，位于afterItem之后（null为首列）
	 */
	public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem afterItem) {
		execute(addColumnSql(arrayItem.getTableField().getTable().getDBTableName(), columnDefinition(arrayItem),
				afterItem == null ? null : afterItem.getDBFieldName()));
	}

	/**
	 * 按字段的定义修改列（维度字段修改全部维度项列）
	 */
	public void changeColumn(TableField tableField) {
		String tableName = tableField.getTable().getDBTableName();
		if (tableField.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : tableField.getArrayItems()) {
				// Item columns are always nullable strings of the item's length, whatever the
				// field's own settings.
				for (String sql : changeColumnSql(tableName, arrayItem.getDBFieldName(), columnType(GOTDataType.String, arrayItem.getMax_length(), 0), true)) {
					execute(sql);
				}
			}
		} else {
			for (String sql : changeColumnSql(tableName, tableField.getDBFieldName(),
					columnType(tableField.getDataType(), tableField.getMax_length(), tableField.getScale()), tableField.isAllowNull())) {
				execute(sql);
			}
		}
	}

	public void renameColumn(TableField tableField, String newColumnName) {
		// The definition is built under the new name, for dialects whose rename restates the
		// column.
		String columnDefinition = columnDefinition(newColumnName, tableField.getDataType(), tableField.getMax_length(), tableField.getScale(), tableField.isAllowNull());
		execute(renameColumnSql(tableField.getTable().getDBTableName(), tableField.getDBFieldName(), newColumnName, columnDefinition));
	}

	public void dropColumn(TableField tableField) {
		for (String columnName : columnNames(tableField)) {
			// A component field issues one DROP COLUMN statement per item column.
			execute(String.format("ALTER TABLE %s DROP COLUMN %s", tableField.getTable().getDBTableName(), columnName));
		}
	}

	/**
	 * 创建索引（主键索引以主键约束创建）
	 */
	public void createIndex(TableIndex tableIndex) {
		String tableName = Table.toDBName(tableIndex.getTableName());
		String columns = String.join(", ", tableIndex.getDBIndexFields());
		// A primary key index is added as a constraint, so its stored name is not used.
		if (tableIndex.isPrimarykey()) {
			execute(String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)", tableName, columns));
		} else {
			// For a unique index Idx1 on a_b$T, a schema-unique dialect runs CREATE UNIQUE INDEX
			// a_b$T_Idx1 ON a_b$T (...).
			execute(String.format("CREATE %sINDEX %s ON %s (%s)", tableIndex.isUnique() ? "UNIQUE " : "",
					physicalIndexName(tableName, tableIndex.getDBIndexName()), tableName, columns));
		}
	}

	public void dropIndex(TableIndex tableIndex) {
		String tableName = Table.toDBName(tableIndex.getTableName());
		if (tableIndex.isPrimarykey()) {
			execute(String.format("ALTER TABLE %s DROP PRIMARY KEY", tableName));
		} else {
			// Passes the logical name, and the overload below adds any table prefix.
			dropIndex(tableName, tableIndex.getDBIndexName());
		}
	}

	public void dropIndex(String tableName, String indexName) {
		// indexName must be logical and not already prefixed, or the prefix is applied twice.
		execute(dropIndexSql(tableName, physicalIndexName(tableName, indexName)));
	}

	/**
	 * 列中现有数据的最大字符长度
	 */
	public long maximumLength(String tableName, String columnName) {
		// An empty table or an all-null column gives SQL NULL, which queryLong reads as 0.
		return queryLong(String.format("SELECT MAX(%s(%s)) FROM %s", lengthFunction(), columnName, tableName));
	}

	/**
	 * 列中现有数据的最大小数位数（不计末尾的0）
	 */
	public long maximumScale(String tableName, String columnName) {
		long maximumScale = 0;
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(String.format("SELECT %s FROM %s WHERE %s IS NOT NULL", columnName, tableName, columnName))) {
			while (rs.next()) {
				BigDecimal value = rs.getBigDecimal(1);
				// Trailing zeros are ignored: 1.2300 counts as scale 2, and 100 strips to scale
				// -2, so the running maximum stays at 0.
				maximumScale = Math.max(maximumScale, value.stripTrailingZeros().scale());
			}
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取表【%s】列【%s】的数据失败", tableName, columnName), e);
		}
		return maximumScale;
	}

	public long getRowCount(String tableName) {
		return queryLong(String.format("SELECT COUNT(*) FROM %s", tableName));
	}

	/**
	 * 现有数据在这些列上是否唯一
	 */
	public boolean isUniqueColumn(String tableName, String[] columnNames) {
		String columns = String.join(", ", columnNames);
		// Counts the value groups that occur more than once, so zero such groups means no two rows
		// share the same values in these columns.
		return queryLong(String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s GROUP BY %s HAVING COUNT(*) > 1) t", columns, tableName, columns)) == 0;
	}

	public void beginTransaction() {
		try {
			// Turning off auto-commit starts the transaction, and both commit and rollback turn it
			// back on.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void commitTransaction() {
		try {
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void rollbackTransaction() {
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new ERPException(e);
		}
	}

	/**
	 * 执行DDL
	 */
	protected void execute(String sql) {
		// Logging before execution records the statement even when it then fails.
		log.info(sql);
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行数据库语句失败：%s", sql), e);
		}
	}

	private long queryLong(String sql) {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			// No row gives 0, and so does SQL NULL, because getLong reads it as 0.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行数据库语句失败：%s", sql), e);
		}
	}

	private List<String> tableNames() {
		List<String> tableNames = new ArrayList<String>();
		// Only base tables of the connection's catalog and schema are listed, so views are
		// excluded.
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tableNames.add(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取数据库表失败", e);
		}
		return tableNames;
	}

	/**
	 * 数据库中的表名，不存在时返回null
	 */
	private String findTableName(String tableName) {
		String found = null;
		for (String name : tableNames()) {
			// An exact match returns at once; otherwise the first case-insensitive match is kept,
			// but only when identifiers are not case-sensitive.
			if (name.equals(tableName))
				return name;
			if (found == null && !isIdentifierCS() && name.equalsIgnoreCase(tableName))
				found = name;
		}
		return found;
	}

	private GOTDataType toGOTDataType(int sqlType, String typeName, int size) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			// Character columns whose size is at or above CLOB_LENGTH are treated as large text.
			return size >= CLOB_LENGTH ? GOTDataType.Clob : GOTDataType.String;
		case Types.BIGINT:
			return GOTDataType.Long;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return GOTDataType.Decimal;
		case Types.BIT:
		case Types.BOOLEAN:
		// TINYINT maps to Boolean, while INTEGER and SMALLINT map to Enum.
		case Types.TINYINT:
			return GOTDataType.Boolean;
		case Types.INTEGER:
		case Types.SMALLINT:
			return GOTDataType.Enum;
		case Types.DATE:
			return GOTDataType.Date;
		case Types.TIME:
			return GOTDataType.Time;
		case Types.TIMESTAMP:
			return GOTDataType.DateTime;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return GOTDataType.Blob;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return GOTDataType.Clob;
		default:
			// Any other JDBC type stops the read with an error that names the type.
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据库列类型：%s", typeName));
		}
	}

	private String columnDefinition(String columnName, GOTDataType dataType, int length, int scale, boolean allowNull) {
		// Produces name and type, adding NOT NULL only when nulls are disallowed, for example Name
		// VARCHAR(20) NOT NULL.
		return String.format("%s %s%s", columnName, columnType(dataType, length, scale), allowNull ? "" : " NOT NULL");
	}

	private String columnDefinition(TableField.ArrayItem arrayItem) {
		return columnDefinition(arrayItem.getDBFieldName(), GOTDataType.String, arrayItem.getMax_length(), 0, true);
	}

	private List<String> columnDefinitions(TableField tableField) {
		List<String> columnDefinitions = new ArrayList<String>();
		// A component gives one nullable string definition per item, and any other type gives
		// exactly one definition.
		if (tableField.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : tableField.getArrayItems()) {
				columnDefinitions.add(columnDefinition(arrayItem));
			}
		} else {
			columnDefinitions.add(columnDefinition(tableField.getDBFieldName(), tableField.getDataType(), tableField.getMax_length(), tableField.getScale(),
					tableField.isAllowNull()));
		}
		return columnDefinitions;
	}

	private List<String> columnNames(TableField tableField) {
		List<String> columnNames = new ArrayList<String>();
		if (tableField.getDataType() == GOTDataType.Component) {
			tableField.getArrayItems().forEach(arrayItem -> columnNames.add(arrayItem.getDBFieldName()));
		} else {
			columnNames.add(tableField.getDBFieldName());
		}
		return columnNames;
	}

	private String lastColumnName(TableField tableField) {
		List<String> columnNames = columnNames(tableField);
		// A component without items has no column, so the result is null and a new column placed
		// after it goes first.
		return columnNames.isEmpty() ? null : columnNames.get(columnNames.size() - 1);
	}
}
