/*
 * A serializable type with no fields, so it carries no refresh data.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * HTML插件刷新参数（作为命令参数发送到客户端）
 */
public class HtmlRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
