/*
 * Form kinds: main, sub-form, lookup, dialog or workflow.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * Form类型
 */
public enum GOT_Property_FormType {
	Main,
	SubForm,
	Lookup,
	Dialog,
	WorkFlow
}
