/*
 * Looks up objects that ObjectContainer holds under the current data area's name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 按账套注册的对象（ObjectContainer中以账套名称为名称注册）
 */
public final class DataAreaObjectContainer {

	private DataAreaObjectContainer() {
	}

	/**
	 * 获得当前账套下注册的对象，不存在时为null
	 */
	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		// The name comes from DataAreaHelper.getCurrentDataArea, so the result depends on which
		// data area the calling thread is using.
		return ObjectContainer.getInstance(type, DataAreaHelper.getCurrentDataArea());
	}
}
