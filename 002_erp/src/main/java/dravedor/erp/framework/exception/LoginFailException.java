/*
 * ERPException subtype that marks login failures, always at ERROR level.
 */
package dravedor.erp.framework.exception;

/**
 * 登录失败异常：与其他异常区分，供前台提示
 */
public class LoginFailException extends ERPException {

	private static final long serialVersionUID = 1L;

	public LoginFailException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginFailException(Throwable cause) {
		super(cause);
	}
}
