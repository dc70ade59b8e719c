/*
 * Edit permission choices; Empty marks the setting as not set here.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 允许编辑属性（Empty表示未设置，取继承的设置）
 */
public enum GOT_Property_AllowEdit {
	Empty,
	Always,
	Never
}
