/*
 * Names the three session store choices: memory, Redis and JDBC.
 */
package dravedor.erp.framework.security.sessionstore;

/**
 * 用户会话的存储方式（Config.xml中session-configuration节的dravedor.framework.security.session.store）
 */
public enum UserSessionStoreType {
	Memory,
	Redis,
	JDBC
}
