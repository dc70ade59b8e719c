/*
 * A serializable type with no fields, so it carries no download details.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 文件下载参数（作为命令参数发送到客户端）
 */
public class DownLoadArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
