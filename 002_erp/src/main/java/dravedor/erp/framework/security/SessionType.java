package dravedor.erp.framework.security;

/**
 * 用户会话类型
 */
public enum SessionType {
	/** 前台用户登录的会话 */
	User,
	/** 后台服务线程的会话（会话Id以service_开头） */
	Service
}
