/*
 * Describes an index, storing its names and field names as given; the getters convert them to
 * database or GOT form on demand. Database fills it from metadata and also creates or drops
 * indexes from it.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 表索引
 */
public class TableIndex {

	private String indexId;

	private String indexName;

	private String tableId;

	private String tableName;

	/**
	 * Set for primary key indexes, which Database creates and drops as a primary key constraint
	 * instead of a named index.
	 */
	private boolean primarykey;

	private boolean unique;

	/**
	 * Field order is kept and sets the column order of the created index.
	 */
	private List<String> indexFields = new ArrayList<String>();

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getDBIndexName() {
		return Table.toDBName(indexName);
	}

	public String getGOTIndexName() {
		return Table.toGOTName(indexName);
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isPrimarykey() {
		return primarykey;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void addIndexField(String fieldName) {
		indexFields.add(fieldName);
	}

	public List<String> getDBIndexFields() {
		// Each call builds a new list; for example, a.b.Code becomes a_b$Code, while the stored
		// names stay unchanged.
		return indexFields.stream().map(Table::toDBName).collect(Collectors.toList());
	}

	public List<String> getGOTIndexFields() {
		return indexFields.stream().map(Table::toGOTName).collect(Collectors.toList());
	}
}
