/*
 * A serializable type with no fields, so it carries no message text.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 渐隐提示信息（作为命令参数发送到客户端）
 */
public class FadeInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
