/*
 * Static helpers over the JDT UI plugin's preference store. They read and write string, boolean
 * and int values, the real-time check flag (default on) and an XML merge-database configuration
 * element.
 */
package dravedor.gdt.util;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 首选项配置信息
 */
public class PreferenceStoreUtil {

	/**
	 * Captured once when the class is loaded, so the JDT UI plugin must already be active by then.
	 */
	private static IPreferenceStore preferenceStore = JavaPlugin.getDefault().getPreferenceStore();

	/**
	 * 获取实时验证的参数值
	 * 
	 * @return
	 */
	public static boolean isRealTimeCheck(){
		// The contains check is needed because IPreferenceStore.getBoolean returns false for a key
		// that was never set, whereas this flag defaults to true.
		if (preferenceStore.contains("dynamic")) {
			return getBooleanValue("dynamic");
		}else{
			return true;
		}
	}

	/**
	 * 设置实时验证的参数值
	 */
	public static void setRealTimeCheck(boolean check){
		setValue("dynamic", check);
	}

	/**
	 * 获取表合并的配置
	 * @return
	 */
	public static Element getMergeDatabaseConfig() {
		// A blank stored value and text that fails to parse both produce an empty MergeDatabase
		// element. A parsed document's root is returned whatever its element name.
		try {
			String mergeDatabaseConfig = getStringValue("MergeDatabase");
			if (StringUtils.isBlank(mergeDatabaseConfig)) {
				return DocumentHelper.createElement("MergeDatabase");
			} else {
				return DocumentHelper.parseText(mergeDatabaseConfig).getRootElement();
			}
		} catch (Exception e) {
			return DocumentHelper.createElement("MergeDatabase");
		}
	}
	
	/**
	 * 获取string类型的值
	 * 
	 * @param name
	 * @return
	 */
	public static String getStringValue(String name){
		return preferenceStore.getString(name);
	}

	/**
	 * 获取boolean类型的值
	 * 
	 * @param name
	 * @return
	 */
	public static boolean getBooleanValue(String name){
		return preferenceStore.getBoolean(name);
	}

	/**
	 * 获取int类型的值
	 * 
	 * @param name
	 * @return
	 */
	public static int getIntValue(String name){
		return preferenceStore.getInt(name);
	}

	/**
	 * 按照数据类型设定值
	 * 
	 * @param name
	 * @param value
	 */
	public static void setValue(String name, Object value) {
		// Null is rejected with a NullPointerException. Only String, Boolean and Integer values
		// are accepted; any other type, such as Long, throws a RuntimeException that names its
		// class.
		Objects.requireNonNull(value, "值不允许为空");
		if (value instanceof String) {
			preferenceStore.setValue(name, (String) value);
		} else if (value instanceof Boolean) {
			preferenceStore.setValue(name, (boolean) value);
		} else if (value instanceof Integer) {
			preferenceStore.setValue(name, (int) value);
		} else {
			throw new RuntimeException(new StringBuilder("不支持的数据类型：").append(value.getClass()).toString());
		}
	}
}
