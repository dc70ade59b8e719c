/*
 * Plugin form item kinds: HTML, tree, radio, chart or custom.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 插件FormItem类型
 */
public enum GOT_Property_PluginType {
	Html,
	Tree,
	Radio,
	Chart,
	Custom
}
