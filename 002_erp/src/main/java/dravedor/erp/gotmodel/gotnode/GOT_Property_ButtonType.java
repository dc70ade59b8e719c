/*
 * Button kinds: an ordinary button, a query submit or a query reset.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 按钮类型（普通按钮、查询提交、查询重置）
 */
public enum GOT_Property_ButtonType {
	Normal,
	QuerySubmit,
	QueryReset
}
