/*
 * Holds string constants for the service exception policy name and the error code for a missing
 * user session.
 */
package dravedor.erp.framework.exception;

/**
 * 异常处理常量：异常策略名称与错误码
 */
public final class ExceptionConstants {

	/** 服务调用（前台命令、Web接口）的异常策略 */
	public static final String SERVICE_EXCEPTION_POLICY = "ServiceExceptionPolicy";

	/** 错误码：用户会话不存在（未登录或已过期） */
	public static final String USER_SESSION_NOT_EXISTS_ERROR_CODE = "UserSessionNotExists";

	/**
	 * The private constructor keeps this constant holder from being instantiated.
	 */
	private ExceptionConstants() {
	}
}
