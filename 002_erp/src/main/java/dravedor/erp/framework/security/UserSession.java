/*
 * Serializable state of one logged-in session: a fixed type, id and user id, plus a mutable name,
 * auto-logout minutes, group set, property map and last-call start and end times. The collections
 * are concurrent and the timestamps volatile, so several request threads can touch one session.
 * The JDBC and Redis stores serialize the whole object, so property values must be serializable
 * when those stores are used. current() asks the UserSessionManager registered for the current
 * data area for its current session.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 用户会话
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SessionType sessionType;

	private final String userSessionId;

	private final String userId;

	private String userName;

	/** 空闲多少分钟后自动注销，小于等于0不注销 */
	private long autoLogout;

	/**
	 * CopyOnWriteArraySet fits rare writes and frequent reads, and adding a duplicate group name
	 * has no effect.
	 */
	private final Set<String> userGroups = new CopyOnWriteArraySet<>();

	/**
	 * ConcurrentHashMap rejects null values, which is why setProperty removes the key when given
	 * null.
	 */
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	/** 最近一次调用的开始时间 */
	private volatile long lastCallPrefix;

	/** 最近一次调用的结束时间 */
	private volatile long lastCallSuffix;

	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		this.sessionType = sessionType;
		this.userSessionId = userSessionId;
		this.userId = userId;
		// Both times start at construction, with the start equal to the end.
		this.lastCallPrefix = System.currentTimeMillis();
		this.lastCallSuffix = this.lastCallPrefix;
	}

	/**
	 * 当前线程（请求）所属的用户会话，未登录时返回null
	 */
	public static UserSession current() {
		UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,
				DataAreaHelper.getCurrentDataArea());
		// Returns null when no manager is registered for the data area, as well as when the
		// manager has no current session.
		return sessionManager == null ? null : sessionManager.getCurrentSession();
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getAutoLogout() {
		return autoLogout;
	}

	public void setAutoLogout(long autoLogout) {
		this.autoLogout = autoLogout;
	}

	public Set<String> getUserGroups() {
		// Returns the live set, so changes made by the caller change the session itself.
		return userGroups;
	}

	public void addUserGroup(String userGroup) {
		userGroups.add(userGroup);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public long getLastCallPrefix() {
		return lastCallPrefix;
	}

	public void setLastCallPrefix(long lastCallPrefix) {
		this.lastCallPrefix = lastCallPrefix;
	}

	public long getLastCallSuffix() {
		return lastCallSuffix;
	}

	public void setLastCallSuffix(long lastCallSuffix) {
		this.lastCallSuffix = lastCallSuffix;
	}
}
