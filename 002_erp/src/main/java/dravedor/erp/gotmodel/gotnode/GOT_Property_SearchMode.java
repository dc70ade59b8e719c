/*
 * Lookup search matching: starts with, contains, or equals.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 下拉的查找方式
 */
public enum GOT_Property_SearchMode {
	StartWith,
	Contains,
	Equal
}
