package dravedor.erp.gotmodel.datatype;

/**
 * GOT字段的基础数据类型
 */
public enum DravedorDataType {
	TypeString,
	TypeLong,
	TypeDecimal,
	TypeDate,
	TypeTime,
	TypeDateTime,
	TypeBoolean,
	TypeEnum,
	TypeClob,
	TypeBlob,
	TypeComponent
}
