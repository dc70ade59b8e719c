/*
 * Identifies the form to open by a menu item id, which is its only serialized field.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 按菜单项打开画面
 */
public class OpenFormArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String menuItemId;
}
