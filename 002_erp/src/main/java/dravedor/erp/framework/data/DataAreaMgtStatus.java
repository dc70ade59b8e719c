/*
 * Management status of a data area, with two values.
 */
package dravedor.erp.framework.data;

/**
 * 账套的管理状态：启用、禁用
 */
public enum DataAreaMgtStatus {
	Active, Disabled
}
