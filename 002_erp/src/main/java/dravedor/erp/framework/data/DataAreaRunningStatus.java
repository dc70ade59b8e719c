/*
 * Running status of a data area, with two values.
 */
package dravedor.erp.framework.data;

/**
 * 账套的运行状态：尚未初始化、已初始化（已注册会话工厂与DAO）
 */
public enum DataAreaRunningStatus {
	Uninitialized, Initialized
}
