/*
 * Describes one column of a Table, or, for a Component field, a group of string columns with one
 * per array item. Array items are inner objects bound to their field, so each item derives its
 * column name from the field's database name. Length matters for strings and scale for decimals,
 * as Database fills them when reading metadata.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表字段：维度（Component）字段在数据库中按维度项展开为多个列（字段名_维度项名）
 */
public class TableField {

	/**
	 * The owning table, which Database uses to find the table name for column DDL.
	 */
	private Table table;

	private String fieldId;

	private String fieldName;

	private GOTDataType dataType;

	private int max_length;

	private int scale;

	private boolean allowNull;

	/**
	 * Kept in insertion order, which sets the column order of the item columns and drives
	 * getFirstArrayItem.
	 */
	private List<ArrayItem> arrayItems = new ArrayList<ArrayItem>();

	public TableField(Table table, String fieldId, String fieldName, GOTDataType dataType, int max_length, int scale, boolean allowNull) {
		this.table = table;
		this.fieldId = fieldId;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.max_length = max_length;
		this.scale = scale;
		this.allowNull = allowNull;
	}

	public Table getTable() {
		return table;
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDBFieldName() {
		return Table.toDBName(fieldName);
	}

	public String getGOTFieldName() {
		return Table.toGOTName(fieldName);
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public int getMax_length() {
		return max_length;
	}

	public int getScale() {
		return scale;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public List<ArrayItem> getArrayItems() {
		return Collections.unmodifiableList(arrayItems);
	}

	public ArrayItem addArrayItem(String itemName, int max_length) {
		ArrayItem arrayItem = new ArrayItem(itemName, max_length);
		arrayItems.add(arrayItem);
		return arrayItem;
	}

	public ArrayItem getArrayItemByName(String itemName, boolean identifierCS) {
		for (ArrayItem arrayItem : arrayItems) {
			// With identifierCS false, Region and REGION match; the first match wins.
			if (identifierCS ? arrayItem.getItemName().equals(itemName) : arrayItem.getItemName().equalsIgnoreCase(itemName))
				return arrayItem;
		}
		return null;
	}

	/**
	 * 获得维度项的前一个维度项，首个维度项返回null
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		// Returns the previous item; the first item and an unknown item both give null.
		int index = arrayItems.indexOf(arrayItem);
		return index > 0 ? arrayItems.get(index - 1) : null;
	}

	/**
	 * 维度项：仅支持String类型
	 */
	public class ArrayItem {

		private String itemName;

		private int max_length;

		ArrayItem(String itemName, int max_length) {
			this.itemName = itemName;
			this.max_length = max_length;
		}

		public TableField getTableField() {
			return TableField.this;
		}

		public String getItemName() {
			return itemName;
		}

		public String getDBFieldName() {
			// Field Dim with item Region gives the column Dim_Region; a dotted field name is
			// converted first, so a.Dim gives a$Dim_Region.
			return String.format("%s_%s", TableField.this.getDBFieldName(), itemName);
		}

		public GOTDataType getDataType() {
			return GOTDataType.String;
		}

		public int getMax_length() {
			return max_length;
		}
	}
}
