/*
 * Empty serializable clipboard window sent with showClipboard.
 */
package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;

/**
 * 剪贴板窗口（作为showClipboard命令的参数发送到客户端）
 */
public class Clipboard implements Serializable {
	private static final long serialVersionUID = 1L;
}
