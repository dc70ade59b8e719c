/*
 * Contract for one Hibernate session factory per data area. It opens sessions and can rebuild
 * itself or add and remove table mappings as the table model changes.
 */
package dravedor.erp.framework.data;

import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * 账套的Hibernate会话工厂：按账套配置与GOT表模型构建，每个账套一个（ObjectContainer中以账套名称注册）
 */
public interface DravedorHibernateSessionFactory {

	SessionFactory getSessionFactory();

	Session openSession();

	StatelessSession openStatelessSession();

	/**
	 * 按账套配置与当前GOT表模型重建会话工厂
	 */
	void resetSessionFactory();

	/**
	 * 加入表的映射（先按got2ddl策略拟合数据库）
	 */
	void addTableMapping(Collection<GOT_Table> tables);

	/**
	 * 移除表的映射
	 */
	void removeTableMapping(List<String> tableEntityNames);

	void close();
}
