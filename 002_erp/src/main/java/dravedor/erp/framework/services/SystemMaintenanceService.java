/*
 * Holds a maintenance switch and its message in volatile fields, so a value set by one thread is
 * visible to request threads that call isMaintenance.
 */
package dravedor.erp.framework.services;

/**
 * 系统维护：维护期间只有admin组的用户可以调用服务
 */
public class SystemMaintenanceService {

	private volatile boolean maintenance;

	private volatile String maintenanceMessage;

	public boolean isMaintenance() {
		return maintenance;
	}

	public String getMaintenanceMessage() {
		return maintenanceMessage;
	}

	/** 开始维护 */
	public void startMaintenance(String message) {
		// The message is written before the flag, so a reader that sees the flag become true also
		// sees this message.
		this.maintenanceMessage = message;
		this.maintenance = true;
	}

	/** 结束维护 */
	public void stopMaintenance() {
		this.maintenance = false;
		this.maintenanceMessage = null;
	}
}
