/*
 * Marks the start and end of the current thread's work on one data area.
 */
package dravedor.erp.framework.data;

/**
 * 账套切换器：框架在当前线程开始、结束对某个账套的操作
 */
public interface DataAreaSwitcher {

	void startUsingDataArea(String dataArea);

	void endUsingDataArea(String dataArea);
}
