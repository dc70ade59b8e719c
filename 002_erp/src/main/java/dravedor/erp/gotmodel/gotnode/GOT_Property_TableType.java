/*
 * Table kinds such as main, transaction, parameter and reference.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表类型
 */
public enum GOT_Property_TableType {
	Main,
	Transaction,
	Parameter,
	SingleParm,
	Group,
	Reference
}
