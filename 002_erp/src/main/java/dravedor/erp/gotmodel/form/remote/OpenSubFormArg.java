/*
 * Identifies the sub-form to open by its id, which is its only serialized field.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 打开子画面
 */
public class OpenSubFormArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String subFormId;
}
