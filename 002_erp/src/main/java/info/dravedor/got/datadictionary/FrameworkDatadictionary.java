/*
 * Builds data-dictionary table structures from the GOT Table entities held by the GOTManager in
 * ObjectContainer. readerTable and readerTables look entities up and pass each one to toTable.
 * toTable adds the RecId/RecVersion columns when they are missing, converts every field through
 * toTableField, and copies indexes with their field names. toTableField maps each GOT data type to
 * a GOTDataType with size, decimals and nullability, and treats every remaining type as a
 * component with sized array items.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 框架GOT模型的数据字典：由GOTManager中的Table实体得出表结构。
 * 每个表都有自增主键RecId与版本RecVersion；日期、时间类字段按其NotNull决定是否允许为空，其他字段允许为空。
 */
class FrameworkDatadictionary implements Datadictionary {

	private static final String RECID = "RecId";

	private static final String RECVERSION = "RecVersion";

	@Override
	public Table readerTable(String tableName) {
		// The name lookup spans all entity types and keeps the first GOT_Table found. An unknown
		// name gives null instead of a table.
		GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		return tableEntity == null ? null : toTable(tableEntity);
	}

	@Override
	public Collection<Table> readerTables() {
		// A new mutable list is built on each call, converting every table again.
		List<Table> tables = new ArrayList<Table>();
		for (GOT_Table tableEntity : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			tables.add(toTable(tableEntity));
		}
		return tables;
	}

	/**
	 * GOT表实体转为数据字典的表结构
	 */
	static Table toTable(GOT_Table tableEntity) {
		Table table = new Table(tableEntity.getId(), tableEntity.getName());
		// RecId and RecVersion are added first, as non-null Long columns without an entity field
		// id, but only when the entity does not declare them. A declared one is converted in the
		// loop below instead, where the TypeLong branch also makes it non-null.
		if (tableEntity.getTableFieldByName(RECID) == null)
			table.addTableField(new TableField(table, null, RECID, GOTDataType.Long, 0, 0, false));
		if (tableEntity.getTableFieldByName(RECVERSION) == null)
			table.addTableField(new TableField(table, null, RECVERSION, GOTDataType.Long, 0, 0, false));
		for (GOT_Table.TableField fieldEntity : tableEntity.getTableFields()) {
			table.addTableField(toTableField(table, fieldEntity));
		}
		for (GOT_Table.TableIndex indexEntity : tableEntity.getTableIndexes()) {
			TableIndex tableIndex = new TableIndex();
			tableIndex.setIndexId(indexEntity.getId());
			tableIndex.setIndexName(indexEntity.getName());
			tableIndex.setTableId(tableEntity.getId());
			tableIndex.setTableName(tableEntity.getName());
			tableIndex.setUnique(indexEntity.isUnique());
			for (GOT_Table.TableIndex.TableIndexItem indexItem : indexEntity.getIndexItems()) {
				String fieldName = indexItem.getRefTableField().getName();
				// A plain index field keeps its field name. A component array item becomes
				// "field_item", for example Address with item City gives Address_City.
				tableIndex.addIndexField(indexItem.getArrayItem() == null || indexItem.getArrayItem().isEmpty() ? fieldName
						: String.format("%s_%s", fieldName, indexItem.getArrayItem()));
			}
			table.addTableIndex(tableIndex);
		}
		return table;
	}

	private static TableField toTableField(Table table, GOT_Table.TableField fieldEntity) {
		String fieldName = fieldEntity.getName();
		// The last constructor argument says whether the column allows null. It is true in every
		// branch except system Long fields and date or time fields marked NotNull.
		switch (fieldEntity.getDravedorDataType()) {
		case TypeString:
			int stringSize = ((GOT_Table.TableFieldString) fieldEntity).getStringSize();
			// A string size of -1 means unset and falls back to DEFAULT_STRING_SIZE, while a field
			// with size 40 keeps 40.
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.String, stringSize == -1 ? DEFAULT_STRING_SIZE : stringSize, 0, true);
		case TypeLong:
			// RecId and RecVersion declared explicitly on the entity still become non-null; all
			// other Long fields allow null.
			boolean system = RECID.equals(fieldName) || RECVERSION.equals(fieldName);
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Long, 0, 0, !system);
		case TypeDecimal:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Decimal, 0, ((GOT_Table.TableFieldDecimal) fieldEntity).getNumOfDecimals(), true);
		case TypeBoolean:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Boolean, 0, 0, true);
		case TypeEnum:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Enum, 0, 0, true);
		case TypeDate:
			// NotNull is inverted into the nullable flag, so NotNull true gives a column that
			// rejects null.
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Date, 0, 0, !((GOT_Table.TableFieldDate) fieldEntity).getNotNull());
		case TypeTime:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Time, 0, 0, !((GOT_Table.TableFieldTime) fieldEntity).getNotNull());
		case TypeDateTime:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.DateTime, 0, 0, !((GOT_Table.TableFieldDateTime) fieldEntity).getNotNull());
		case TypeBlob:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Blob, 0, 0, true);
		case TypeClob:
			return new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Clob, 0, 0, true);
		// Any data type not listed above is handled as a component: the entity is cast to
		// TableFieldComponent and one array item is added per DataType item.
		default:
			TableField tableField = new TableField(table, fieldEntity.getId(), fieldName, GOTDataType.Component, 0, 0, true);
			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_Table.TableFieldComponent) fieldEntity).getDataTypeArrayItems()) {
				GOT_DataTypeString refDataType = arrayItem.getRefDataType();
				// Each item is sized from its referenced string DataType. It falls back to
				// DEFAULT_STRING_SIZE when there is no reference or the size is -1.
				int itemSize = refDataType == null ? -1 : refDataType.getStringSize();
				tableField.addArrayItem(arrayItem.getName(), itemSize == -1 ? DEFAULT_STRING_SIZE : itemSize);
			}
			return tableField;
		}
	}
}
