package dravedor.gdt.code;

/**
 * 代码提示时被调用对象的类型
 */
public enum InvokeType {
	/** 层对象的实例（实例变量或实例获取方法的返回值） */
	Instance,
	/** 层工具类（工具方法的返回值） */
	Util,
	/** 其它 */
	Other
}
