package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 服务调用日志
 */
public class Log_ServiceDispatcher {

	/** 记录ID（自增） */
	private Long id;

	/** 服务器启动ID */
	private String serverStatId;

	/** 账套 */
	private String dataAreaId;

	/** 用户ID */
	private String userId;

	/** 用户名称 */
	private String userName;

	/** 客户端会话ID */
	private String clientSessionId;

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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getServerStatId() {
		return serverStatId;
	}

	public void setServerStatId(String serverStatId) {
		this.serverStatId = serverStatId;
	}

	public String getDataAreaId() {
		return dataAreaId;
	}

	public void setDataAreaId(String dataAreaId) {
		this.dataAreaId = dataAreaId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getClientSessionId() {
		return clientSessionId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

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

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodSign() {
		return methodSign;
	}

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
