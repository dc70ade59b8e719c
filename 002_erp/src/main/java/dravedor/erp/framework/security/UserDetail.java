/*
 * Exposes a user's id, name, idle auto-logout minutes and group names.
 */
package dravedor.erp.framework.security;

import java.util.Collection;

/**
 * 用户详细信息
 */
public interface UserDetail {

	String getUserId();

	String getUserName();

	/**
	 * 空闲多少分钟后自动注销，小于等于0不注销
	 */
	long getAutoLogout();

	Collection<String> getUserGroups();
}
