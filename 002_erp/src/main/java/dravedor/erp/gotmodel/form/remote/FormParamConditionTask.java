/*
 * A serializable type with no fields, so it carries no condition or command data.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 按画面参数条件执行的命令（作为命令参数发送到客户端）
 */
public class FormParamConditionTask implements Serializable {
	private static final long serialVersionUID = 1L;
}
