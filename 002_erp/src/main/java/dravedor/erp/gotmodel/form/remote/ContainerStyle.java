/*
 * A serializable type with no fields, so an instance carries no style values.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 容器样式（作为命令参数发送到客户端）
 */
public class ContainerStyle implements Serializable {
	private static final long serialVersionUID = 1L;
}
