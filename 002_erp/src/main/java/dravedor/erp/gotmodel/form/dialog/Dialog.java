/*
 * Empty serializable dialog sent with showDialog.
 */
package dravedor.erp.gotmodel.form.dialog;

import java.io.Serializable;

/**
 * 对话框（作为showDialog命令的参数发送到客户端）
 */
public class Dialog implements Serializable {
	private static final long serialVersionUID = 1L;
}
