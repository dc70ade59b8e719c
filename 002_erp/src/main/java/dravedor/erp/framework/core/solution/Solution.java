/*
 * Base class with a single client hook that returns null by default, meaning no command is sent to
 * the client after the solution loads.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 应用（方案）：应用的app层中&lt;应用名称&gt;.layers.app.core.Application类的基类，由{@link SolutionManager}创建
 */
public abstract class Solution {

	/**
	 * 客户端加载应用后执行
	 * 
	 * @return 需客户端执行的命令，没有时为null
	 */
	public CommandResult onClientAfterLoading() {
		return null;
	}
}
