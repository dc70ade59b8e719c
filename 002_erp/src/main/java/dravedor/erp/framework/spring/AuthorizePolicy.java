package dravedor.erp.framework.spring;

/**
 * WebSocket端点的访问策略
 */
public enum AuthorizePolicy {
	/** 允许匿名访问，以admin服务会话执行 */
	Anonymous,
	/** 需要已登录的用户会话 */
	Authenticated
}
