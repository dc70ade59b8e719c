/*
 * Runs code inside a DravedorSession. It joins the thread's session when one exists. Otherwise it
 * opens one and closes it afterwards, even if the code throws.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.function.Supplier;

/**
 * 在DravedorSession中执行：当前线程尚无会话时开启会话，执行完毕后关闭（未提交的事务回滚）；已有会话时加入该会话
 */
public final class DravedorSessionTemplate {

	private DravedorSessionTemplate() {
	}

	public static void run(Runnable runnable) {
		// Adapts the Runnable to supply with a null result, so both paths share the same session
		// handling.
		supply(() -> {
			runnable.run();
			return null;
		});
	}

	public static <T> T supply(Supplier<T> supplier) {
		DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		if (sessionFactory.getCurrentDravedorSession() != null) {
			// A joined session is not closed here. The caller that opened it still owns it.
			return supplier.get();
		}
		DravedorSession dravedorSession = sessionFactory.openDravedorSession();
		try {
			return supplier.get();
		} finally {
			dravedorSession.close();
		}
	}
}
