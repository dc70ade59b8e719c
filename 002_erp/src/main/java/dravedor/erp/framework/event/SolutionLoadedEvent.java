/*
 * Event holding the name of a solution that has finished loading.
 */
package dravedor.erp.framework.event;

/**
 * 解决方案加载完成事件
 */
public class SolutionLoadedEvent extends ApplicationEvent {

	private final String solutionName;

	public SolutionLoadedEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutinName() {
		return solutionName;
	}
}
