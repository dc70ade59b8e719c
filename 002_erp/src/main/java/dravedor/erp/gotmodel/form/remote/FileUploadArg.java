/*
 * Carries the details of a file upload dialog as public fields, set through one of two
 * constructors.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 文件上传：上传地址、窗口标题、提示信息及上传后回调的画面方法
 */
public class FileUploadArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String url;
	public String title;
	public String info;
	public String callBack;

	/**
	 * Only the URL is set; title, info and callBack stay null until assigned.
	 */
	public FileUploadArg(String url) {
		this.url = url;
	}

	/**
	 * callBack is not set here and must be assigned directly when it is needed.
	 */
	public FileUploadArg(String url, String title, String info) {
		this.url = url;
		this.title = title;
		this.info = info;
	}
}
