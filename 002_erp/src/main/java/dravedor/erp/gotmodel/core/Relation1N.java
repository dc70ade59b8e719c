/*
 * Immutable value holding the main and sub table and field names of one 1:N relation. All four are
 * set by the constructor and only read afterwards.
 */
package dravedor.erp.gotmodel.core;

/**
 * 表之间的1:N关系：从表字段继承的字符串DataType通过DataTypeRelation关联主表字段
 * （维度字段的数组项写作"字段名.数组项名"）
 */
public class Relation1N {

	private final String mainTable;
	private final String mainField;
	private final String subTable;
	private final String subField;

	/**
	 * No argument is checked, so null names are stored as given.
	 */
	public Relation1N(String mainTable, String mainField, String subTable, String subField) {
		this.mainTable = mainTable;
		this.mainField = mainField;
		this.subTable = subTable;
		this.subField = subField;
	}

	public String getMainTable() {
		return mainTable;
	}
	public String getMainField() {
		return mainField;
	}
	public String getSubTable() {
		return subTable;
	}
	public String getSubField() {
		return subField;
	}
}
