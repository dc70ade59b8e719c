/*
 * Event carrying a solution name, published after that solution's GOT entities are reinitialised.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 方案的GOT实体重新初始化后发布的事件
 */
public class InitializeSolutionEvent extends ApplicationEvent {

	private final String solutionName;

	public InitializeSolutionEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
