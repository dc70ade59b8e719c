/*
 * Converts text to typed values and back for the basic data types. cast picks a conversion per
 * type and gives each type's empty value ("", 0, zero, the null date) for null or empty text where
 * a branch checks for it. The castX wrappers call it with exceptions on. castToString reverses the
 * date and time cases, and getComponentItemValue reads a component's array item by reflection.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * 基础数据类型与文本之间的转换（日期yyyy-MM-dd，时间HH:mm:ss，日期时间yyyy-MM-dd HH:mm:ss）
 */
public class DataTypeHelper {

	/**
	 * 文本转换为数据类型的值
	 * @param trim 转换前是否去掉首尾空格
	 * @param throwException 无法转换时是否抛出异常，否则返回该类型的空值
	 */
	public static Object cast(DravedorDataType dataType, String value, boolean trim, boolean throwException) {
		// Trimming runs before the empty checks, so with trim on, "  " counts as empty.
		if (value != null && trim)
			value = value.trim();
		try {
			switch (dataType) {
			case TypeString:
				return value == null ? "" : value;
			case TypeLong:
				return value == null || value.isEmpty() ? 0L : Long.valueOf(value);
			case TypeDecimal:
				return value == null || value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
			case TypeDate:
				// Only the first ten characters are kept, so a date-time text is cut to its
				// yyyy-MM-dd part.
				return value == null || value.isEmpty() ? SysDateHelper.dateNull() : SysDateHelper.valueOf(value.length() > 10 ? value.substring(0, 10) : value);
			case TypeTime:
				return SysTimeHelper.valueOf(value);
			case TypeDateTime:
				// A ten-character text is treated as a bare date and gets " 00:00:00" appended.
				return value != null && value.length() == 10 ? SysDateTimeHelper.valueOf(value + " 00:00:00") : SysDateTimeHelper.valueOf(value);
			case TypeBoolean:
				// Only "1" or a case-insensitive "true" gives true. Everything else, null
				// included, is false.
				return "1".equals(value) || Boolean.parseBoolean(value);
			case TypeEnum:
				return value == null || value.isEmpty() ? 0 : Integer.valueOf(value);
			default:
				return value;
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so unparsable numbers land
			// here as well.
			if (throwException)
				throw new ERPException(ERPExceptionType.WARN, String.format("值【%s】无法转换为%s类型", value, dataType.getValue()), e);
			// With exceptions off, the method recurses with null text to get the type's empty
			// value.
			return cast(dataType, null, false, true);
		}
	}

	public static String castString(String value) {
		// Strings are not trimmed, unlike the other wrappers.
		return (String) cast(DravedorDataType.TypeString, value, false, true);
	}

	public static Long castLong(String value) {
		return (Long) cast(DravedorDataType.TypeLong, value, true, true);
	}

	public static BigDecimal castDecimal(String value) {
		return (BigDecimal) cast(DravedorDataType.TypeDecimal, value, true, true);
	}

	public static Date castDate(String value) {
		return (Date) cast(DravedorDataType.TypeDate, value, true, true);
	}

	public static Time castTime(String value) {
		return (Time) cast(DravedorDataType.TypeTime, value, true, true);
	}

	public static Timestamp castDateTime(String value) {
		return (Timestamp) cast(DravedorDataType.TypeDateTime, value, true, true);
	}

	public static Boolean castBoolean(String value) {
		return (Boolean) cast(DravedorDataType.TypeBoolean, value, true, true);
	}

	public static Integer castEnum(String value) {
		return (Integer) cast(DravedorDataType.TypeEnum, value, true, true);
	}

	/**
	 * 日期、时间值转换为文本，空值为空串
	 */
	public static String castToString(DravedorDataType dataType, Object value) {
		if (value == null)
			return "";
		// Non-date values use toString, so a BigDecimal 1.50 gives "1.50".
		if (!(value instanceof java.util.Date))
			return value.toString();
		java.util.Date date = (java.util.Date) value;
		switch (dataType) {
		case TypeDate:
			// The null date becomes "" rather than a formatted date, which matches cast's empty
			// value for dates.
			return SysDateHelper.dateNull().equals(date) ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
		case TypeTime:
			return new SimpleDateFormat("HH:mm:ss").format(date);
		case TypeDateTime:
			// The null date-time is likewise written as "".
			return SysDateTimeHelper.dateTimeNull().equals(date) ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		default:
			return value.toString();
		}
	}

	/**
	 * 维度值中数组项的值（调用维度类的get&lt;数组项名&gt;方法）
	 */
	public static Object getComponentItemValue(DravedorComponent component, String arrayItemName) {
		try {
			// arrayItemName is appended as given, so item Dept calls getDept.
			Method getterMethod = component.getClass().getMethod("get" + arrayItemName);
			return getterMethod.invoke(component);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("维度【%s】数组项【%s】取值错误", component.getClass().getName(), arrayItemName), e);
		}
	}
}
