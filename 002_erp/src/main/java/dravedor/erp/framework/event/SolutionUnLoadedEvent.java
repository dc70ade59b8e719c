/*
 * Event holding the name of a solution that has been unloaded. SolutionManager listens for it.
 */
package dravedor.erp.framework.event;

/**
 * 解决方案卸载完成事件
 */
public class SolutionUnLoadedEvent extends ApplicationEvent {

	private final String solutionName;

	public SolutionUnLoadedEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutinName() {
		return solutionName;
	}
}
