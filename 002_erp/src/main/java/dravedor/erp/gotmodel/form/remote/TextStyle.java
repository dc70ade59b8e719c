/*
 * A serializable type with no fields, so it carries no text style values.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 文本样式（作为命令参数发送到客户端）
 */
public class TextStyle implements Serializable {
	private static final long serialVersionUID = 1L;
}
