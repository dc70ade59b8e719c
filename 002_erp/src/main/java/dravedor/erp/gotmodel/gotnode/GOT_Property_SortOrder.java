/*
 * Sort direction of an index entry: ascending or descending.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 索引项的排序
 */
public enum GOT_Property_SortOrder {
	Ascending,
	Descending
}
