/*
 * Event holding the name of a data area that is being destroyed.
 */
package dravedor.erp.framework.event;

/**
 * 账套销毁事件
 */
public class DataAreaDestroyEvent extends ApplicationEvent {

	private final String dataArea;

	public DataAreaDestroyEvent(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
