/*
 * Empty serializable button style sent to the client.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 按钮样式（作为命令参数发送到客户端）
 */
public class ButtonStyle implements Serializable {
	private static final long serialVersionUID = 1L;
}
