/*
 * Keeps every session as a Java-serialized value in one Redis hash whose field is the session id
 * in UTF-8, so all servers using the same Redis see the same sessions. Reads deserialize copies,
 * so changes reach Redis only through updateUserSession, which performs the same hash set as add.
 * JedisPooled holds a connection pool used by every call.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

/**
 * 保存在Redis中的用户会话，多个服务器共享：会话序列化后保存在一个Hash中，字段为会话Id
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

	/**
	 * One key holds every session, so hvals on it returns all stored sessions at once.
	 */
	private static final byte[] SESSIONS_KEY = "dravedor:framework:usersessions".getBytes(StandardCharsets.UTF_8);

	private final JedisPooled jedis;

	public UserSessionStoreRedisImpl(String hostName, int port, String password) {
		DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder();
		// With a blank password no credentials are configured for the connection.
		if (StringUtils.isNotBlank(password)) {
			config.password(password);
		}
		this.jedis = new JedisPooled(new HostAndPort(hostName, port), config.build());
	}

	@Override
	public UserSession getUserSession(String userSessionId) {
		if (userSessionId == null) {
			return null;
		}
		// hget returns null for a missing field, which deserialize passes on as null.
		return deserialize(jedis.hget(SESSIONS_KEY, field(userSessionId)));
	}

	@Override
	public List<UserSession> getUserSessions() {
		List<UserSession> sessions = new ArrayList<>();
		for (byte[] value : jedis.hvals(SESSIONS_KEY)) {
			UserSession session = deserialize(value);
			if (session != null) {
				sessions.add(session);
			}
		}
		return sessions;
	}

	@Override
	public void addUserSession(UserSession userSession) {
		// hset overwrites an existing field, so adding an id that is already stored replaces it
		// instead of failing as the JDBC store does.
		jedis.hset(SESSIONS_KEY, field(userSession.getUserSessionId()), SerializationUtils.serialize(userSession));
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		addUserSession(userSession);
	}

	@Override
	public void removeUserSession(String userSessionId) {
		// hdel of a field that does not exist has no effect.
		jedis.hdel(SESSIONS_KEY, field(userSessionId));
	}

	private static byte[] field(String userSessionId) {
		return userSessionId.getBytes(StandardCharsets.UTF_8);
	}

	private static UserSession deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		try {
			return SerializationUtils.deserialize(value);
		} catch (SerializationException e) {
			throw new ERPException(ERPExceptionType.ERROR, "Redis中的用户会话无法读取", e);
		}
	}
}
