/*
 * Process-wide cache held in a static ConcurrentHashMap and keyed by an owner class together with
 * a value class. It can be read and written from several threads. Passing null as the value
 * removes the entry.
 */
package dravedor.erp.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局缓存：按所属类型与缓存对象类型存取（不区分账套）
 */
public final class CacheHelper {

	private static final Map<String, Object> globalCache = new ConcurrentHashMap<>();

	private CacheHelper() {
	}

	/**
	 * 获取全局缓存，不存在时为null
	 */
	public static Object getGlobalCache(Class<?> ownerClass, Class<?> valueClass) {
		return globalCache.get(key(ownerClass, valueClass));
	}

	/**
	 * 设置全局缓存，值为null时移除
	 */
	public static void setGlobalCache(Class<?> ownerClass, Class<?> valueClass, Object value) {
		// ConcurrentHashMap rejects null values, so null is turned into a removal instead of a
		// put.
		if (value == null) {
			globalCache.remove(key(ownerClass, valueClass));
		} else {
			globalCache.put(key(ownerClass, valueClass), value);
		}
	}

	private static String key(Class<?> ownerClass, Class<?> valueClass) {
		// The key joins the two class names, for example a.B#java.lang.String. Same-named classes
		// from different class loaders therefore share an entry.
		return ownerClass.getName() + "#" + valueClass.getName();
	}
}
