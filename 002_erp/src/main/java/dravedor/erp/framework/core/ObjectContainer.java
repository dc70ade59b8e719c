/*
 * Static registry keyed first by type and then by name; the single-argument methods use the empty
 * name as the default, and lookups return null for anything not registered.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器：按接口类型（及名称）注册、获取平台对象
 */
public final class ObjectContainer {

	private static final String DEFAULT_NAME = "";

	private static final Map<Class<?>, Map<String, Object>> instances = new ConcurrentHashMap<>();

	private ObjectContainer() {
	}

	public static <T> void registerInstance(Class<T> type, T instance) {
		registerInstance(type, DEFAULT_NAME, instance);
	}

	public static <T> void registerInstance(Class<T> type, String name, T instance) {
		// ConcurrentHashMap rejects null, so registering a null instance or name throws
		// NullPointerException; registering again under the same name replaces the old instance.
		instances.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(name, instance);
	}

	public static <T> T getInstance(Class<T> type) {
		return getInstance(type, DEFAULT_NAME);
	}

	public static <T> T getInstance(Class<T> type, String name) {
		Map<String, Object> named = instances.get(type);
		return named == null ? null : type.cast(named.get(name));
	}

	public static void removeInstance(Class<?> type, String name) {
		Map<String, Object> named = instances.get(type);
		if (named != null) {
			named.remove(name);
		}
	}

	/**
	 * 按所在层构建层控制对象，见{@link LayeredObjectFactory}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newLayeredInstance(Class<T> type) {
		// Requires a LayeredObjectFactory registered under the default name; otherwise getInstance
		// returns null and this call throws NullPointerException.
		return (T) getInstance(LayeredObjectFactory.class).newLayeredObject(type);
	}
}
