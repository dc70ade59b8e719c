/*
 * Wraps a Hibernate Session and StatelessSession for the current data area, both opened lazily,
 * and tracks nested transactions as one Hibernate transaction plus a depth counter. The static
 * ttsbegin, ttscommit and ttsrollback find the current session through DravedorSessionFactory and
 * delegate to the synchronized instance methods. Only the outermost begin opens a transaction on
 * the stateless session, and only the matching outermost commit commits it. A rollback at any
 * depth rolls back and resets the depth to zero. getQuery and getSQLQuery build queries on that
 * same stateless session.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxyImpl;
import com.mysql.cj.jdbc.ConnectionImpl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;

import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

/**
 * 和数据库交互的会话，持有Hibernate的Session和StatelessSession，
 * 并维护可以嵌套的事务（ttsbegin/ttscommit/ttsrollback）
 */
public abstract class DravedorSession {

	private String id;
	
	private String userSessionId;
	
	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	/**
	 * Fixed key that getSession and getStatelessSession compare against; getQuery and getSQLQuery
	 * pass it themselves, so callers can query without knowing it.
	 */
	static final String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	
	private Session hibernateSession;
	
	private StatelessSession hibernateStatelessSession;
	/**
	 * 事务处理
	 * tts：当前事务，ttsLevel：事务的嵌套层次
	 */
	private Transaction tts = null;
	/**
	 * In a consistent state ttsLevel is 0 exactly when tts is null; every transaction method
	 * checks both before acting.
	 */
	private int ttsLevel = 0;
	
