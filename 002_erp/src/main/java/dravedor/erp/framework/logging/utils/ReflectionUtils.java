/*
 * Builds a readable method signature for log records from the method name and the parameter type
 * names.
 */
package dravedor.erp.framework.logging.utils;

import java.lang.reflect.Method;

/**
 * 日志用反射工具
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * 方法签名：方法名(参数类型,...)，方法为null时返回null
	 */
	public static String getMethodSign(Method method) {
		if (method == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(method.getName()).append('(');
		Class<?>[] parameterTypes = method.getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			// getTypeName writes array types as java.lang.String[], so save(String,int) yields
			// save(java.lang.String,int) and a method with no parameters yields name().
			builder.append(parameterTypes[i].getTypeName());
		}
		return builder.append(')').toString();
	}
}
