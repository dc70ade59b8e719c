/*
 * A serializable type with no fields, so it carries no control property values.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 画面控件属性设置参数（作为命令参数发送到客户端）
 */
public class FormItemPropertyArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
