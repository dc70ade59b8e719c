/*
 * Carries a title and an info text for an information window, both held in public serializable
 * fields.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 显示信息窗口：标题及内容
 */
public class ShowInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String info;
}
