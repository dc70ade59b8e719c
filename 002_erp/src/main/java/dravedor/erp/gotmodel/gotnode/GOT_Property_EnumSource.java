/*
 * Source of an enum editor's items: an enum or a data source.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 枚举编辑框的数据来源
 */
public enum GOT_Property_EnumSource {
	Enum,
	DataSource
}
