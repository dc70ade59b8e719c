package dravedor.erp.framework.logging.bean;

/**
 * 用户登录日志
 */
public class Log_UserLogin extends LogEntry {
}
