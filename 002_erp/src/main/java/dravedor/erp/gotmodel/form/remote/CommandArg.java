/*
 * Empty serializable argument object passed to form command methods.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端调用画面方法时提交的参数（按方法的CommandArgOption提交输入域及数据源组的内容）
 */
public class CommandArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
