/*
 * Authority levels a button can require, declared from NoAccess to Delete.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 按钮所需的权限级别
 */
public enum GOT_Property_AuthorityLevel {
	NoAccess,
	View,
	Edit,
	Add,
	Delete
}
