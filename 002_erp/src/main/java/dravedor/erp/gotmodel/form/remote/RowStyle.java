/*
 * A serializable type with no fields, so it carries no row style values.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 表格行样式（作为命令参数发送到客户端）
 */
public class RowStyle implements Serializable {
	private static final long serialVersionUID = 1L;
}
