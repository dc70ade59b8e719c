/*
 * Value kinds a field can have; a Component field expands into one string column per array item.
 */
package info.dravedor.got;

/**
 * GOT数据字典字段与数据库列共用的数据类型
 */
public enum GOTDataType {
	String, Long, Decimal, Boolean, Enum, Date, Time, DateTime, Blob, Clob, Component
}
