/*
 * One service call record: the session fields come from SessionLogEntry, and this class adds
 * request id, start time, duration, class name and method signature. Log.logServiceDispatcher
 * fills all of them before the insert.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 服务调用日志
 */
public class Log_ServiceDispatcher extends SessionLogEntry {

	/** 请求ID */
	private String requestId;

	/** 调用开始时间 */
	private Date startTime;

	/** 耗时（毫秒） */
	private long duration;

	/** 调用的类 */
	private String className;

	/** 调用的方法签名 */
	private String methodSign;

	/** 备注 */
	private String remark;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Log.logServiceDispatcher sets this from the instance's runtime class, otherwise from the
	 * method's declaring class, and leaves it null when both are null.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodSign() {
		return methodSign;
	}

	/**
	 * Produced by ReflectionUtils.getMethodSign, for example save(java.lang.String,int), or null
	 * when no method was known.
	 */
	public void setMethodSign(String methodSign) {
		this.methodSign = methodSign;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
