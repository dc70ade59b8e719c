/*
 * Keeps sessions as serialized blobs in one table reached through the default data area's
 * Hibernate session factory, so servers using that database share sessions. Every operation goes
 * through execute, which opens a stateless session, creates the table on first use, runs one JDBC
 * work unit, commits if auto-commit is off and closes the session. Sessions are copied in and out
 * by Java serialization, so a fetched UserSession is a snapshot and changes must be written back
 * with updateUserSession.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.StatelessSession;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * 保存在默认数据区数据库中的用户会话（表DRAVEDOR_USERSESSION，首次使用时创建），多个服务器共享
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

	private static final String TABLE = "DRAVEDOR_USERSESSION";

	/**
	 * volatile lets execute skip the synchronized createTable once any thread has finished it.
	 */
	private volatile boolean tableChecked = false;

	/**
	 * A unit of JDBC work that may throw SQLException, which execute turns into an ERPException.
	 */
	private interface JdbcWork<T> {
		T execute(Connection connection) throws SQLException;
	}

	@SuppressWarnings("deprecation")
	private <T> T execute(JdbcWork<T> work) {
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class,
				DataAreaHelper.getDefaultDataArea());
		// Fails with ERPException when no factory is registered for the default data area, for
		// example before that data area is initialized.
		if (sessionFactory == null) {
			throw new ERPException(ERPExceptionType.ERROR, "默认数据区尚未初始化，无法访问用户会话表");
		}
		StatelessSession session = sessionFactory.openStatelessSession();
		try {
			Connection connection = session.connection();
			// Cheap unsynchronized check first; createTable checks again under its lock.
			if (!tableChecked) {
				createTable(connection, sessionFactory);
			}
			T result = work.execute(connection);
			// With auto-commit on, each statement is already committed, so commit is called only
			// when it is off.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			return result;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, "访问用户会话表错误", e);
		} finally {
			// Closing in finally releases the stateless session even when the work throws.
			session.close();
		}
	}

	private synchronized void createTable(Connection connection, DravedorHibernateSessionFactory sessionFactory) throws SQLException {
		if (tableChecked) {
			return;
		}
		boolean exists = false;
		// Both the upper-case and the lower-case name are tried because databases differ in how
		// they report unquoted identifiers.
		for (String name : new String[] { TABLE, TABLE.toLowerCase() }) {
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, name, null)) {
				// Once either lookup finds a table, exists stays true.
				exists = exists || rs.next();
			}
		}
		if (!exists) {
			// The blob column type comes from the Hibernate dialect's name for Types.BLOB, so the
			// DDL suits the connected database.
			String blobType = ((SessionFactoryImplementor) sessionFactory.getSessionFactory()).getDialect().getTypeName(Types.BLOB);
			try (PreparedStatement statement = connection.prepareStatement(
					String.format("create table %s (SESSIONID varchar(200) not null primary key, SESSIONDATA %s)", TABLE, blobType))) {
				statement.executeUpdate();
			}
		}
		// Set only after the check or the create succeeds, so a failure leaves the next call to
		// check again.
		tableChecked = true;
	}

	@Override
	public UserSession getUserSession(String userSessionId) {
		// A null id returns null without opening a database session.
		if (userSessionId == null) {
			return null;
		}
		return execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(String.format("select SESSIONDATA from %s where SESSIONID = ?", TABLE))) {
				statement.setString(1, userSessionId);
				try (ResultSet rs = statement.executeQuery()) {
					// SESSIONID is the primary key, so there is at most one row; a missing row
					// gives null.
					return rs.next() ? (UserSession) SerializationUtils.deserialize(rs.getBytes(1)) : null;
				}
			}
		});
	}

	@Override
	public List<UserSession> getUserSessions() {
		return execute(connection -> {
			List<UserSession> sessions = new ArrayList<>();
			try (PreparedStatement statement = connection.prepareStatement(String.format("select SESSIONDATA from %s", TABLE));
					ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// A blob that cannot be deserialized stops the whole list with commons-lang's
					// SerializationException, which execute does not wrap.
					sessions.add(SerializationUtils.deserialize(rs.getBytes(1)));
				}
			}
			return sessions;
		});
	}

	@Override
	public void addUserSession(UserSession userSession) {
		execute(connection -> {
			// A plain insert: adding a session whose id already exists breaks the primary key and
			// surfaces as ERPException.
			try (PreparedStatement statement = connection.prepareStatement(String.format("insert into %s (SESSIONID, SESSIONDATA) values (?, ?)", TABLE))) {
				statement.setString(1, userSession.getUserSessionId());
				statement.setBytes(2, SerializationUtils.serialize(userSession));
				return statement.executeUpdate();
			}
		});
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(String.format("update %s set SESSIONDATA = ? where SESSIONID = ?", TABLE))) {
				statement.setBytes(1, SerializationUtils.serialize(userSession));
				statement.setString(2, userSession.getUserSessionId());
				// Updating an id with no row changes nothing and raises no error; the row count is
				// returned but ignored.
				return statement.executeUpdate();
			}
		});
	}

	@Override
	public void removeUserSession(String userSessionId) {
		execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(String.format("delete from %s where SESSIONID = ?", TABLE))) {
				statement.setString(1, userSessionId);
				// Deleting an id that is not stored changes nothing and raises no error.
				return statement.executeUpdate();
			}
		});
	}
}
