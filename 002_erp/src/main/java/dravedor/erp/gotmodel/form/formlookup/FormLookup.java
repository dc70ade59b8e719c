/*
 * Serializable generic holder for a form-level lookup, with no members beyond serialVersionUID.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

/**
 * 表单级弹出窗体（作为openLookup命令的参数，列见FormLookupColumn）
 */
public class FormLookup<T> implements Serializable {
	private static final long serialVersionUID = 1L;
}
