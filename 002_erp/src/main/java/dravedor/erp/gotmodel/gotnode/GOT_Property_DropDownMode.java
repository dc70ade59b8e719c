/*
 * Drop-down style for editors: normal, grid or tree.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 编辑框下拉方式
 */
public enum GOT_Property_DropDownMode {
	Normal,
	Grid,
	Tree
}
