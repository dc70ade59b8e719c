/*
 * Subclass of Hibernate's query plan cache with no overrides. Constructing a new one gives a data
 * area's session factory an empty plan cache.
 */
package dravedor.erp.framework.hibernate;

import org.hibernate.engine.SessionFactoryImplementor;

/**
 * 账套会话工厂的查询计划缓存：表映射变化后以新的实例替换，使原有的HQL查询计划失效
 */
public class QueryPlanCache extends org.hibernate.engine.query.QueryPlanCache {

	private static final long serialVersionUID = 1L;

	public QueryPlanCache(SessionFactoryImplementor factory) {
		super(factory);
	}
}
