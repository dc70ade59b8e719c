/*
 * Turns a type name into a Class. Trailing [] is handled by recursion, the eight primitive names
 * are matched directly, and any other name is loaded through the current thread's context class
 * loader.
 */
package dravedor.erp.framework.core;

import java.lang.reflect.Array;

/**
 * 命令参数类型的解析
 */
public final class CommandHelper {

	private CommandHelper() {
	}

	/**
	 * 按类型名称获取类：基本类型（int、long、boolean、double等）、数组（如java.lang.String[]）
	 * 以及由当前线程类加载器加载的类
	 */
	public static Class<?> getClass(String typeName) throws ClassNotFoundException {
		String name = typeName.trim();
		if (name.endsWith("[]")) {
			// Each [] is stripped one at a time. For example, int[][] → int[] → int, and then each
			// level wraps back up through the class of a zero-length array, giving int[][].class.
			return Array.newInstance(getClass(name.substring(0, name.length() - 2)), 0).getClass();
		}
		switch (name) {
		case "int":
			return int.class;
		case "long":
			return long.class;
		case "boolean":
			return boolean.class;
		case "double":
			return double.class;
		case "float":
			return float.class;
		case "short":
			return short.class;
		case "byte":
			return byte.class;
		case "char":
			return char.class;
		default:
			// The class is initialized when it is loaded; an unknown name throws
			// ClassNotFoundException.
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		}
	}
}
