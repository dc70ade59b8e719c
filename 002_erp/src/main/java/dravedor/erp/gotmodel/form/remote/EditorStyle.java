/*
 * A serializable type with no fields, so it carries no editor style values.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 输入域样式（作为命令参数发送到客户端）
 */
public class EditorStyle implements Serializable {
	private static final long serialVersionUID = 1L;
}
