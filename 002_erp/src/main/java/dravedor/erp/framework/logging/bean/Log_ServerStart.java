/*
 * Holds one server-start record as plain getters and setters. Log.logServerStart fills every field
 * except id and passes the object to the insert statement whose namespace is this class's full
 * name. The class does not extend SessionLogEntry, so it has no data area, user or client session
 * fields and declares its own id.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 服务器启动日志
 */
public class Log_ServerStart {

	/** 记录ID（自增） */
	private Long id;

	/** 启动ID */
	private String startId;

	/** 框架版本 */
	private String version;

	/** 是否调试模式 */
	private boolean debug;

	/** 是否域运行模式 */
	private boolean domainMode;

	/** 开始启动时间 */
	private Date startTime;

	/** IP地址 */
	private String ipAddress;

	/** 主机名 */
	private String hostName;

	/** 操作系统 */
	private String operationSystem;

	/** 备注 */
	private String remark;

	public Long getId() {
		return id;
	}

	/**
	 * Log.logServerStart does not call this, so id is null when the entry reaches the insert
	 * statement.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getStartId() {
		return startId;
	}

	public void setStartId(String startId) {
		this.startId = startId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * debug and domainMode are primitive booleans, so a flag that was never set reads as false
	 * rather than null.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDomainMode() {
		return domainMode;
	}

	public void setDomainMode(boolean domainMode) {
		this.domainMode = domainMode;
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * The setter keeps the caller's Date reference, so changing that Date afterwards changes this
	 * record as well.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getOperationSystem() {
		return operationSystem;
	}

	public void setOperationSystem(String operationSystem) {
		this.operationSystem = operationSystem;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
