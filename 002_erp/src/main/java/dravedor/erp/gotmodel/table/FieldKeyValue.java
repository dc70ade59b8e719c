/*
 * Mutable triple of field name, value and data type, set by the constructor and read or reassigned
 * directly through public fields.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 查询条件：字段（key）等于值（value），type为字段的数据类型
 */
public class FieldKeyValue {

	public String key;

	public Object value;

	public DravedorDataType type;

	public FieldKeyValue(String key, Object value, DravedorDataType type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}
}
