package dravedor.erp.framework.core;

/**
 * 客户端命令的类型，普通的远程调用不设置类型
 */
public enum CommandType {
	/** 登录 */
	Login,
	/** 获取数据区列表，无需会话 */
	GetDataAreas,
	/** 客户端日志 */
	ClientLogging
}
