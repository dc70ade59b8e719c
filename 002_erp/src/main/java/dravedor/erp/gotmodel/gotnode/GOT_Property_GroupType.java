/*
 * Group display styles: normal, bordered, or with a title.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * Group的样式
 */
public enum GOT_Property_GroupType {
	Normal,
	Border,
	Title
}
