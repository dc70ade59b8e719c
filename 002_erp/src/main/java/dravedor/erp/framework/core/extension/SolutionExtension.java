/*
 * Base class with one overridable client hook whose default result is null, so an extension that
 * does not override it sends the client no command.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 应用扩展：扩展的ext层中&lt;应用名称&gt;.layers.ext.core.Extension类的基类，由{@link SolutionExtensionManager}创建
 */
public abstract class SolutionExtension {

	/**
	 * 客户端加载所扩展的应用后执行
	 * 
	 * @return 需客户端执行的命令，没有时为null
	 */
	public CommandResult onClientAfterLoading() {
		return null;
	}
}
