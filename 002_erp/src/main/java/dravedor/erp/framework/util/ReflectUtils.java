/*
 * Maps a table field name to a bean-style getter or setter name. It then returns the first public
 * method, own or inherited, on the record's class with that name and the right parameter count.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.tools.StringHelper;

import java.lang.reflect.Method;

/**
 * 反射辅助：按表字段名查找记录类的getter、setter方法
 */
public final class ReflectUtils {

	private ReflectUtils() {
	}

	/**
	 * 字段的getter方法，不存在时返回null
	 */
	public static Method getRecordGetterMethod(Object record, String fieldName) {
		// recId gives getRecId. An inherited field such as plg.ns.Field becomes plg_ns$Field, so
		// the getter is getPlg_ns$Field.
		String methodName = "get" + StringHelper.upperFirst(toJavaFieldName(fieldName));
		// Parameter types are not compared. The first method in getMethods order with the matching
		// name and count wins.
		for (Method method : record.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
				return method;
			}
		}
		return null;
	}

	/**
	 * 字段的setter方法，不存在时返回null
	 */
	public static Method getRecordSetterMethod(Object record, String fieldName) {
		String methodName = "set" + StringHelper.upperFirst(toJavaFieldName(fieldName));
		for (Method method : record.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
				return method;
			}
		}
		return null;
	}

	/**
	 * 继承字段（如plg.ns.Field）：命名空间中的"."替换为"_"，再以"$"连接字段名，得到Java属性名
	 */
	private static String toJavaFieldName(String fieldName) {
		if (!fieldName.contains(".")) {
			return fieldName;
		}
		// The last dot splits namespace from name, so a.b.c gives namespace a.b, which becomes
		// a_b, and name c.
		String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
		String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
		return new StringBuilder(namespace.replace(".", "_")).append("$").append(simpleName).toString();
	}
}
