/*
 * Event holding the name of a data area whose initialization has finished.
 */
package dravedor.erp.framework.event;

/**
 * 账套初始化完成事件
 */
public class DataAreaIntializedEvent extends ApplicationEvent {

	private final String dataArea;

	public DataAreaIntializedEvent(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
