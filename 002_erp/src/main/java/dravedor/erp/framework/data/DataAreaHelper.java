/*
 * Static shortcuts to DataAreaManager through ObjectContainer. getInstance resolves objects
 * registered under the current data area's name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 账套的便捷访问
 */
public final class DataAreaHelper {

	private DataAreaHelper() {
	}

	public static String getCurrentDataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
	}

	public static String getDefaultDataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
	}

	/**
	 * 获得当前账套下注册的对象
	 */
	public static <T> T getInstance(Class<T> type) {
		// Delegates to DataAreaObjectContainer, which uses the current data area name as the
		// registration name.
		return DataAreaObjectContainer.getCurrentDataAreaInstance(type);
	}
}
