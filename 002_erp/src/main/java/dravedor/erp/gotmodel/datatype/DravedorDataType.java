/*
 * Lists the GOT field base types. Each constant's value is the exact text of the type attribute in
 * GOT XML, and getValue returns it.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * GOT字段的基础数据类型，value为GOT XML中type属性的取值
 */
public enum DravedorDataType {
	TypeString("String"),
	TypeLong("Long"),
	TypeDecimal("Decimal"),
	TypeDate("Date"),
	TypeTime("Time"),
	TypeDateTime("DateTime"),
	TypeBoolean("Boolean"),
	TypeEnum("Enum"),
	TypeClob("Clob"),
	TypeBlob("Blob"),
	TypeComponent("Component");

	private final String value;

	private DravedorDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
