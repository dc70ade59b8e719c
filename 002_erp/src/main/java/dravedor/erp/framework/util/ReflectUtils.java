package dravedor.erp.framework.util;

import dravedor.erp.framework.tools.StringHelper;

import java.lang.reflect.Method;

/**
 * 表记录的反射：字段的getter、setter。
 * 继承字段（a.b.Field）的Java属性名为命名空间的"."换为"_"后以"$"连接字段名（a_b$Field）
 */
public final class ReflectUtils {

	private ReflectUtils() {
	}

	/**
	 * 记录字段的getter，不存在时返回null
	 */
	public static Method getRecordGetterMethod(Object record, String fieldName) {
		String methodName = "get" + StringHelper.upperFirst(getJavaFieldName(fieldName));
		for (Method method : record.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == 0)
				return method;
		}
		return null;
	}

	/**
	 * 记录字段的setter，不存在时返回null
	 */
	public static Method getRecordSetterMethod(Object record, String fieldName) {
		String methodName = "set" + StringHelper.upperFirst(getJavaFieldName(fieldName));
		for (Method method : record.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == 1)
				return method;
		}
		return null;
	}

	private static String getJavaFieldName(String fieldName) {
		if (!fieldName.contains("."))
			return fieldName;
		String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
		String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
		return namespace.replace(".", "_") + "$" + simpleName;
	}
}