	protected DravedorSession(){ }
	
	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}
	
	/**
	 * HQL的查询
	 * @param hql
	 * @return
	 */
	public Query getQuery(String hql){
		// Built on the StatelessSession, so results pass through no Hibernate first-level cache.
		return getStatelessSession(hibernateSessionKey).createQuery(hql);
	}

	/**
	 * 获得SQL查询
	 * @param sql
	 * @return
	 */
	public SQLQuery getSQLQuery(String sql){
		return getStatelessSession(hibernateSessionKey).createSQLQuery(sql);
	}
	
	/**
	 * 获得Hibernate的Session，只有传入正确的key时才允许访问
	 * @param sessionKey
	 * @return
	 */
	protected Session getSession(String sessionKey){
		// Any other key, including null, throws, since equals is called on the constant.
		if (hibernateSessionKey.equals(sessionKey))
			return getHibernateSession();
		else
			throw new ERPException(ERPExceptionType.WARN, "\u4e8c\u6b21\u5f00\u53d1\u4ee3\u7801\u4e2d\u4e0d\u5141\u8bb8\u76f4\u63a5\u8bbf\u95eeHibernate\u7684Session\uff01");
			
	}
	

	/**
	 * 获得Hibernate的StatelessSession，只有传入正确的key时才允许访问
	 * @param sessionKey
	 * @return
	 */
	public StatelessSession getStatelessSession(String sessionKey){
		if (hibernateSessionKey.equals(sessionKey))
			return getHibernateStatelessSession();
		else
			throw new ERPException(ERPExceptionType.WARN, "\u4e8c\u6b21\u5f00\u53d1\u4ee3\u7801\u4e2d\u4e0d\u5141\u8bb8\u76f4\u63a5\u8bbf\u95eeHibernate\u7684StatelessSession\uff01");
		
	}

	/**
	 * 获得有状态的Hibernate Session，首次调用时从当前账套的SessionFactory打开
	 * @return
	 */
	protected synchronized Session getHibernateSession() {
		if (hibernateSession == null){
			// Opened at most once per instance; synchronization keeps two threads from each
			// opening a session.
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openSession();
		}
		
		return hibernateSession;
	}
	
	/**
	 * 获得无状态的Hibernate Session，首次调用时从当前账套的SessionFactory打开
	 */
	protected synchronized StatelessSession getHibernateStatelessSession() {
		if (hibernateStatelessSession == null){
			hibernateStatelessSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();
		}
		
		return hibernateStatelessSession;
	}	
	
	/**
	 * 获得事务的层次
	 * 0：没有事务
	 * 1：最外层的事务
	 * 2：第一次嵌套事务
	 */
	protected synchronized int getTTSLevel(){
		return ttsLevel;
	}
	
	/**
	 * 获得事务
	 * @return
	 */
	protected Transaction getTransaction(){
		return tts;
	}

	/**
	 * 开启事务；已存在事务时只增加事务的嵌套层次
	 */
	protected synchronized Transaction beginTransaction(){
		// Trace begin, begin, commit, commit: level 0→1 opens tts, 1→2 only counts, 2→1 only
		// counts, 1→0 really commits.
		if (ttsLevel == 0 && tts == null){
			try {
				tts = getHibernateStatelessSession().beginTransaction();
				ttsLevel++;
			} catch (Exception e) {
				throw new ERPException("\u5f00\u542f\u4e8b\u52a1\u5931\u8d25", e);
			}
		}else if (ttsLevel > 0 && tts != null){
			ttsLevel++;
		}else{
			// Mixed states such as level > 0 with tts null are refused rather than repaired.
			throw new ERPException(ERPExceptionType.ERROR, String.format("\u5f00\u542f\u65b0\u4e8b\u52a1\u6216\u52a0\u5165\u5df2\u6709\u4e8b\u52a1\u7684\u8c03\u7528(ttsbegin)\u8fdd\u53cd\u8bbe\u8ba1\u89c4\u8303\uff1attsLevel=%s, %s", ttsLevel, tts == null?"tts=null":"tts!=null"));
		}		
		return tts;
	}
	
	/**
	 * 获得当前事务所用的JDBC连接的ID，无法获得时返回null
	 * @return
	 */
	public synchronized String acquireConnectionId(){
		// Returns null when no transaction is open or the stateless session is not a
		// SessionImplementor.
		if (existsTransaction() && hibernateStatelessSession instanceof SessionImplementor){
			SessionImplementor sessionImplementor = (SessionImplementor)hibernateStatelessSession;
			Connection connection = sessionImplementor.getJDBCContext().connection();
			// Unwraps the Druid pooled wrapper, then its proxy, to reach the driver's own
			// connection.
			if (connection instanceof DruidPooledConnection){
				connection = ((DruidPooledConnection)connection).getConnection();
				if (connection instanceof ConnectionProxyImpl){
					connection = ((ConnectionProxyImpl)connection).getConnectionRaw();
				}
			}
			//只有MySQL的连接能取得连接ID
			if (connection instanceof ConnectionImpl){
				ConnectionImpl connectionImpl = (ConnectionImpl)connection;
				
				// MySQL driver connection id, returned as a decimal string.
				return Long.toString( connectionImpl.getId());
			}
		}
		
		return null;
	}
	
	/**
	 * 提交事务，只有最外层的提交才真正提交数据库事务
	 */
	protected synchronized Transaction commitTransaction() {
		// Stays null for an inner commit, so callers get a Transaction back only from the
		// outermost commit.
		Transaction t = null;
		if (ttsLevel == 1 && tts != null){
			t = tts;
			// If commit throws, the counter and tts are left unchanged because the reset comes
			// after it.
			tts.commit();
			ttsLevel--;
			tts = null;
			
		}else if (ttsLevel > 1 && tts != null){
			ttsLevel--;
		}else{
			throw new ERPException(ERPExceptionType.WARN, String.format("\u63d0\u4ea4\u4e8b\u52a1\u7684\u8c03\u7528(ttscommit)\u8fdd\u53cd\u8bbe\u8ba1\u89c4\u8303\uff1attsLevel=%s, %s", ttsLevel, tts == null?"tts=null":"tts!=null"));
		}
		
		return t;
	}

	/**
	 * 通过GongqiSessionFactory关闭本会话
	 */
	synchronized void close(){
		// Delegates to the factory; the Hibernate sessions are not closed here.
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}
	
	
	/**
	 * 回滚事务
	 */
	protected synchronized void rollbackTransaction() {
		// Rolls back from any depth, not just the outermost level.
		if (existsTransaction()){
			tts.rollback();
			// Resetting to 0 makes any later commit by an outer caller throw, since no transaction
			// is left.
			ttsLevel = 0;
			tts = null;
		}else{
			throw new ERPException(ERPExceptionType.WARN, String.format("\u56de\u6eda\u4e8b\u52a1\u7684\u8c03\u7528(ttsRollback)\u8fdd\u53cd\u8bbe\u8ba1\u89c4\u8303\uff1attsLevel=%s, %s", ttsLevel, tts == null?"tts=null":"tts!=null"));
		}			
		
	}
						
	/**
	 * 是否存在事务
	 * @return true: 存在事务，反之：不存在事务
	 */
	public synchronized boolean existsTransaction(){
		if (ttsLevel > 0 && tts != null)
			return true;
		else
			return false;
	}
	
	
	/**
	 * 开启事务
	 * 
	 */
	public static void ttsbegin(){
		// Fails when no session is bound as current in the factory.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		
		dravedorSession.beginTransaction();
	}
	
	/**
	 * 提交事务
	 * 
	 */
	public static void ttscommit(){
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (gs == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		
		gs.commitTransaction();
	}
	
	/**
	 * 回滚事务
	 * @throws TransactionRollbackNotifyException 
	 * 
	 */
	public static void ttsrollback() throws TransactionRollbackNotifyException{
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		
		if (gs == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		
		gs.rollbackTransaction();
		
		// Always thrown after a successful rollback, so code after ttsrollback never runs and
		// callers must catch or declare it.
		throw new TransactionRollbackNotifyException();
	}
}
