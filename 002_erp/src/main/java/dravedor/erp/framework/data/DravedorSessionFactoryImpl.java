/*
 * Tracks DravedorSession objects by an id stored in the current thread. getCurrentDravedorSession
 * finds the thread's session through that id. openDravedorSession creates one and assigns an id if
 * the thread has none. closeDravedorSession unregisters a session, rolls back any open transaction
 * and closes its Hibernate sessions.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.gotmodel.table.GOTDravedorSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * DravedorSession的工厂：会话以线程变量DravedorSessionId为标识，线程没有该标识时开启会话为其生成
 */
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	/**
	 * Shared across threads. Each thread reaches only the entry under its own thread-local id.
	 */
	private final Map<String, DravedorSession> sessions = new ConcurrentHashMap<String, DravedorSession>();

	@Override
	public DravedorSession getCurrentDravedorSession() {
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		// A blank id means the thread has never opened a session, so null is returned without a
		// map lookup.
		return StringUtils.isBlank(dravedorSessionId) ? null : sessions.get(dravedorSessionId);
	}

	@Override
	public DravedorSession openDravedorSession() {
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		if (StringUtils.isBlank(dravedorSessionId)) {
			// A random UUID is generated only when the thread has no id yet. Otherwise the
			// existing id is reused, and a new session replaces any map entry under it.
			dravedorSessionId = UUID.randomUUID().toString();
			ThreadLocalManager.setDravedorSessionId(dravedorSessionId);
		}
		DravedorSession dravedorSession = new GOTDravedorSession();
		dravedorSession.setId(dravedorSessionId);
		// Copies the user session id from the thread at the time of opening.
		dravedorSession.setUserSessionId((String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
		sessions.put(dravedorSessionId, dravedorSession);
		return dravedorSession;
	}

	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		// Removes by key and value, so an entry that a later open put under the same id is not
		// dropped. The thread's id stays set, and a later open reuses it.
		sessions.remove(dravedorSession.getId(), dravedorSession);
		try {
			// The finally block closes the Hibernate sessions even if the rollback throws.
			if (dravedorSession.existsTransaction()) {
				dravedorSession.rollbackTransaction();
			}
		} finally {
			((GOTDravedorSession) dravedorSession).closeHibernateSessions();
		}
	}
}
