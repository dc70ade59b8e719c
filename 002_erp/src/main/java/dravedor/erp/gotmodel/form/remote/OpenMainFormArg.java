/*
 * Identifies the main form to open by a menu item id, which is its only field.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 打开主表画面（菜单项）
 */
public class OpenMainFormArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String menuItemId;
}
