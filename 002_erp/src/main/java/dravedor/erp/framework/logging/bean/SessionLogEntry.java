/*
 * Abstract base for session-bound log records, holding the id and the server start, data area,
 * user and client session fields. Subclasses add their own payload, and Log.insert passes the
 * whole object to the mapper.
 */
package dravedor.erp.framework.logging.bean;

/**
 * 平台日志记录的公共内容：记录ID，及所在的服务器启动、账套、用户和客户端会话
 */
public abstract class SessionLogEntry {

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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getServerStatId() {
		return serverStatId;
	}

	/**
	 * ClientLoggingService fills this from ServerStat.getStat().getServerStatId(), while
	 * Log.logServiceDispatcher takes it from its caller.
	 */
	public void setServerStatId(String serverStatId) {
		this.serverStatId = serverStatId;
	}

	public String getDataAreaId() {
		return dataAreaId;
	}

	/**
	 * ClientLoggingService sets this to DataAreaHelper.getCurrentDataArea() for every entry.
	 */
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

	/**
	 * In ClientLoggingService this is the user session id, and it stays null, like the user
	 * fields, when no user session is current.
	 */
	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}
}
