/*
 * INFO-level ERPException with a fixed message, so ExceptionPolicy logs it at info and not at
 * error.
 */
package dravedor.erp.framework.exception;

/**
 * 事务回滚通知：ttsrollback回滚事务后抛出，终止当前调用
 */
public class TransactionRollbackNotifyException extends ERPException {

	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException() {
		super(ERPExceptionType.INFO, "事务已回滚");
	}
}
