package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 平台日志记录：客户端及各类运行日志的公共内容
 */
public class LogEntry {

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

	/** 记录时间 */
	private Date logTime;

	/** 日志内容（客户端上报的JSON或消息） */
	private String content;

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

	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
