/*
 * Carries the single URL to open, which is set at construction and kept in a public field.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 打开URL
 */
public class OpenURLArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String url;

	public OpenURLArg(String url) {
		this.url = url;
	}
}
