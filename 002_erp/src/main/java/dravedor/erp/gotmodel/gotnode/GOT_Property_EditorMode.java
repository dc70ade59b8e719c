/*
 * Editor input modes: normal, password or multi-line text.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 编辑框模式
 */
public enum GOT_Property_EditorMode {
	Normal,
	Password,
	MultiLine
}
