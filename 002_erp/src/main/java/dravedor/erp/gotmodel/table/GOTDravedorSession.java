/*
 * Extends the data session with per-transaction update registration: records and record classes
 * marked for update are kept until the outermost transaction commits or rolls back. The last
 * Hibernate sessions it opened are remembered so that closeHibernateSessions can close them. Every
 * method synchronizes on the session, so registration, lookups and closing do not interleave
 * across threads.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DravedorSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * GOT表记录的会话：在事务范围内登记可更新（编辑模式）的记录及记录类型，最外层事务结束时清除登记
 */
public class GOTDravedorSession extends DravedorSession {

	/**
	 * An identity-based set matches records by reference, so two equal but distinct record objects
	 * are registered separately.
	 */
	private final Set<DravedorRecord> instancesForUpdate = Collections.newSetFromMap(new IdentityHashMap<DravedorRecord, Boolean>());

	/**
	 * Types are matched by assignability, so registering a superclass also covers its subclasses.
	 */
	private final Set<Class<?>> typesForUpdate = new HashSet<Class<?>>();

	private Session openedSession;

	private StatelessSession openedStatelessSession;

	/**
	 * 在当前事务中将记录登记为可更新
	 */
	public synchronized void registerInstanceForUpdate(DravedorRecord record) {
		instancesForUpdate.add(record);
	}

	/**
	 * 记录是否可更新：记录或其类型已登记
	 */
	public synchronized boolean shouldInstanceForUpdate(DravedorRecord record) {
		return instancesForUpdate.contains(record) || shouldTypeForUpdate(record.getClass());
	}

	/**
	 * 在当前事务中将记录类型登记为可更新：该类型的记录以更新模式获取
	 */
	public synchronized void registerTypeForUpdate(Class<?> recordClass) {
		typesForUpdate.add(recordClass);
	}

	/**
	 * 取消记录类型的登记，并取消该类型的全部记录的登记
	 */
	public synchronized void unregisterTypeForUpdate(Class<?> recordClass) {
		typesForUpdate.remove(recordClass);
		// Records of subclasses are dropped too, because isInstance accepts them.
		instancesForUpdate.removeIf(record -> recordClass.isInstance(record));
	}

	/**
	 * 记录类型（或其父类）是否已登记为可更新
	 */
	public synchronized boolean shouldTypeForUpdate(Class<?> recordClass) {
		for (Class<?> type : typesForUpdate) {
			if (type.isAssignableFrom(recordClass))
				return true;
		}
		return false;
	}

	@Override
	protected synchronized Transaction commitTransaction() {
		Transaction transaction = super.commitTransaction();
		// Clearing runs after the parent has finished, so existsTransaction can report whether an
		// outer transaction is still open; registrations are discarded only when none remains.
		clearForUpdateWithoutTransaction();
		return transaction;
	}

	@Override
	protected synchronized void rollbackTransaction() {
		super.rollbackTransaction();
		clearForUpdateWithoutTransaction();
	}

	@Override
	protected synchronized Session getHibernateSession() {
		// Only the latest session is kept; a later call replaces the reference.
		openedSession = super.getHibernateSession();
		return openedSession;
	}

	@Override
	protected synchronized StatelessSession getHibernateStatelessSession() {
		openedStatelessSession = super.getHibernateStatelessSession();
		return openedStatelessSession;
	}

	/**
	 * 关闭本会话已打开的Hibernate会话（由DravedorSessionFactory在关闭会话时调用）
	 */
	public synchronized void closeHibernateSessions() {
		// The stateless session is closed first, and each reference is set to null so that a
		// second call does nothing.
		if (openedStatelessSession != null) {
			openedStatelessSession.close();
			openedStatelessSession = null;
		}
		if (openedSession != null) {
			openedSession.close();
			openedSession = null;
		}
	}

	private void clearForUpdateWithoutTransaction() {
		if (!existsTransaction()) {
			instancesForUpdate.clear();
			typesForUpdate.clear();
		}
	}
}
