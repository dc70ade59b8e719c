/*
 * Serializable holder for a lookup return field, with no members beyond serialVersionUID.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

/**
 * 弹出窗体的返回字段（作为lookupReturn命令的参数）
 */
public class FormLookupReturnField implements Serializable {
	private static final long serialVersionUID = 1L;
}
