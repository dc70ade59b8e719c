/*
 * Event holding the name of a data area that has been disabled.
 */
package dravedor.erp.framework.event;

/**
 * 账套禁用事件
 */
public class DataAreaDisabledEvent extends ApplicationEvent {

	private final String dataArea;

	public DataAreaDisabledEvent(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
