/*
 * Event holding the name of a data area that has been enabled.
 */
package dravedor.erp.framework.event;

/**
 * 账套启用事件
 */
public class DataAreaActivatedEvent extends ApplicationEvent {

	private final String dataArea;

	public DataAreaActivatedEvent(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
