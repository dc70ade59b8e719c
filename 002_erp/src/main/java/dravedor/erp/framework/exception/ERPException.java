/*
 * Unchecked exception carrying a severity level, which ExceptionPolicy uses to pick a log level.
 * It also carries an optional error code and an optional replacement message. The replacement,
 * once set, is what getMessage returns instead of the constructor message.
 */
package dravedor.erp.framework.exception;

/**
 * 平台异常：带有异常级别，可包装原始异常
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction. Constructors that take no type use ERROR.
	 */
	private final ERPExceptionType type;

	/** 错误码，供前台区分处理 */
	private String errorCode;

	/** 翻译后的异常消息，为空时取原始消息 */
	private String message;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(Throwable cause) {
		this(ERPExceptionType.ERROR, cause);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, Throwable cause) {
		// Takes the cause's message as its own and gives null for a null cause.
		super(cause == null ? null : cause.getMessage(), cause);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage() {
		// The base message is still available through the cause chain, but getMessage hides it
		// once setMessage has been given a non-null value.
		return message != null ? message : super.getMessage();
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
