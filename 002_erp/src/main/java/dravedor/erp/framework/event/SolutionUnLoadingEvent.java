/*
 * Event holding the name of a solution whose unloading has started.
 */
package dravedor.erp.framework.event;

/**
 * 解决方案开始卸载事件
 */
public class SolutionUnLoadingEvent extends ApplicationEvent {

	private final String solutionName;

	public SolutionUnLoadingEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutinName() {
		return solutionName;
	}
}
