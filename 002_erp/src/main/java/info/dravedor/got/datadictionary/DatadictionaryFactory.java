/*
 * Returns a new FrameworkDatadictionary on each call; no instance is cached.
 */
package info.dravedor.got.datadictionary;

/**
 * 数据字典工厂
 */
public class DatadictionaryFactory {

	/**
	 * 框架当前GOT模型（GOTManager）的数据字典
	 */
	public static Datadictionary createFrameworkDatadictionary() {
		return new FrameworkDatadictionary();
	}
}
