/*
 * Base class with one client hook that returns null by default, so a plugin that does not override
 * it sends the client no command.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 应用插件：插件的plg层中&lt;插件名称&gt;.layers.plg.core.ApplicationPlugin类的基类，由{@link SolutionPluginManager}创建
 */
public abstract class SolutionPlugin {

	/**
	 * 客户端加载插件所属应用后执行
	 * 
	 * @return 需客户端执行的命令，没有时为null
	 */
	public CommandResult onClientAfterLoading() {
		return null;
	}
}
