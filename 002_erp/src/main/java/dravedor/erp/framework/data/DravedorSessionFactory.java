package dravedor.erp.framework.data;

/**
 * DravedorSession的工厂：每个线程（以线程变量DravedorSessionId标识）至多一个当前会话
 */
public interface DravedorSessionFactory {

	/**
	 * 当前线程的会话，不存在时为null
	 */
	DravedorSession getCurrentDravedorSession();

	/**
	 * 为当前线程开启会话
	 */
	DravedorSession openDravedorSession();

	/**
	 * 关闭会话：回滚未提交的事务，关闭Hibernate会话
	 */
	void closeDravedorSession(DravedorSession dravedorSession);
}
