/*
 * Provides the data-access operations for one data area on top of a Hibernate StatelessSession,
 * which each call fetches from the current DravedorSession under a fixed key. HQL reads are
 * checked twice. The text must start with an allowed keyword and contain no data-changing keyword,
 * and after parsing the result shape must fit the method: record-list methods accept only entity
 * columns, property methods only scalar columns. Returned records go through doOpenFieldFormat.
 * When update mode applies, they are also locked with UPGRADE and marked with enableForUpdate,
 * which requires an open transaction. Unpaged record and SQL list reads fetch maxPageSize + 1 rows
 * and throw if the extra row arrives. Batch insert, update and delete build JDBC statements from
 * table metadata, run them every batchSize rows, and require the summed update counts to equal the
 * record count.
 */
package dravedor.erp.gotmodel.table;

import edu.emory.mathcs.backport.java.util.Arrays;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.transform.Transformers;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

/**
 * 实现基于Hibernate的StatelessSession数据访问对象。
 * <p>
 * 本实现中使用的所有方法均为最基本的Hql执行方法，不做过多验证：<br/>
 * 方法执行之前先对Hql语句进行第一次合规性检查，若不合规则抛出异常。<br/>
 * 方法执行之后对查询结果进行第二次合规性检查，若不合规则抛出异常；<br/>
 */
public class DAOStatelessSessionImpl implements DAO {

	/**
	 * Reads two settings from the "dao-configuration" section of the named data area. A missing
	 * property falls back to the class default, while a present but non-numeric value makes
	 * parseLong or parseInt throw NumberFormatException, so construction fails. Example: no
	 * batch_size and a max_page_size of "500" give batchSize 20 and maxPageSize 500.
	 */
	public DAOStatelessSessionImpl(String dataArea) {
		//获取配置信息
		DataArea dataAreaEntity = ObjectContainer
				.getInstance(DataAreaManager.class).getDataArea(dataArea);
		String batchSizeString = dataAreaEntity.getConfiguration()
				.getSection("dao-configuration").getProperty("dravedor.framework.data.batch_size");
		if (batchSizeString != null) {
			batchSize = Long.parseLong(batchSizeString);
		} else {
			batchSize = DEFAULT_BATCH_SIZE;
		}
		
		String maxPageSizeString = dataAreaEntity.getConfiguration()
				.getSection("dao-configuration").getProperty("dravedor.framework.data.max_page_size");
		if (maxPageSizeString != null) {
			maxPageSize = Integer.parseInt(maxPageSizeString);
		} else {
			maxPageSize = DEFAULT_MAX_PAGE_SIZE;
		}
	}
	
	/**
	 * Upper limit on rows per fetch. Unpaged reads ask for one row more than this so that
	 * exceeding it can be detected, and paged record reads reject any larger page size.
	 */
	private int maxPageSize;
	/**
	 * Being a Long, it widens the int loop counter in the batch methods' modulo tests, so (i+1) %
	 * batchSize is computed in long arithmetic.
	 */
	private Long batchSize; //批量操作时每多少条提交一次
	/**
	 * Result of getReturnType. Records means every selected column is an entity, Properties means
	 * none is (this includes an empty select list), and RecordsAndProperties means both kinds
	 * occur.
	 */
	private enum ReturnType {
		Records, Properties, RecordsAndProperties
	};

	/**
	 * TRUE and FALSE are spelled to match Boolean.toString(flag).toUpperCase(), which the boolean
	 * overloads feed to valueOf; renaming them would make valueOf throw IllegalArgumentException.
	 * InheritFromContext asks the current session about the query's entity class instead.
	 */
	private enum UpdateMode {
		TRUE, FALSE, InheritFromContext
	};
	
	/**
	 * Used only when the data area sets no batch_size, so batches then run every 20 rows.
	 */
	private final static Long DEFAULT_BATCH_SIZE = 20L; //默认Hibernate批量操作时每多少条提交一次
	/**
	 * Used only when the data area sets no max_page_size.
	 */
	private final static int DEFAULT_MAX_PAGE_SIZE = 60000; //默认最大页的记录数
	private static Logger log = Logger.getLogger(DAOStatelessSessionImpl.class);
	/**
	 * Fixed key handed to the current DravedorSession to select the stateless session; every call
	 * in this class looks the session up with this same key.
	 */
	private final static String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	
	/**
	 * Reports the configured maxPageSize, the same limit enforced by validatePageSize and
	 * checkForReachingMaxPageSize.
	 */
	public int getMaxListSize(){
		return this.maxPageSize;
	}

	/** 返回记录列表或简单值类型列表。 */
	@Deprecated
	public List<?> getList(String hql) {
		// The null is cast to Object[] so the positional overload is chosen; positional binding
		// does nothing for a null array.
		return getList(hql, (Object[]) null);
	}

	/** 返回记录列表或简单值类型列表。 */
	@SuppressWarnings("rawtypes")
	@Deprecated
	public List getList(String hql, Object[] paramValues) {
		// A query is built here only to inspect its return types; the helper it delegates to
		// parses the same text again and runs it. Entity-only selects go to getRecordsList and
		// scalar-only selects go to getPropertiesList. Mixed selects are refused with a WARN
		// before anything runs.
		SysDebugHelper.getInstance().hql("getList", hql, paramValues);
		validateQueryHql(hql);
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);

		ReturnType returnType = getReturnType(query);
		if (returnType == ReturnType.Records) {
			return getRecordsList(hql, paramValues); // 执行实际操作
		} else if (returnType == ReturnType.Properties) {
			return getPropertiesList(hql, paramValues); // 执行实际操作
		} else { // 开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** 返回记录列表或简单值类型列表。 */
	@SuppressWarnings("rawtypes")
	@Deprecated
	public List getList(String hql, Map<String, Object> params) {
		// Same routing as the positional variant, but parameters are bound by name, and names
		// missing from the HQL are ignored.
		SysDebugHelper.getInstance().hql("getList", hql, params);
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		ReturnType returnType = getReturnType(query);
		if (returnType == ReturnType.Records) {
			return getRecordsList(hql, params);
		} else if (returnType == ReturnType.Properties) {
			return getPropertiesList(hql, params);
		} else { //开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");		}
	}

	/** 返回记录列表或简单值类型列表。 */
	@Deprecated
	public List<?> getList(String hql, int startIndex, int pageSize) {
		return getList(hql, (Object[]) null, startIndex, pageSize);
	}

	/** 返回记录列表或简单值类型列表。 */
	@SuppressWarnings("rawtypes")
	@Deprecated
	public List getList(String hql, Object[] paramValues, int startIndex,
			int pageSize) {
		// Only the record branch checks pageSize against maxPageSize; the scalar branch passes it
		// to setMaxResults without a limit check.
		SysDebugHelper.getInstance().hql("getList", hql, paramValues, startIndex, pageSize);
		validateQueryHql(hql);
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);

		ReturnType returnType = getReturnType(query);
		if (returnType == ReturnType.Records) {
			return getRecordsList(hql, paramValues, startIndex, pageSize); // 执行实际操作
		} else if (returnType == ReturnType.Properties) {
			return getPropertiesList(hql, paramValues, startIndex, pageSize); // 执行实际操作
		} else { // 开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** 返回记录列表或简单值类型列表。 */
	@SuppressWarnings("rawtypes")
	@Deprecated
	public List getList(String hql, Map<String, Object> params, int startIndex,
			int pageSize) {
		// Named-parameter form of the paged routing above, with the same asymmetry in page-size
		// checking between the two branches.
		SysDebugHelper.getInstance().hql("getList", hql, params, startIndex, pageSize);
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		ReturnType returnType = getReturnType(query);
		if (returnType == ReturnType.Records) {
			return getRecordsList(hql, params, startIndex, pageSize);
		} else if (returnType == ReturnType.Properties) {
			return getPropertiesList(hql, params, startIndex, pageSize);
		} else { // 开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql) {
		return getRecordList(cls, hql, (Object[]) null);
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues) {
		// Unpaged form: logs and validates here, and the private helper repeats both steps for the
		// same text.
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues);
		validateQueryHql(hql);
		
		// Fetches rows from index 0 with a limit of maxPageSize + 1, and skips validatePageSize
		// because that limit is one over the maximum by design. With the default 60000, up to
		// 60001 rows come back. If all 60001 arrive, checkForReachingMaxPageSize throws; 60000 or
		// fewer are returned to the caller.
		List<T> results = getRecordList_orig(cls, hql, paramValues, 0, maxPageSize + 1, false);
		checkForReachingMaxPageSize(results, hql);
		return results;		
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql,
			Map<String, Object> params) {
		SysDebugHelper.getInstance().hql("getRecordList", hql, params);
		validateQueryHql(hql);
		
		// Same maxPageSize + 1 probe as the positional form, with named parameters.
		List<T> results = getRecordList_orig(cls, hql, params, 0, maxPageSize + 1, false);
		checkForReachingMaxPageSize(results, hql);
		return results;		
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, int startIndex,
			int pageSize) {
		return getRecordList(cls, hql, (Object[]) null, startIndex, pageSize);
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize) {		
		// Paged form: passing true makes the helper reject a pageSize above maxPageSize, so no
		// result-size check is needed afterwards.
		return getRecordList_orig(cls, hql, paramValues, startIndex, pageSize, true);
	}

	/**
	 * The lock decision here comes from the current session's per-type setting, not from the
	 * caller. Steps: check page size and HQL, bind positional parameters, apply paging, require an
	 * entity-only select, resolve the class, lock if the type is updatable, run the query, then
	 * post-process each record.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> getRecordList_orig(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean validatePageSize ) {

		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues, startIndex, pageSize);		
		// Runs before the session is touched, so an oversized page fails without any database
		// access.
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		
		// Checked after binding but before execution, so a scalar or mixed select throws without
		// running.
		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		// When the caller passes the base DravedorRecord class, the concrete mapped class is found
		// from the first return type's entity name through the session factory's persister, so
		// shouldTypeForUpdate judges the real type. The Records check above guarantees that the
		// first return type is an entity.
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		// Locking needs both an open transaction and a parsable alias.
		// checkSessionForWriteOperation throws when no transaction exists, and getAlias throws for
		// HQL it cannot parse, so updatable types can only be read with simple single-alias
		// queries.
		boolean forUpdate = shouldTypeForUpdate(cls);		
		if(forUpdate){
			checkSessionForWriteOperation();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		List<T> list = query.list();

		// 依次调用查询行中各记录对象的doOpenFieldFormat()
		for (T record : list) {
			// Update mode is decided again from each record's own runtime class, which can differ
			// from cls when the select returns subclasses.
			record.doOpenFieldFormat();
			if (shouldTypeForUpdate(record.getClass())){
				record.enableForUpdate();
			}
		}
		return list;
	}
	
	/**
	 * Same pipeline as getRecordList_orig, except that the caller's forUpdate flag alone decides
	 * both locking and enableForUpdate, instead of the session's per-type setting.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> getRecordList_new(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate) {

		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues, startIndex, pageSize);		
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		
		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		// The caller's flag triggers the transaction check and the UPGRADE lock even for types the
		// session would not lock on its own.
		if(forUpdate){
			checkSessionForWriteOperation(); //避免未开启transaction
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE); //强制UPDATE模式
		}
		
		List<T> list = query.list();

		// 依次调用查询行中各记录对象的doOpenFieldFormat()
		for (T record : list) {
			record.doOpenFieldFormat();
			// With the flag set, every record is marked updatable regardless of its class.
			if (forUpdate){
				record.enableForUpdate();
			}
		}
		return list;
	}

	/** 返回对象（DravedorRecord子类）列表。 */
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql,
			Map<String, Object> params, int startIndex, int pageSize) {
		return getRecordList_orig(cls, hql, params, startIndex, pageSize, true);
	}

	/**
	 * Named-parameter twin of the positional getRecordList_orig. Map keys that the HQL does not
	 * declare are skipped during binding.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> getRecordList_orig(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean validatePageSize) {

		SysDebugHelper.getInstance().hql("getRecordList", hql, params, startIndex, pageSize);		
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		
		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		boolean forUpdate = shouldTypeForUpdate(cls);		
		if(forUpdate){
			checkSessionForWriteOperation();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		List<T> list = query.list();

		// 依次调用查询行中各记录对象的doOpenFieldFormat()
		for (T record : list) {
			record.doOpenFieldFormat();
			if (shouldTypeForUpdate(record.getClass())){
				record.enableForUpdate();
			}
		}
		return list;
	}
	
	/**
	 * Named-parameter twin of getRecordList_new, with locking and marking driven by the caller's
	 * flag.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> getRecordList_new(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate) {

		SysDebugHelper.getInstance().hql("getRecordList", hql, params, startIndex, pageSize);		
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		
		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		if(forUpdate){
			checkSessionForWriteOperation(); //避免未开启transaction
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE); //强制UPDATE模式
		}
		
		List<T> list = query.list();

		// 依次调用查询行中各记录对象的doOpenFieldFormat()
		for (T record : list) {
			record.doOpenFieldFormat();
			if (forUpdate){
				record.enableForUpdate();
			}
		}
		return list;
	}

	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getRecordsList(String hql) {
		return getRecordsList(hql, (Object[]) null);
	}

	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getRecordsList(String hql, Object[] paramValues) {
		// Unpaged: uses the maxPageSize + 1 probe and then the size check; the private overload
		// does the logging and HQL validation.
		List results = getRecordsList(hql, paramValues, 0, maxPageSize + 1, false);
		checkForReachingMaxPageSize(results, hql);
		return results;		
	}

	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getRecordsList(String hql, Map<String, Object> params) {
		// Logging and validation happen here and again inside the private overload.
		SysDebugHelper.getInstance().hql("getRecordsList", hql, params);
		validateQueryHql(hql);
		
		List results = getRecordsList(hql, params, 0, maxPageSize + 1, false);
		checkForReachingMaxPageSize(results, hql);
		return results;		
	}

	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * <p>
	 * 返回的是List型。
	 */
	public List<Object[]> getRecordsList(String hql, int startIndex, int pageSize) {
		return getRecordsList(hql, (Object[]) null, startIndex, pageSize);
	}

	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * <p>
	 * 返回的是List型。
	 */
	public List<Object[]> getRecordsList(String hql, Object[] paramValues, int startIndex,
			int pageSize) {
		// Passing true makes the helper reject page sizes above maxPageSize.
		return getRecordsList(hql, paramValues, startIndex, pageSize, true);
	}

	/**
	 * Accepts entity-only selects with one or several entities per row. Hibernate returns the bare
	 * entity for a single selected column and an Object[] for several, so the first row decides
	 * which post-processing loop runs.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getRecordsList(String hql, Object[] paramValues, int startIndex,
			int pageSize, boolean validatePageSize) {
		SysDebugHelper.getInstance().hql("getRecordsList", hql, paramValues, startIndex, pageSize);
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordsList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordsList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		List<Object[]> list = query.list();
		if (list != null) {
			if (list.size() > 0) {
				Object tmp = list.get(0);
				// Single-entity rows: each element is a record, formatted and marked updatable
				// according to its own class.
				if (tmp instanceof DravedorRecord) { // 没有混合类型
					for (Object record : list) {
						((DravedorRecord) record).doOpenFieldFormat();
						if (shouldTypeForUpdate(record.getClass())){
							((DravedorRecord) record).enableForUpdate();
						}						
					}
				} else { // 存在混合类型
					// Multi-entity rows: each cell is a record or null, for example from an outer
					// join, and null cells are skipped. Example: "select a, b from A a left join
					// a.b b" with no matching b yields [a, null], and only a is formatted.
					for (Object[] records : list) {
						for (Object record : records) {
							// 依次调用查询结果集中各记录对象的doOpenFieldFormat()
							if (record != null) {
								((DravedorRecord) record).doOpenFieldFormat();
								if (shouldTypeForUpdate(record.getClass())){
									((DravedorRecord) record).enableForUpdate();
								}						
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * 返回获取记录(记录列、抽取为记录列表、含单值列等非记录列，以列表形式返回)。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getRecordsList(String hql, Map<String, Object> params, int startIndex,
			int pageSize) {
		return getRecordsList(hql, params, startIndex, pageSize, true);
	}

	/**
	 * Named-parameter twin of the private getRecordsList above, with the same first-row test for
	 * single versus multi-entity rows.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getRecordsList(String hql, Map<String, Object> params, int startIndex,
			int pageSize, boolean validatePageSize) {
		SysDebugHelper.getInstance().hql("getRecordsList", hql, params, startIndex, pageSize);
		if (validatePageSize){validatePageSize(pageSize);}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordsList()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordsList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		List<Object[]> list = query.list();
		if(list!=null){
			if (list.size() > 0) {
				Object tmp = list.get(0);
				if (tmp instanceof DravedorRecord) { // 没有混合类型
					for (Object record : list) {
						((DravedorRecord) record).doOpenFieldFormat();
						if (shouldTypeForUpdate(record.getClass())){
							((DravedorRecord) record).enableForUpdate();
						}						
					}
				} else { // 存在混合类型
					for (Object[] records : list) {
						for (Object record : records) {
							// 依次调用查询结果集中各记录对象的doOpenFieldFormat()
							if (record != null) {
								((DravedorRecord) record).doOpenFieldFormat();
								if (shouldTypeForUpdate(record.getClass())){
									((DravedorRecord) record).enableForUpdate();
								}						
							}
						}
					}
				}
			}			
		}
		return list;
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	public List<?> getPropertiesList(String hql) {
		return getPropertiesList(hql, (Object[]) null);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	@SuppressWarnings("unchecked")
	public List<?> getPropertiesList(String hql, Object[] paramValues) {
		// Unpaged scalar reads pass maxPageSize itself, not maxPageSize + 1, and never call
		// checkForReachingMaxPageSize. Rows past maxPageSize are therefore not fetched, and no
		// exception tells the caller.
		return (List<?>) getPropertiesList(hql, paramValues, 0, maxPageSize,
				null);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	@SuppressWarnings("unchecked")
	public List<?> getPropertiesList(String hql, Map<String, Object> params) {
		// Same cap at maxPageSize rows, without a size check, for named parameters.
		return (List<?>) getPropertiesList(hql, params, 0, maxPageSize,
				null);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	public List getPropertiesList(String hql, int startIndex, int pageSize) {
		return getPropertiesList(hql, (Object[]) null, startIndex, pageSize);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	@SuppressWarnings("unchecked")
	public List<?> getPropertiesList(String hql, Object[] paramValues,
			int startIndex, int pageSize) {
		// Paged scalar reads never call validatePageSize, so any pageSize goes straight to
		// setMaxResults.
		return (List<?>) getPropertiesList(hql, paramValues, startIndex,
				pageSize, null);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列。 */
	@SuppressWarnings("unchecked")
	public List<?> getPropertiesList(String hql, Map<String, Object> params,
			int startIndex, int pageSize) {
		return (List<?>) getPropertiesList(hql, params, startIndex,
				pageSize, null);
	}

	/** 以别名等于列名（尽量不含表名）的方式，返回属性值清单， */
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql) {
		// The null is cast to Map so the named overload is chosen; with no parameters the binding
		// step does nothing.
		return getPropertiesListAliasMap(hql, (Map<String, Object>) null);
	}

	/** 以别名等于列名（尽量不含表名）的方式，返回属性值清单， */
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, int startIndex, int pageSize) {
		return getPropertiesListAliasMap(hql, (Map<String, Object>) null, startIndex, pageSize);
	}

	/**
	 * 以别名等于列名（尽量不含表名）的方式，返回属性值清单，而不是通过结果集对象的下标直接取值。
	 * <p>
	 * 返回的是List型。
	 */
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues) {
		// Unpaged alias-map reads are capped at maxPageSize rows in the same silent way as
		// getPropertiesList.
		return getPropertiesListAliasMap(hql, paramValues, 0, maxPageSize);
	}

	/**
	 * 以别名等于列名（尽量不含表名）的方式，返回属性值清单，而不是通过结果集对象的下标直接取值。
	 * <p>
	 * 返回的是List型。
	 */
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> params) {
		return getPropertiesListAliasMap(hql, params, 0, maxPageSize);
	}

	/**
	 * 以别名等于列名（尽量不含表名）的方式，返回属性值清单，而不是通过结果集对象的下标直接取值。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues, int startIndex, int pageSize) {
		// ALIAS_TO_ENTITY_MAP turns each row into a map from select alias to value. Example:
		// "select t.Name as name, t.Qty as qty from Item t" yields maps with keys name and qty.
		return (List<Map<String, Object>>) getPropertiesList(hql, paramValues, startIndex, pageSize, Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/**
	 * 以别名等于列名（尽量不含表名）的方式，返回属性值清单，而不是通过结果集对象的下标直接取值。
	 * <p>
	 * 返回的是List型。
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql,
			Map<String, Object> params, int startIndex, int pageSize) {
		return (List<Map<String, Object>>) getPropertiesList(hql, params, startIndex, pageSize, Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/** 返回简单属性值（简单值类型或相关值类型）序列或以别名等于列名（尽量不含表名）的方式，返回属性值清单。 */
	@SuppressWarnings("deprecation")
	private Object getPropertiesList(String hql, Object params, int startIndex,
			int pageSize, ResultTransformer resultTransformer) {
		// params is typed Object so one body serves both binding styles: a Map binds named
		// parameters, an Object[] binds positional ones, and anything else, including null, binds
		// nothing. The transformer is installed before the query runs.
		SysDebugHelper.getInstance().hql("getPropertiesList", hql, params, startIndex, pageSize);
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		if (resultTransformer != null) {
			query.setResultTransformer(resultTransformer); // 指定以别名等于列名（尽量不含表名）的方式，返回属性值清单
		}

		if (params instanceof Map) {
			setQueryParameters(query, (Map) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}

		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		// Any entity column, alone or mixed with scalars, is refused here; this mirrors the
		// Records check in the record methods.
		if (getReturnType(query) != ReturnType.Properties) {
			// 根据开发规范，不允许使用ERP核心方法获取含对象（DravedorRecord子类）类型的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getPropertiesList()方法获取含对象（DravedorRecord子类）类型的结果！");
		}
		return query.list();
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）序列。
	 * <p>
	 * 直接返回StatelessSession游标，谨慎使用！
	 */
	public Iterator<?> getPropertiesIterator(String hql, Object[] paramValues) {
		// Without a transformer, single-column rows are unwrapped to bare values by the iterator.
		return getPropertiesIterator(hql, paramValues, null);
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）序列。
	 * <p>
	 * 直接返回StatelessSession游标，谨慎使用！
	 */
	public Iterator<?> getPropertiesIterator(String hql, Map<String, Object> params) {
		return getPropertiesIterator(hql, params, null);
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）或以别名等于列名（尽量不含表名）的方式，返回属性值清单。
	 * <p>
	 * 直接返回StatelessSession游标，谨慎使用！
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> getPropertiesIteratorAliasMap(String hql,
			Object[] paramValues) {
		// With ALIAS_TO_ENTITY_MAP the rows are meant to be maps keyed by select alias; the
		// unchecked cast trusts that.
		return (Iterator<Map<String, Object>>) getPropertiesIterator(hql,
				paramValues, Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）或以别名等于列名（尽量不含表名）的方式，返回属性值清单。
	 * <p>
	 * 直接返回StatelessSession游标，谨慎使用！
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> getPropertiesIteratorAliasMap(String hql,
			Map<String, Object> params) {
		return (Iterator<Map<String, Object>>) getPropertiesIterator(hql,
				params, Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）或以别名等于列名（尽量不含表名）的方式，返回属性值清单。
	 * <p>
	 * 直接返回StatelessSession游标，谨慎使用！
	 */
	@SuppressWarnings("deprecation")
	private Iterator<?> getPropertiesIterator(String hql, Object params,
			ResultTransformer resultTransformer) {
		// No paging is applied, so the cursor walks the whole result. It stays open on the
		// stateless session until the caller stops iterating.
		SysDebugHelper.getInstance().hql("getPropertiesIterator", hql, params);
		validateQueryHql(hql);
		
		org.hibernate.StatelessSession session = this
				.getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		if (resultTransformer != null) {
			query.setResultTransformer(resultTransformer); // 指定以别名等于列名（尽量不含表名）的方式，返回属性值清单
		}

		if (params instanceof Map) {
			setQueryParameters(query, (Map) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}

		if (getReturnType(query) != ReturnType.Properties) {
			// 根据开发规范，不允许使用ERP核心方法获取含对象（DravedorRecord子类）类型的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getPropertiesList()方法获取含对象（DravedorRecord子类）类型的结果！");
		}
		ScrollableResults scrollableResults = query
				.scroll(ScrollMode.FORWARD_ONLY);

		// hasNext itself advances the cursor, so exactly one hasNext call must come before each
		// next. Calling hasNext twice skips a row, and calling next without hasNext re-reads the
		// current position.
		return new Iterator() { // 匿名内部类
			public boolean hasNext() {
				return scrollableResults.next();
			}

			public Object next() {
				Object[] objects = scrollableResults.get();
				if (objects == null) {
					return null;
				} else {
					// A one-column row is unwrapped to its value; wider rows come back as the raw
					// Object[]. Example: "select t.Name from Item t" yields strings, while "select
					// t.Name, t.Qty ..." yields two-element arrays.
					return objects.length == 1 ? objects[0] : objects;
				}
			}

		};
	}

	/**
	 * 获取符合条件的记录列数。
	 * 
	 */
	public int getListCounts(String hql) {
		return getListCounts(hql, (Object[]) null);
	}

	/**
	 * 获取符合条件的记录列数。
	 * 
	 */
	public int getListCounts(String hql, Object[] paramValues) {
		// A null HQL returns 0 without querying. Otherwise the text must start with "SELECT
		// COUNT(". The count arrives as a Long and is narrowed with intValue, which keeps only the
		// low 32 bits of counts above Integer.MAX_VALUE.
		SysDebugHelper.getInstance().hql("getListCounts", hql, paramValues);
		if(hql == null){
			return 0;
		}
		validateCountHql(hql);
		
		Object result = getUniqueResult(hql, paramValues);
		// No result row maps to a count of 0.
		if(result == null){
			return 0;
		}
		return ((Long) result).intValue();
	}

	/**
	 * 获取符合条件的记录列数。
	 */
	public int getListCounts(String hql, Map<String, Object> params) {
		SysDebugHelper.getInstance().hql("getListCounts", hql, params);
		if(hql == null){
			return 0;
		}
		validateCountHql(hql);
		
		// Here the unique result is cast to Long and narrowed straight to int, with no separate
		// handling of a null result.
		return ((Long) getUniqueResult(hql, params)).intValue();
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql) {
		// All six getIterator overloads throw unconditionally; record cursors in this class come
		// from getRecordIterator.
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）。
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql, Object[] paramValues) {
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）。
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql, Map<String, Object> params) {
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）。
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql, int startIndex, int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）。
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql, Object[] paramValues,
			int startIndex, int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回游标形式的返回抽取后的记录列表（含单值等非记录列）
	 * <p>
	 * 不支持getIterator方法！
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getIterator(String hql, Map<String, Object> params, int startIndex,
			int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 返回唯一单值。只适用于简单类型。
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的唯一值。
	 */
	public Object getUniqueResult(String hql) {
		return getUniqueResult(hql, (Object[]) null);
	}

	/**
	 * 返回唯一单值（如果有），只适用于简单类型！
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的唯一值。
	 */
	public Object getUniqueResult(String hql, Object[] paramValues) {
		// A null HQL returns null. Hibernate's uniqueResult returns null for no rows and throws
		// for more than one. An entity result can only be detected after execution, so an entity
		// query runs before it is refused.
		SysDebugHelper.getInstance().hql("getUniqueResult", hql, paramValues);
		if(hql == null){
			return null;
		}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		Object result = query.uniqueResult();
		if (result instanceof DravedorRecord) {
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getUniqueResult()方法获取对象（DravedorRecord子类），如果需要获取对象，请调用getUniqueRecord()方法！");
		}
		return result;
	}

	/**
	 * 返回唯一单值（如果有），只适用于简单类型！
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的唯一值。
	 */
	public Object getUniqueResult(String hql, Map<String, Object> params) {
		// Named-parameter twin: same null handling, the same uniqueness rule and the same
		// post-execution entity check.
		SysDebugHelper.getInstance().hql("getUniqueResult", hql, params);
		if(hql == null){
			return null;
		}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);
		Object result = query.uniqueResult();
		if (result instanceof DravedorRecord) {
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getUniqueResult()方法获取对象（DravedorRecord子类），如果需要获取对象，请调用getUniqueRecord()方法！");
		}
		return result;
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql) {
		// The lock decision comes from the session's setting for cls and reaches the private
		// method as UpdateMode TRUE or FALSE. Otherwise cls serves only the unchecked cast, so a
		// result of another class surfaces as a ClassCastException at the caller.
		return (T) getUniqueRecord(hql, shouldTypeForUpdate(cls));
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql,
			Object[] paramValues) {
		return (T) getUniqueRecord(hql, paramValues, shouldTypeForUpdate(cls));
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Map<String, Object> params) {
		return (T) getUniqueRecord(hql, params, shouldTypeForUpdate(cls));
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, boolean forUpdate) {
		// Passes the caller's flag through, and a null array so nothing is bound.
		return (T) getUniqueRecord(hql, (Object[]) null, forUpdate);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Object[] paramValues,
			boolean forUpdate) {
		return (T) getUniqueRecord(hql, paramValues, forUpdate);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于应用程序编写时已知结果类的情形。<br/>
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql,
			Map<String, Object> params, boolean forUpdate) {
		return (T) getUniqueRecord(hql, params, forUpdate);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql) {
		// InheritFromContext reads the entity class from the query itself, so the HQL must return
		// exactly one entity column or getReturnClass throws.
		return getUniqueRecord(hql, (Object[]) null, UpdateMode.InheritFromContext);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于Hql查询语句编写时未必知道具体对象所属的类的情形。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql, Object[] paramValues) {
		return getUniqueRecord(hql, paramValues, UpdateMode.InheritFromContext);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于Hql查询语句编写时未必知道具体对象所属的类的情形。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql, Map<String, Object> params) {
		return getUniqueRecord(hql, params, UpdateMode.InheritFromContext);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于Hql查询语句编写时未必知道具体对象所属的类的情形。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql, boolean forUpdate) {
		return getUniqueRecord(hql, (Object[]) null, forUpdate);
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于Hql查询语句编写时未必知道具体对象所属的类的情形。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql, Object[] paramValues, boolean forUpdate) {
		// Example: true becomes "true", then "TRUE", then UpdateMode.TRUE; false becomes
		// UpdateMode.FALSE.
		return getUniqueRecord(hql, paramValues, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * 返回唯一记录对象（如果有），只适用于GongqiRecord子类的类型！
	 * <p>
	 * 内部强制进行开发规范合规性验证。<br/>
	 * 适用于Hql查询语句编写时未必知道具体对象所属的类的情形。<br/>
	 */
	@Deprecated
	public DravedorRecord getUniqueRecord(String hql, Map<String, Object> params, boolean forUpdate) {
		return getUniqueRecord(hql, params, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * A null HQL returns null. Otherwise the method adds an alias if needed, validates, binds,
	 * decides update mode, locks, runs uniqueResult and post-processes the single record.
	 */
	private DravedorRecord getUniqueRecord(String hql, Object[] paramValues, UpdateMode updateMode) {
		SysDebugHelper.getInstance().hql("getUniqueRecord", hql, paramValues, updateMode);
		if(hql == null){
			return null;
		}

		//未指定别名时（如"from Table"），补充别名t。
		String tmp = StringHelper.trimThrough(hql);
		// Example: "from Item" has one space, so indexOf equals lastIndexOf and the text becomes
		// "from Item as t". "from Item t" has two spaces and is left alone. Text with no space
		// gives -1 for both and also gets the suffix. getAlias needs an alias whenever locking
		// applies.
		if(tmp.indexOf(" ")==tmp.lastIndexOf(" ")){
			hql += " as t";
		}
		
		validateQueryHql(hql);
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		// The lock must be set before uniqueResult runs so that UPGRADE applies to the select
		// itself.
		boolean forUpdate = shouldQueryForUpdate(updateMode, query);
		if (forUpdate) { //需要获取该记录的写模式对象
			checkSessionForWriteOperation();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		// The cast assumes an entity result; a scalar select ends in ClassCastException here, not
		// the WARN the list methods raise.
		DravedorRecord record = (DravedorRecord)query.uniqueResult();
		if(record != null){ //处理空指针异常
			record.doOpenFieldFormat();	
		}
		
		if(record != null && forUpdate){ ////处理空指针异常
			record.enableForUpdate();
		}		
		return record;
	}

	/**
	 * Named-parameter twin of the private getUniqueRecord above, with the same alias-adding rule.
	 */
	private DravedorRecord getUniqueRecord(String hql, Map<String, Object> params, UpdateMode updateMode) {
		SysDebugHelper.getInstance().hql("getUniqueRecord", hql, params, updateMode);
		if(hql == null){
			return null;
		}
		
		String tmp = StringHelper.trimThrough(hql);
		if(tmp.indexOf(" ")==tmp.lastIndexOf(" ")){ //未指定别名时（如"from Table"），补充别名t。
			hql += " as t";
		}
		
		validateQueryHql(hql);
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);

		setQueryParameters(query, params);
		boolean forUpdate = shouldQueryForUpdate(updateMode, query);
		if (forUpdate) { //需要获取该记录的写模式对象
			checkSessionForWriteOperation();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		DravedorRecord record = (DravedorRecord)query.uniqueResult();
		if(record != null){ //处理空指针异常
			record.doOpenFieldFormat();	
		}
		
		if(record != null && forUpdate){ ////处理空指针异常
			record.enableForUpdate();
		}
		return record;
	}

	/**
	 * TRUE and FALSE answer directly. InheritFromContext resolves the query's single entity class
	 * through getReturnClass and asks the current session about it. FALSE falls into the last
	 * branch.
	 */
	private boolean shouldQueryForUpdate(UpdateMode updateMode, Query query) {
		boolean forUpdate = false;
		if (updateMode == UpdateMode.TRUE){
			forUpdate = true;
		} else if (updateMode == UpdateMode.InheritFromContext) { //继承会话上下文
			Class<?> returnClass = getReturnClass(query);
			forUpdate = shouldTypeForUpdate(returnClass);
		} else {
			forUpdate = false;
		}
		return forUpdate;
	}
	
	/**
	 * 提取hql中的别名。
	 */
	private String getAlias(String hql) {
		// Works on a lower-cased copy, so the alias comes back lower-cased. Two shapes are
		// accepted: "select alias from ..." and "from Entity [as] alias ...".
		hql = StringHelper.trimThrough(hql).toLowerCase();
		if (hql.startsWith("select ")) { // select语句（含单表、联表查询）
			if (hql.indexOf(" from ") == -1) {
				throw new ERPException(ERPExceptionType.WARN,
						"hql不符合规范'select aliasName from...'");
			}
			// The text between "select " (seven characters) and the first " from " must be one
			// bare alias. Example: "select t from Item t where t.Qty > 0" gives "t", while "select
			// t, u from ..." or "select t.Name from ..." throw because of the comma or the dot.
			hql = hql.substring(7, hql.indexOf(" from ")).trim();
			// 仅存在的一个别名前不能有逗号,不能点操作符（".")
			if (hql.indexOf(",") == -1 && hql.indexOf(".") == -1) { // 仅存在一个别名（该别名前不能有逗号和点操作符）
				return hql.trim();
			} else {
				throw new ERPException(ERPExceptionType.WARN,
						"hql不符合规范'select aliasName from...'");
			}
		} else { // from 语句（包括单表、联表查询及where等条件）
			// The text is cut at the first clause keyword, tried in a fixed order: left join,
			// where, group by, order by. The first keyword found wins. Example: "from item t where
			// t.qty > 0 order by t.name" is cut at " where " to "from item t".
			int index = hql.indexOf(" left join ");
			if (index == -1) {
				index = hql.indexOf(" where ");
			}
			if (index == -1) {
				index = hql.indexOf(" group by ");
			}
			if (index == -1) {
				index = hql.indexOf(" order by ");
			}
			if (index != -1) {
				hql = hql.substring(0, index).trim();
			}
			// 仅存在一个表（该表的别名前不能有逗号
			if (hql.indexOf(",") != -1) {
				// With a comma join, only the part before the first comma is kept, so the first
				// entity's alias is used: "from item a, other b" becomes "from item a".
				hql = hql.substring(0, hql.indexOf(",")).trim();
			}
			// What remains must be "from", an entity name, an optional "as" and the alias.
			// Splitting gives three segments without "as" ("from item t" gives "t") and four with
			// it ("from item as t" gives "t"). The pattern also admits a repeated "as", which
			// yields more segments and reaches the exception.
			if (hql.matches("^from\\s+\\w+\\s+(as\\s+)*\\w+$")) {
				String[] segments = hql.split("\\s+");
				if (segments.length == 3) { // from tablename alias
					return segments[2];
				} else if (segments.length == 4) { // from tablename as alias
					return segments[3];
				} else {
					throw new ERPException(ERPExceptionType.WARN,
							"hql不符合规范from TableName [as] 别名...");
				}
			} else {
				throw new ERPException(ERPExceptionType.WARN,
						"hql不符合规范from TableName [as] 别名...");
			}
		}
	}

	/**
	 * 根据主键RecId获取指定类型的记录，不存在则返回null。
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T findByRecId(Class<T> cls, Long _recId) {
		// 该记录是否自动应用forupdate功能？取决于其类型是否自动应用，而不是调用方期望！
		return (T) findByRecId(MappingUtils.getMappingEntityName(cls), _recId, shouldTypeForUpdate(cls));
	}

	/**
	 * 根据主键RecId获取指定类型的记录，不存在则返回null。
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> T findByRecId(Class<T> cls, Long _recId, boolean forUpdate) {
		// The caller's flag replaces the type-based lock decision made by the two-argument
		// overload.
		return (T) findByRecId(MappingUtils.getMappingEntityName(cls), _recId, forUpdate);
	}

	/**
	 * 根据表名及主键RecId获取表记录，不存在则返回null。
	 */
	@Deprecated
	public DravedorRecord findByRecId(String tableName, Long _recId) {
		// InheritFromContext makes the lock decision from the entity class that the generated
		// query returns.
		return findByRecId(tableName, _recId, UpdateMode.InheritFromContext);
	}

	/**
	 * 根据表名及主键RecId获取表记录，不存在则返回null。
	 */
	@Deprecated
	public DravedorRecord findByRecId(String tableName, Long _recId, boolean forUpdate) {
		return findByRecId(tableName, _recId, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * 根据表名及主键RecId获取表记录，不存在则返回null。
	 */
	private DravedorRecord findByRecId(String tableName, Long _recId, UpdateMode updateMode) {
		// Builds "from <entity> t where t.RecId='<id>'" with the id written into the text as a
		// quoted literal; for example 42 gives t.RecId='42'. The alias t lets getAlias work when
		// locking, and because the text has more than one space, no further alias is appended.
		String hql = String.format("from %s t where t.RecId='%s'", tableName, _recId);
		validateQueryHql(hql);
		return getUniqueRecord(hql, (Object[]) null, updateMode);
	}

	/**
	 * 返回第一个单值。只适用于简单类型。
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的第一个值。
	 */
	public Object getFirstResult(String hql) {
		return getFirstResult(hql, (Object[])null);
	}

	/**
	 * 返回第一个单值。只适用于简单类型。
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的第一个值。
	 */
	public Object getFirstResult(String hql, Object[] paramValues) {
		// A null HQL returns null. setFirstResult(0) and setMaxResults(1) limit the fetch to one
		// row, so uniqueResult never sees several rows; an empty result gives null. Entity results
		// are refused after execution.
		SysDebugHelper.getInstance().hql("getFirstResult", hql, paramValues);
		if(hql == null){
			return null;
		}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);
		query.setFirstResult(0);
		query.setMaxResults(1);
		Object result = query.uniqueResult();
		if (result instanceof DravedorRecord) {
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getFirstResult()方法获取对象（DravedorRecord子类）！");
		}
		return result;
	}

	/**
	 * 返回第一个单值。只适用于简单类型。
	 * <p>
	 * 不能用作获取对象（DravedorRecord子类的类型）的第一个值。
	 */
	public Object getFirstResult(String hql, Map<String, Object> params) {
		// Named-parameter twin of getFirstResult above, with the same one-row limit.
		SysDebugHelper.getInstance().hql("getFirstResult", hql, params);
		if(hql == null){
			return null;
		}
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);
		query.setFirstResult(0);
		query.setMaxResults(1);
		Object result = query.uniqueResult();
		if (result instanceof DravedorRecord) {
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范不允许使用getFirstResult()方法获取对象（DravedorRecord子类）！");
		}
		return result;
	}

	/**
	 * 根据给定的key（字段.属性）和value（字段值）获取唯一记录（DravedorRecord的子类）。 <br/>
	 * 如果记录不存在，就返回null。<br/>
	 * key参数形如"WhiteRattan_.HorseMan_.Name"。
	 */
	public <T extends DravedorRecord> T findRecord(Class<T> cls, String key, Object value) {
		return findRecord(cls, key, value, shouldTypeForUpdate(cls));
	}

	/**
	 * 根据给定的key（字段.属性）和value（字段值）获取唯一记录（DravedorRecord的子类）。 <br/>
	 * 如果记录不存在，就返回null。<br/>
	 * key参数形如"WhiteRattan_.HorseMan_.Name"。
	 */
	public <T extends DravedorRecord> T findRecord(Class<T> cls, String key, Object value, boolean forUpdate) {
		// The field type for the key path is looked up on cls so that getQuery can bind the value
		// with the matching typed setter.
		DravedorDataType type = DravedorRecordHelper.getFieldType(cls, key);
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		list.add(new FieldKeyValue(key, value, type));
		return findRecord(cls, list, forUpdate);
	}

	/**
	 * 根据条件（多个key的key、value及其类型）获取记录，返回唯一记录。 <br/>
	 * 如果要求的唯一记录实际上不存在，则返回null。<br/>
	 * key：参数形如"WhiteRattan_.HorseMan_.Name",
	 * type为数据类型（如GongqiDataType.TypeLong）。
	 */
	public <T extends DravedorRecord> T findRecord(Class<T> cls, List<FieldKeyValue> list) {
		// The lock decision comes from the session's setting for cls.
		return findRecord(cls, list, shouldTypeForUpdate(cls));
	}

	/**
	 * 根据条件（多个key的key、value及其类型）获取唯一一条记录。 <br/>
	 * 如果要求的唯一记录实际上不存在，则返回null。<br/>
	 * key：参数形如"WhiteRattan_.HorseMan_.Name",
	 * type为数据类型（如GongqiDataType.TypeLong）。
	 */
	public <T extends DravedorRecord> T findRecord(Class<T> cls, List<FieldKeyValue> list, boolean forUpdate) {
		return findRecord(cls, list, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * A null cls returns null. getQuery builds "from <entity> t where t.<key>=? ...", so the lock
	 * uses the alias "t" directly without getAlias. uniqueResult throws if more than one row
	 * matches.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> T findRecord(Class<T> cls, List<FieldKeyValue> list, UpdateMode updateMode) {
		SysDebugHelper.getInstance().hql("findRecord", cls, list, updateMode);
		if(cls == null){
			return null;
		}
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = getQuery(session, cls, list, null);
		// The public overloads pass only TRUE or FALSE here, so getReturnClass is never consulted
		// in this path.
		boolean forUpdate = shouldQueryForUpdate(updateMode, query);
		if (forUpdate) { //需要获取该记录的写模式对象
			checkSessionForWriteOperation();
			String alias = "t"; //与getQuery()中的别名统一
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		Object result = query.uniqueResult();
		if (result instanceof DravedorRecord) {
			DravedorRecord record = (DravedorRecord) result;
			
			if (record != null){ //处理空指针异常
				record.doOpenFieldFormat();
			}
			if (record != null && forUpdate){ //处理空指针异常
				record.enableForUpdate();
			}
		}
		
		return (T) result;
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list) {
		// With no explicit order, FieldOrderBy.calcListOrderBy(cls) supplies the order by clause
		// for cls.
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls));
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value) {
		// A null key leaves the condition list empty, and getQuery then selects every row of the
		// entity.
		if(cls == null){
			return null;
		}
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls));
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, int startIndex, int pageSize) {
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize);
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, int startIndex, int pageSize) {
		if (cls == null) {
			return null;
		}
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper
					.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize);
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy) {
		// Same maxPageSize + 1 probe as the HQL methods. On overflow the query is rebuilt only to
		// put its text in the error message.
		List<T> results = findList_orig(cls, list, listOrderBy, 0, maxPageSize + 1, false);
		checkForReachingMaxPageSize(results, cls, list, listOrderBy);
		return results;
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy) {
		if (cls == null) {
			return null;
		}
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy);
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		// Passing true makes findList_orig reject page sizes above maxPageSize.
		return findList_orig(cls, list, listOrderBy, startIndex, pageSize, true);
	}

	/**
	 * The lock decision comes from the session's setting for cls. The HQL is generated by
	 * getQuery, which runs validateQueryHql only when conditions are present.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> findList_orig(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean validatePageSize) {
		SysDebugHelper.getInstance().hql("findList", cls, list, listOrderBy, startIndex, pageSize);		
		if(cls == null){
			return null;
		}
		
		if (validatePageSize){validatePageSize(pageSize);}
		StatelessSession session = getCurrentHibernateSession();
		Query query = getQuery(session, cls, list, listOrderBy);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		boolean forUpdate = shouldTypeForUpdate(cls);
		if(forUpdate){
			checkSessionForWriteOperation();
			String alias = "t"; //与getQuery()中的别名统一
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		List<DravedorRecord> listResult = query.list();

		// Each returned record is formatted, and marked updatable when the type's setting calls
		// for it.
		for (DravedorRecord obj : listResult) { //处理空指针异常
			if(obj != null){
				obj.doOpenFieldFormat();
			}
			if(forUpdate){
				obj.enableForUpdate();
			}
		}
		
		return (List<T>) listResult;
	}
	
	/**
	 * Same as findList_orig, except that the caller's forUpdate flag decides locking and marking.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> findList_new(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate) {
		SysDebugHelper.getInstance().hql("findList", cls, list, listOrderBy, startIndex, pageSize);		
		if(cls == null){
			return null;
		}
		
		if (validatePageSize){validatePageSize(pageSize);}
		StatelessSession session = getCurrentHibernateSession();
		Query query = getQuery(session, cls, list, listOrderBy);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if(forUpdate){
			checkSessionForWriteOperation();
			String alias = "t"; //与getQuery()中的别名统一
			query.setLockMode(alias, LockMode.UPGRADE);
		}
		
		List<DravedorRecord> listResult = query.list();

		for (DravedorRecord obj : listResult) { //处理空指针异常
			if(obj != null){
				obj.doOpenFieldFormat();
			}
			if(forUpdate){
				obj.enableForUpdate();
			}
		}
		
		return (List<T>) listResult;
	}

	/**
	 * 获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。
	 */
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		if(cls == null){
			return null;
		}
		
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy, startIndex, pageSize);
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			List<FieldKeyValue> list) {
		// All eight findIterator overloads throw unconditionally, whatever their arguments.
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			String key, Object value) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			List<FieldKeyValue> list, int startIndex, int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			String key, Object value, int startIndex, int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			String key, Object value, List<FieldOrderBy> listOrderBy) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex,
			int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 返回游标形式的获取记录（DravedorRecord子类）列表（记录列）。 <br/>
	 * 返回的是List型。<br/>
	 * 不支持findIterator方法！
	 */
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls,
			String key, Object value, List<FieldOrderBy> listOrderBy, int startIndex,
			int pageSize) {
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 执行更新型Hql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 */
	public int executeUpdate(String hql, Object[] paramValues) {
		// The text must begin with UPDATE or DELETE; null or blank text passes validation. The
		// transaction check runs before the query is parsed. The returned number is the count
		// Hibernate reports, and the caller judges success.
		SysDebugHelper.getInstance().hql("executeUpdate", hql, paramValues);
		validateUpdateHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		checkSessionForWriteOperation();
		Query query = session.createQuery(hql);
		setQueryParameters(query, paramValues);
		return query.executeUpdate();
	}

	/**
	 * 执行更新型Hql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 */
	public int executeUpdate(String hql, Map<String, Object> params) {
		// Named-parameter twin; map keys not declared in the HQL are skipped.
		SysDebugHelper.getInstance().hql("executeUpdate", hql, params);
		validateUpdateHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		checkSessionForWriteOperation();
		Query query = session.createQuery(hql);
		setQueryParameters(query, params);
		return query.executeUpdate();
	}

	/**
	 * 批量插入
	 */
	public <T extends DravedorRecord> void batchInsertRecords(List<T> records) {
		// Null or empty input returns at once. The SQL is built once from table metadata and one
		// PreparedStatement is reused for all records.
		SysDebugHelper.getInstance().hql("batchInsertRecords", records);
		if(records==null || records.isEmpty()){return;}
		
		// Table metadata comes from the first record's class only; every record is bound using
		// that table's field list.
		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		// Temporary tables return before the transaction check, so nothing is written and no
		// transaction is needed.
		if(tableEntity.isTemporary()){return;}
		checkSessionForWriteOperation();
		
		//拼接sql
		StringBuilder columnsBuilder = new StringBuilder();
		StringBuilder paramsBuilder = new StringBuilder();
		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		for(GOT_Table.TableField tableField: tableFields){
			// RecId is left out here and in the binding loop below; the two loops must walk the
			// fields in the same order so that columns and parameter indexes line up.
			if(tableField.getName().equals("RecId")){continue;} //跳过RecId字段
			
			// A component field maps to several columns, one per array item, named
			// "<dbField>_<item>". Example: a component on db field X with items A and B adds
			// "X_A,X_B" and two placeholders.
			if(tableField.getDravedorDataType() == DravedorDataType.TypeComponent){
				GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
				List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = componentTableField.getDataTypeArrayItems();
				for(GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem: dataTypeArrayItems){
					String fieldName = String.format("%s_%s", tableField.getDBFieldName(), dataTypeArrayItem.getName());
					columnsBuilder.append(fieldName).append(",");
					paramsBuilder.append("?").append(",");
				}
			} else {
				columnsBuilder.append(tableField.getDBFieldName()).append(",");
				paramsBuilder.append("?").append(",");
			}
		}
		// Each builder's trailing comma is dropped. Example: fields F1, F2 and component X(A,B)
		// give "INSERT INTO <table> (F1,F2,X_A,X_B) VALUES (?,?,?,?)".
		StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ")
			.append(DatabaseHelper.getTableName(tableEntity.getName())).append(" (")
			.append(columnsBuilder.substring(0, columnsBuilder.length() - 1)).append(") ")
			.append("VALUES (")
			.append(paramsBuilder.substring(0, paramsBuilder.length() - 1))
			.append(")");
		final String insertSQL = sqlBuilder.toString();
		
		//获取org.hibernate.engine.SessionImplementor对象（并无reflection）。
		SessionImplementor sessionImplementor = (SessionImplementor) this.getCurrentHibernateSession();
		try {
			// The persister supplies each property's Hibernate Type, whose nullSafeSet writes the
			// value, or SQL NULL, at the given index using the mapping's own conversion.
			EntityPersister entityPersister = sessionImplementor.getFactory().getEntityPersister(
					MappingUtils.getMappingEntityName(tableEntity.getName()));
			long physicalRows = 0L; //物理库中添加的记录数
			final PreparedStatement statement = sessionImplementor.getBatcher()
					.prepareBatchStatement(insertSQL);
			for (int i = 0; i < records.size(); i++) {
				DravedorRecord record = records.get(i);
				// prepareDoInsert runs before values are read, so anything it sets on the record
				// ends up in the row.
				RecordUtil.prepareDoInsert(record);
				record.setRecVersion(0L); //新插入记录的version置为0
				// JDBC parameter indexes start at 1.
				int index = 1;
				for(GOT_Table.TableField tableField: tableFields){
					if(tableField.getName().equals("RecId")){continue;} //跳过RecId字段
					
					if(tableField.getDravedorDataType() == DravedorDataType.TypeComponent){
						GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, componentTableField.getName());
						entityPersister.getPropertyType(MappingUtils.getMappingFieldName(tableField))
							.nullSafeSet(statement, fieldValue, index, sessionImplementor);
						// A component's nullSafeSet fills consecutive parameters, so index jumps
						// by the item count. Example: a two-item component at index 3 fills 3 and
						// 4, and the next field takes 5.
						index += componentTableField.getDataTypeArrayItems().size();
					} else {
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, tableField.getName());
						entityPersister.getPropertyType(MappingUtils.getMappingFieldName(tableField))
							.nullSafeSet(statement, fieldValue, index++, sessionImplementor);
					}
				}
				statement.addBatch();
				// Example with batchSize 20 and 45 records: batches run after the 20th and 40th
				// rows, and the last 5 run after the loop.
				if((i+1) % batchSize==0){ //每batchSize条执行一次batch
					int[] rows = statement.executeBatch();
					for(int j: rows){
						physicalRows += j;
					}
				}
			}
			// With 40 records and batchSize 20 this is false, since nothing is left pending.
			if(records.size()%batchSize!=0){ //不是batchSize的整数倍
				int[] rows = statement.executeBatch();
				for(int j: rows){
					physicalRows += j;
				}
			}
			// The summed update counts must equal the number of records, otherwise a WARN is
			// raised.
			checkBatchResult(physicalRows, records.size());
			
			// Reached only when every batch ran and the counts matched.
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		} catch (SQLException e) {
			// On SQLException, the first record's table name is stored in a thread-local property
			// under "DAOBatch.TableEntity", and the exception is then rethrown as an ERROR.
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, e);
		}
	}

	/**
	 * 批量更新
	 */
	public <T extends DravedorRecord> void batchUpdateRecords(List<T> records) {
		// Same structure as batchInsertRecords, but each statement is "UPDATE <table> SET c1=?,...
		// WHERE RecId=? AND RecVersion=?".
		SysDebugHelper.getInstance().hql("batchUpdateRecords", records);
		if(records==null || records.isEmpty()){return;}
		
		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		if(tableEntity.isTemporary()){return;}
		checkSessionForWriteOperation();
		
		//拼接sql
		StringBuilder columnsBuilder = new StringBuilder();
		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		for(GOT_Table.TableField tableField: tableFields){
			if(tableField.getName().equals("RecId")){continue;} //跳过RecId字段
			
			if(tableField.getDravedorDataType() == DravedorDataType.TypeComponent){
				GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
				List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = componentTableField.getDataTypeArrayItems();
				for(GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem: dataTypeArrayItems){
					// A component contributes one "X_item=?" assignment per array item, mirroring
					// the insert column naming.
					String fieldName = String.format("%s_%s=?", tableField.getDBFieldName(), dataTypeArrayItem.getName());
					columnsBuilder.append(fieldName).append(",");
				}
			} else {
				columnsBuilder.append(String.format("%s=?", tableField.getDBFieldName())).append(",");
			}
		}
		StringBuilder sqlBuilder = new StringBuilder("UPDATE ")
			.append(DatabaseHelper.getTableName(tableEntity.getName())).append(" SET ")
			.append(columnsBuilder.substring(0, columnsBuilder.length() - 1))
			.append(String.format(" WHERE %s=? AND %s=?", "RecId", "RecVersion"));
		final String updateSQL = sqlBuilder.toString();
		
		//获取org.hibernate.engine.SessionImplementor对象（并无reflection）。
		SessionImplementor sessionImplementor = (SessionImplementor) this.getCurrentHibernateSession();
		try {
			EntityPersister entityPersister = sessionImplementor.getFactory().getEntityPersister(
					MappingUtils.getMappingEntityName(tableEntity.getName()));
			final PreparedStatement statement = sessionImplementor.getBatcher()
					.prepareBatchStatement(updateSQL);
			long physicalRows = 0L; //物理库中受影响的记录数
			for (int i = 0; i < records.size(); i++) {
				DravedorRecord record = records.get(i);
				// The old version is kept for the WHERE clause, and the record is bumped by one
				// before binding. A row whose stored version differs matches nothing, the count
				// falls short and checkBatchResult throws. Example: a record read at version 3 now
				// holds 4, and the statement matches only where RecVersion is still 3.
				RecordUtil.prepareDoUpdate(record);
				long recVersion = record.getRecVersion();
				record.setRecVersion(recVersion+1);
				int index = 1;
				for(GOT_Table.TableField tableField: tableFields){
					if(tableField.getName().equals("RecId")){continue;} //跳过RecId字段
					
					if(tableField.getDravedorDataType() == DravedorDataType.TypeComponent){
						GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, componentTableField.getName());
						entityPersister.getPropertyType(MappingUtils.getMappingFieldName(tableField))
							.nullSafeSet(statement, fieldValue, index, sessionImplementor);
						index += componentTableField.getDataTypeArrayItems().size();
					} else {
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, tableField.getName());
						entityPersister.getPropertyType(MappingUtils.getMappingFieldName(tableField))
							.nullSafeSet(statement, fieldValue, index++, sessionImplementor);
					}
				}
				// The two WHERE placeholders come after all SET placeholders, at the next free
				// indexes.
				statement.setLong(index++, record.getRecId());
				statement.setLong(index++, recVersion);

				statement.addBatch();
				if((i+1) % batchSize==0){ //每batchSize条执行一次batch
					int[] rows = statement.executeBatch();
					for(int j: rows){
						physicalRows += j;
					}
				}
			}
			if(records.size()%batchSize!=0){ //不是batchSize的整数倍
				int[] rows = statement.executeBatch();
				for(int j: rows){
					physicalRows += j;
				}
			}
			checkBatchResult(physicalRows, records.size());
			
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		} catch (SQLException e) {
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, e);		}
	}

	/**
	 * 批量删除
	 */
	public <T extends DravedorRecord> void batchDeleteRecords(List<T> records) {
		// Binds only RecId and the record's current RecVersion, and runs no prepare step on the
		// records. A row whose stored version differs is not deleted, and the count check then
		// throws.
		SysDebugHelper.getInstance().hql("batchDeleteRecords", records);
		if(records==null || records.isEmpty()){return;}
		
		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		if(tableEntity.isTemporary()){return;}
		checkSessionForWriteOperation();
		
		//拼接sql
		final String deleteSQL = String.format("DELETE FROM %s WHERE %s=? AND %s=?",
				DatabaseHelper.getTableName(tableEntity.getName()), 
				"RecId", "RecVersion");
		
		//获取org.hibernate.engine.SessionImplementor对象（并无reflection）。
		SessionImplementor sessionImplementor = (SessionImplementor) this.getCurrentHibernateSession();
		try {
			final PreparedStatement statement = sessionImplementor.getBatcher()
					.prepareBatchStatement(deleteSQL);
			long physicalRows = 0L; //物理库中受影响的记录数
			for (int i = 0; i < records.size(); i++) {
				DravedorRecord record = records.get(i);
				// The two parameters are overwritten for each record; addBatch captures their
				// current values.
				statement.setLong(1, record.getRecId());
				statement.setLong(2, record.getRecVersion());
				statement.addBatch();
				if((i+1) % batchSize==0){ //每batchSize条执行一次batch
					int[] rows = statement.executeBatch();
					for(int j: rows){
						physicalRows += j;
					}
				}
			}
			if(records.size()%batchSize!=0){ //不是batchSize的整数倍
				int[] rows = statement.executeBatch();
				for(int j: rows){
					physicalRows += j;
				}
			}
			checkBatchResult(physicalRows, records.size());
			
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		} catch (SQLException e) {
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, e);
		} 
	}

	/**
	 * 对批量操作的返回值进行判断。<br/>
	 */
	private void checkBatchResult(long physicalRows, long expectedRowCount) {
		// Requires exact equality. Example: 45 records with 44 rows reported throws, and so would
		// a surplus.
		if (physicalRows != expectedRowCount) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("批量操作未返回预期的记录数：expectedRowCount=%s，physicalRows=%s",
							expectedRowCount, physicalRows));
		}
	}

	/**
	 * 插入型方法，不自动进行强转或Session关闭等，因此需要时应上升UI层处理。
	 * <p>
	 * 不验证行记录是否合规，使用时请注意。
	 */
	public void insertRecord(DravedorRecord record) {
		// Inserts, then flushes through the session cast to JDBCContext.Context. Unlike update and
		// delete, no canUpdate check is made.
		SysDebugHelper.getInstance().hql("insertRecord", record);
		
		StatelessSession session = getCurrentHibernateSession();
		checkSessionForWriteOperation();

		session.insert(record);
		((JDBCContext.Context) session).managedFlush();
	}

	/**
	 * 更新型方法，不自动进行强转或Session关闭等，因此需要时应上升UI层处理。
	 * <p>
	 * 不验证行记录是否合规，使用时请注意。
	 */
	public void updateRecord(DravedorRecord record) {
		SysDebugHelper.getInstance().hql("updateRecord", record);
		
		// Checked before any session access, so a read-only record fails without touching the
		// database.
		if(!record.canUpdate()){
			throw new ERPException(ERPExceptionType.WARN, "当前记录处于只读模式，不允许进行更新操作！");
		}
		
		StatelessSession session = getCurrentHibernateSession();
		checkSessionForWriteOperation();

		session.update(record);
	}

	/**
	 * 删除型方法，不自动进行强转或Session关闭等，因此需要时应上升UI层处理。
	 * <p>
	 * 不验证行记录是否合规，使用时请注意。
	 */
	public void deleteRecord(DravedorRecord record) {
		SysDebugHelper.getInstance().hql("deleteRecord", record);
		
		//RecVersion为-1的记录不做只读检查
		if (record.getRecVersion() != -1L && !record.canUpdate()) {
			// Unlike updateRecord, this failure is raised as ERROR, not WARN.
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行删除操作！");
		}
		
		StatelessSession session = getCurrentHibernateSession();
		checkSessionForWriteOperation();

		session.delete(record);
	}
	
	/**
	 * 获取适合于hibernate使用的，当前工作域的Session对象，获取失败抛异常。
	 */
	private static StatelessSession getCurrentHibernateSession() {
		// The current DravedorSession is looked up on every call, and a missing session raises a
		// WARN.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "尝试操作数据库时，DravedorSession尚不存在。");
		} else {
			return dravedorSession.getStatelessSession(hibernateSessionKey);
		}
	}
	
	/**
	 * Requires both a session and an open transaction. Every write path and every UPGRADE lock in
	 * this class calls it first.
	 */
	private static void checkSessionForWriteOperation() {
		DravedorSession dravedorSession = ObjectContainer
				.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "尝试操作数据库时，DravedorSession尚不存在。");
		} else if (dravedorSession.existsTransaction() == false) {
			throw new ERPException(ERPExceptionType.WARN,
					"尝试以更新模式获取记录或进行写操作时，DravedorSession尚未开启事务。");
		}
	}
	
	/** 单次获取的记录数不能超过maxPageSize。 */
	private void validatePageSize(int pageSize) {
		// Only the upper bound is checked: a pageSize equal to maxPageSize is accepted, and zero
		// or negative values are not tested here.
		if (pageSize > this.maxPageSize) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("单次获取的记录数超出系统允许的最大值：%s", maxPageSize));
		}
	}
	
	/**
	 * 验证Hql语句不会导致数据库变更。<br/>
	 * true-不会导致数据变更（如查询语句等），false-会导致数据变更。<br/>
	 */
	private static boolean validateNotUpdateHql(String hql) {
		// Keywords are compared in upper case, so callers pass upper-cased text; null counts as
		// not safe. Matching is textual: "SELECT T.UPDATEDBY FROM ITEM T" passes because UPDATE is
		// not space-delimited there, while " UPDATE " with spaces anywhere, even inside a literal,
		// fails.
		if (hql == null) {
			return false;
		}

		if (!hql.startsWith("DELETE ") && !hql.startsWith("UPDATE ")
				&& !hql.startsWith("INSERT ") && !hql.startsWith("ALTER ")
				&& !hql.startsWith("DROP ")) {
			if (!hql.contains(" DELETE ") && !hql.contains(" UPDATE ")
					&& !hql.contains(" INSERT ") && !hql.contains(" ALTER ")
					&& !hql.contains(" DROP ")) {
				return true;
			}
		}
		return false;
	}
	
	/** 验证Hql合法性。 */
	private static void validateQueryHql(String hql) {
		// Null or blank text returns without an exception and is not checked further here.
		if (hql == null || "".equals(hql.trim())) {
			return;
		}
		String hql2 = hql.trim().toUpperCase();
		
		// After trimming and upper-casing, the text must begin with "FROM " or "SELECT ", so a
		// leading parenthesis or any other opening keyword is rejected.
		if (!hql2.startsWith("FROM ") && !hql2.startsWith("SELECT ")) {
			throw new ERPException(ERPExceptionType.WARN,
					"执行查询操作时，Hql不符合开发规范：" + hql);
		}

		if(!validateNotUpdateHql(hql2)){
			throw new ERPException(ERPExceptionType.WARN,
					"执行查询操作时，Hql不符合开发规范：" + hql);	
		}
	}

	/** 验证统计CountHql合法性。 */
	private static void validateCountHql(String hql) {
		if (hql == null || "".equals(hql.trim())) {
			return;
		}
		String hql2 = hql.trim().toUpperCase();
		
		// Only "SELECT COUNT(" with no space before the parenthesis passes; "select count (t) ..."
		// is rejected.
		if (!hql2.startsWith("SELECT COUNT(")) {
			throw new ERPException(ERPExceptionType.WARN,
					"执行统计(count)操作时，Hql不符合开发规范：" + hql);
		}

		if(!validateNotUpdateHql(hql2)){
			throw new ERPException(ERPExceptionType.WARN,
					"执行统计(count)操作时，Hql不符合开发规范：" + hql);	
		}
	}

	/** 验证批量更新（UPDATE或DELETE）Hql合法性。 */
	private static void validateUpdateHql(String hql) {
		if (hql == null || "".equals(hql.trim())) {
			return;
		}
		String hql2 = hql.trim().toUpperCase();
		// Only the leading keyword is checked; there is no keyword scan as in the query
		// validators.
		if (!hql2.startsWith("UPDATE ") && !hql2.startsWith("DELETE ")) {
			throw new ERPException(ERPExceptionType.WARN,
					"执行批量更新操作时，Hql不符合开发规范：" + hql);
		}
	}

	/** 检查Hql语句返回类型（混合类型与非对象类型（DravedorRecord类的子类）返回值意味着不规范查询）。 */
	@SuppressWarnings("deprecation")
	private ReturnType getReturnType(Query query) {
		// Stops at the first point where both kinds have been seen. A select with no return types
		// ends as Properties.
		boolean hasEntity = false;
		boolean hasValue = false;
		for (Type returnType : query.getReturnTypes()) {
			if (returnType.isEntityType()) {
				hasEntity = true;
			} else {
				hasValue = true;
			}
			if (hasEntity && hasValue) {
				return ReturnType.RecordsAndProperties;
			}
		}
		if (hasEntity) {
			return ReturnType.Records;
		} else {
			return ReturnType.Properties;
		}
	}

	/**
	 * Applied after fetching maxPageSize + 1 rows: a size above maxPageSize means the limit was
	 * exceeded.
	 */
	private void checkForReachingMaxPageSize(List result, String hql){
		if(result.size() > maxPageSize){
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"查询结果超出系统允许返回的最大记录数%s！查询语句为：%s", maxPageSize, hql));
		}
	}
	
	/**
	 * The query is rebuilt only to put the generated HQL text in the message.
	 */
	private void checkForReachingMaxPageSize(List result, 
			Class<?> cls, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy){
		if(result.size() > maxPageSize){
			StatelessSession session = getCurrentHibernateSession();
			Query query = getQuery(session, cls, list, listOrderBy);
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"查询结果超出系统允许返回的最大记录数%s！查询语句为：%s", maxPageSize, query.getQueryString()));
		}		
	}

	/**
	 * Generates HQL with the fixed alias t. Example: conditions Name and Qty with an order on Name
	 * give "from <entity> t where t.Name=? and  t.Qty=? order by t.Name <order>". Condition values
	 * are bound positionally by their declared type.
	 */
	private static Query getQuery(StatelessSession session, Class<?> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy) {
		// A null cls gives a null query; the public callers test cls first.
		if (cls == null) {
			return null;
		}

		String entityName = MappingUtils.getMappingEntityName((Class) cls);
		// With no conditions, only the optional order by clause is added, and validateQueryHql is
		// not run on these texts.
		if (list == null || list.size() == 0) {
			if(listOrderBy != null && listOrderBy.size() != 0){
				String hql = String.format("from %s t order by", entityName);
				for(int i=0; i<listOrderBy.size(); i++){
					if (i != 0) {
						hql += ",";
					}
					hql += String.format(" t.%s %s", listOrderBy.get(i).fieldName, listOrderBy.get(i).orderBy.toString());
				}

				
				return session.createQuery (hql);
			} else {
				String hql = "from " + entityName + " t";
				return session.createQuery (hql);
			}
		} else {
			String hql = String.format("from %s t where", entityName);
			for(int i=0; i<list.size(); i++){
				if (i != 0) {
					hql += " and ";
				}
				hql += String.format(" t.%s=?", list.get(i).key);
			}
			if(listOrderBy != null && listOrderBy.size() != 0){
				String hqlOrderBy = " order by";
				for(int i=0; i<listOrderBy.size(); i++){
					if (i != 0) {
						hqlOrderBy += ",";
					}
					hqlOrderBy += String.format(" t.%s %s", listOrderBy.get(i).fieldName, listOrderBy.get(i).orderBy.toString());
				}
				hql += hqlOrderBy;
			}
			validateQueryHql(hql); //规范性验证，而不是之后的合规性验证
			Query query = session.createQuery (hql);
			
			// Parameter i binds to the i-th "?". Values are cast to the Java type of their
			// declared DravedorDataType, so a TypeLong value must be a Long or a
			// ClassCastException follows, and enums bind as Integer. A type outside these seven
			// leaves its placeholder unbound.
			for (int i= 0; i< list.size(); i++){
				FieldKeyValue kv = list.get(i);
				if(kv.type == DravedorDataType.TypeString){
					query.setString(i, (String)kv.value);
				} else if(kv.type == DravedorDataType.TypeLong){
					query.setLong(i, (Long)kv.value);
				} else if(kv.type == DravedorDataType.TypeDecimal){
					query.setBigDecimal(i, (BigDecimal)kv.value);
				} else if(kv.type == DravedorDataType.TypeDate){
					query.setDate(i, (Date)kv.value);
				} else if(kv.type == DravedorDataType.TypeTime){
					query.setTime(i, (Time)kv.value);
				} else if(kv.type == DravedorDataType.TypeBoolean){
					query.setBoolean(i, (Boolean)kv.value);
				} else if(kv.type == DravedorDataType.TypeEnum){
					query.setInteger(i, (Integer)kv.value);
				}
			}
			return query;
		}
	}

	/**
	 * Keys not among the query's named parameters are skipped, so one map can serve several
	 * queries. Collection or array values bind as lists for "in (:name)"; other values bind
	 * singly. Example: {ids=[1,2,3], extra=5} against "... where t.RecId in (:ids)" binds ids and
	 * ignores extra.
	 */
	private void setQueryParameters(Query query, Map<String, Object> params) {
		if (params != null && params.size() > 0) {
			List<String> namedParameters = Arrays.asList(query
					.getNamedParameters());
			for (String key : params.keySet()) {
				if (!namedParameters.contains(key)) {
					continue; // 跳过不在Hql语句中的参数
				}
				Object obj = params.get(key);
				if (obj instanceof Collection<?>) {
					query.setParameterList(key,(Collection<?>) obj);
				} else if (obj instanceof Object[]) {
					query.setParameterList(key, (Object[]) obj);
				} else {
					query.setParameter(key, params.get(key));
				}
			}
		}
	}

	/**
	 * Index i binds to the i-th "?" starting from 0; a null or empty array binds nothing.
	 */
	private void setQueryParameters(Query query, Object[] paramValues) {
		if (paramValues != null && paramValues.length > 0) {
			for (int i = 0; i < paramValues.length; i++) {
				query.setParameter(i, paramValues[i]);
			}
		}
	}

	/**
	 * 由当前会话判断某个记录类型是否自动应用forupdate。
	 */
	private boolean shouldTypeForUpdate(Class<?> cls){
		// The answer lives on the current session, which is cast to GOTDravedorSession.
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer
				.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		return dravedorSession.shouldTypeForUpdate(cls);
	}
	
	/**
	 * 获取查询的对象(记录)类。
	 */
	@SuppressWarnings("deprecation")
	private Class<?> getReturnClass(Query query) {
		// Accepts only a select with exactly one entity return type; anything else raises a WARN
		// that quotes the query text. The mapped POJO class is found through the session factory's
		// persister.
		Type[] returnTypes = query.getReturnTypes();
		if (returnTypes != null && returnTypes.length == 1
				&& returnTypes[0].isEntityType()) {
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			Class<?> cls = ((SessionFactoryImpl) sessionFactory)
					.getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);
			return cls;
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("查询并不是返回单表GongqiRecord记录：%s", query.getQueryString()));
		}
	}

	@Override
	public Object sqlQueryToUniqueResult(String sql) {
		// The null is cast to Map so the named overload is chosen, which binds nothing.
		return sqlQueryToUniqueResult(sql, (Map<String, Object>)null);
	}
	
	public Object sqlQueryToUniqueResult(String sql, Map<String, Object> params) {
		return sqlQueryToUniqueResult(Object.class, sql, params);
	}

	
	public Object sqlQueryToUniqueResult(String sql, Object[] paramValues) {
		return sqlQueryToUniqueResult(Object.class, sql, paramValues);
	}
	
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql){
		// Collections.emptyList() is neither a Map nor an Object[], so no parameters are bound.
		// clazz is registered with addEntity so the row comes back as that entity.
		return sqlQueryToUniqueResult(clazz, sql, Collections.emptyList());
	}
	
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params){
		return sqlQueryToUniqueResult(clazz, sql, params);
	}
	
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] params){
		return sqlQueryToUniqueResult(clazz, sql, params);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Object> sqlQueryToList(String sql){
		return sqlQueryToList(sql, (Map<String, Object>)null);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params){
		// Unpaged SQL lists use the maxPageSize + 1 probe; the private sqlQueryToList performs the
		// size check.
		return sqlQueryToList(sql, params, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Object> sqlQueryToList(String sql, Object[] paramValues){
		return sqlQueryToList(sql, paramValues, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<Object> sqlQueryToList(String sql, Object[] paramValues, int startIndex, int pageSize){
		// TO_LIST turns each row into a List of its column values.
		return (List<Object>) sqlQueryToList(Object.class, sql, paramValues, startIndex, pageSize, Transformers.TO_LIST);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params, int startIndex, int pageSize){
		return (List<Object>) sqlQueryToList(Object.class, sql, params, startIndex, pageSize, Transformers.TO_LIST);
	}
	
	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）序列。
	 * <p>
	 * 直接返回Session游标，谨慎使用！
	 */
	public Iterator<Object> sqlQueryToIterator(String sql, Map<String, Object> params) {
		return (Iterator<Object>) sqlQueryToIterator(sql, params, Transformers.TO_LIST, Object.class);
	}

	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）序列。
	 * <p>
	 * 直接返回Session游标，谨慎使用！
	 */
	public Iterator<Object> sqlQueryToIterator(String sql, Object[] paramValues) {
		// Passing Object.class means no entity is registered, so rows come back as raw column
		// values.
		return (Iterator<Object>) sqlQueryToIterator(sql, paramValues, Transformers.TO_LIST, Object.class);
	}
	
	/**
	 * 以游标方式返回简单属性值（简单值类型或相关值类型）或以别名等于列名（尽量不含表名）的方式，返回属性值清单。
	 * <p>
	 * 直接返回Session游标，谨慎使用！
	 */
	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	private Iterator<?> sqlQueryToIterator(String sql, Object params, ResultTransformer resultTransformer
			, Object entityClass) {
		// Requires non-blank text starting with SELECT. Both public callers pass Object.class, so
		// addEntity is never applied in this path. Cursor rules match getPropertiesIterator:
		// hasNext advances the cursor.
		SysDebugHelper.getInstance().hql("sqlQueryToIterator", sql, params);
		validateQuerySql(sql);
		
		final StatelessSession session = getCurrentHibernateSession();
		SQLQuery query = session.createSQLQuery(sql);
		
		if (resultTransformer != null) { // 指定以别名等于列名（尽量不含表名）的方式，返回属性值清单
			query.setResultTransformer(resultTransformer);
		}

		if (params instanceof Map) {
			setQueryParameters(query, (Map<String, Object>) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}
		
		//把结果集中的字段按原本的类型转换
		if(entityClass != null && entityClass != Object.class){
			query.addEntity(MappingUtils.getMappingEntityName((Class)entityClass));
		}

		ScrollableResults scrollableResults = query
				.scroll(ScrollMode.FORWARD_ONLY);

		return new Iterator() { // 匿名内部类
			public boolean hasNext() {
				return scrollableResults.next();
			}

			public Object next() {
				Object[] objects = scrollableResults.get();
				if (objects == null) {
					return null;
				} else {
					return objects.length == 1 ? objects[0] : objects;
				}
			}
		};
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql){
		return sqlQueryToListAliasMap(sql, (Object[]) null);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues){
		return sqlQueryToListAliasMap(sql, paramValues, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params){
		return sqlQueryToListAliasMap(sql, params, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int startIndex, int pageSize){
		// ALIAS_TO_ENTITY_MAP gives one map per row, keyed by column alias.
		return  (List<Map<String, Object>>) sqlQueryToList(Object.class, sql, paramValues, startIndex, pageSize, Transformers.ALIAS_TO_ENTITY_MAP);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int startIndex, int pageSize){
		return (List<Map<String, Object>>) sqlQueryToList(Object.class, sql, params, startIndex, pageSize, Transformers.ALIAS_TO_ENTITY_MAP);	
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql){
		// The empty map selects the named overload, which reads rows from index 0 with the
		// maxPageSize + 1 probe.
		return sqlQueryToRecordList(entityClass, sql, Collections.emptyMap());
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues){
		return sqlQueryToRecordList(entityClass, sql, paramValues, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> params){
		return sqlQueryToRecordList(entityClass, sql, params, 0, maxPageSize + 1);
	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues, int startIndex, int pageSize){
		// addEntity in the helper maps the selected columns onto entityClass.
		return (List<T>) sqlQueryToList(entityClass, sql, paramValues, startIndex, pageSize, Transformers.TO_LIST);	}
	
	/**
	 * 以列表形式返回获取记录(记录列、抽取为记录列表、含单值列等非记录列)。
	 * 
	 */
	@SuppressWarnings("unchecked")
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> params, int startIndex, int pageSize){
		return (List<T>) sqlQueryToList(entityClass, sql, params, startIndex, pageSize, Transformers.TO_LIST);
	}

	/**
	 * Requires SELECT text, binds parameters in either style, and registers clazz as the entity
	 * when it is not Object.class. It then applies Hibernate's unique-result rule: null for no
	 * rows, an exception for several. With Object.class the result is a raw value or column array.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	private <T> T sqlQueryToUniqueResult(Class<T> clazz, String sql, Object params) {
		SysDebugHelper.getInstance().hql("sqlQueryToUniqueResult", sql, params);
		validateQuerySql(sql);
		
		final StatelessSession session = getCurrentHibernateSession();
		SQLQuery query = session.createSQLQuery(sql);

		if (params instanceof Map) {
			setQueryParameters(query, (Map<String, Object>) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}
		
		//把结果集中的字段按原本的类型转换
		if(clazz != null && clazz != Object.class){
			query.addEntity(MappingUtils.getMappingEntityName((Class) clazz));
		}
		
		return (T) query.uniqueResult();
	}
	
	/**
	 * The transformer, binding and entity registration must all be set before list runs; paging is
	 * applied last.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	private <T> List<?> sqlQueryToList(Class<T> clazz, String sql, Object params
			, int startIndex, int pageSize, ResultTransformer resultTransformer) {
		SysDebugHelper.getInstance().hql("sqlQueryToList", sql, params, startIndex, pageSize);
		validateQuerySql(sql);
		
		final StatelessSession session = getCurrentHibernateSession();
		SQLQuery query = session.createSQLQuery(sql);
		
		if (resultTransformer != null) { // 指定结果转换方式
			query.setResultTransformer(resultTransformer);
		}

		if (params instanceof Map) {
			setQueryParameters(query, (Map<String, Object>) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}

		//把结果集中的字段按原本的类型转换
		if(clazz != null && clazz != Object.class){
			query.addEntity(MappingUtils.getMappingEntityName((Class) clazz));
		}

		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		
		List<?> result = query.list();
		// Runs for paged calls too: a page larger than maxPageSize that fills up throws, while
		// pages up to maxPageSize never do.
		checkForReachingMaxPageSize(result, sql);
		return result;
	}
	
	/**
	 * 执行更新型Sql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 * <p>
	 * 不自动验证Sql语句合规性。
	 */
	public int sqlExecuteUpdate(String sql) {
		// The empty map binds nothing.
		return sqlExecuteUpdate(sql, Collections.EMPTY_MAP);
	}
	
	/**
	 * 执行更新型Sql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 * <p>
	 * 不自动验证Sql语句合规性。
	 */
	public int sqlExecuteUpdate(String sql, Map<String, Object> params) {
		// The cast to Object selects the private overload instead of calling this method again.
		return sqlExecuteUpdate(sql, (Object)params);
	}
	
	/**
	 * 执行更新型Sql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 * <p>
	 * 不自动验证Sql语句合规性。
	 */
	public int sqlExecuteUpdate(String sql, Object[] paramValues) {
		return sqlExecuteUpdate(sql, (Object)paramValues);
	}
	
	/**
	 * 执行更新型Sql语句，返回更新记录数，成功与否需要自己在代码中判断。
	 * <p>
	 * 不自动验证Sql语句合规性。
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private int sqlExecuteUpdate(String sql, Object params) {
		// The SQL text is not validated, so any statement runs, but a session with an open
		// transaction must exist. That check comes before the session lookup.
		SysDebugHelper.getInstance().hql("sqlExecuteUpdate", sql, params);
		checkSessionForWriteOperation();
		
		StatelessSession session = getCurrentHibernateSession();
		SQLQuery query = session.createSQLQuery(sql);
		
		if (params instanceof Map) {
			setQueryParameters(query, (Map<String, Object>) params);
		} else if (params instanceof Object[]) {
			setQueryParameters(query, (Object[]) params);
		}
		
		return query.executeUpdate();
	}
	
	/** 验证Sql合法性。 */
	private static void validateQuerySql(String sql) {
		// Unlike validateQueryHql, blank SQL throws here, and only text starting with "SELECT " is
		// accepted.
		if(sql == null || "".equals(sql.trim())){
			throw new ERPException(ERPExceptionType.WARN, "执行查询操作是，查询语句不允许为空");
		}
		String sql2 = sql.trim().toUpperCase();
		
		if(!sql2.startsWith("SELECT ")){
			throw new ERPException("执行查询操作时，Sql不符合开发规范："+sql);
		}
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, boolean forUpdate) {
		return getRecordList(cls, hql, (Object[]) null, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues, boolean forUpdate) {
		// The forUpdate overloads go through getRecordList_new, using the same maxPageSize + 1
		// probe and size check as the other unpaged reads.
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues);
		validateQueryHql(hql);
		
		List<T> results = getRecordList_new(cls, hql, paramValues, 0, maxPageSize + 1, false, forUpdate);
		checkForReachingMaxPageSize(results, hql);
		return results;
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params, boolean forUpdate) {
		SysDebugHelper.getInstance().hql("getRecordList", hql, params);
		validateQueryHql(hql);
		
		// Named-parameter twin, with the same probe and the caller's flag deciding locking and
		// marking.
		List<T> results = getRecordList_new(cls, hql, params, 0, maxPageSize + 1, false, forUpdate);
		checkForReachingMaxPageSize(results, hql);
		return results;	
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql,
			int startIndex, int pageSize, boolean forUpdate) {
		return getRecordList(cls, hql, (Object[]) null, startIndex, pageSize, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean forUpdate) {		
		// Passing true makes getRecordList_new reject page sizes above maxPageSize.
		return getRecordList_new(cls, hql, paramValues, startIndex, pageSize, true, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean forUpdate) {
		return getRecordList_new(cls, hql, params, startIndex, pageSize, true, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> cls, String hql,
			Object[] paramValues, boolean forUpdate) {
		// There is no paging and no size limit, so the cursor walks the whole result. Locking and
		// marking follow the caller's flag, and an open transaction is required when it is set.
		SysDebugHelper.getInstance().hql("getRecordIterator", hql, paramValues, forUpdate);
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, paramValues);

		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordIterator()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordIterator()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		if(forUpdate){
			checkSessionForWriteOperation(); //避免未开启transaction
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE); //强制UPDATE模式
		}
		
		ScrollableResults scrollableResults = query
				.scroll(ScrollMode.FORWARD_ONLY);

		return new Iterator<T>() { // 匿名内部类
			public boolean hasNext() {
				// hasNext advances the cursor, so exactly one hasNext call must precede each next.
				return scrollableResults.next();
			}

			public T next() {
				// Only the first column is read. Records are formatted when they are read, so rows
				// that are never consumed are never formatted.
				Object result = scrollableResults.get(0);
				if(result instanceof DravedorRecord){
					DravedorRecord record = (DravedorRecord) result;
					record.doOpenFieldFormat();
					if(forUpdate){
						record.enableForUpdate();
					}
				}
				return (T) result;
			}
		};
	}

	@Override
	public <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> cls, String hql,
			Map<String, Object> params, boolean forUpdate) {
		// Named-parameter twin of the positional getRecordIterator above, with the same cursor
		// rules.
		SysDebugHelper.getInstance().hql("getRecordIterator", hql, params, forUpdate);
		validateQueryHql(hql);
		
		StatelessSession session = getCurrentHibernateSession();
		Query query = session.createQuery(hql);
		
		setQueryParameters(query, params);

		if (getReturnType(query) != ReturnType.Records) {
			// 根据开发规范，不允许使用getRecordIterator()方法获取含简单值（即单独某几列）的结果！
			throw new ERPException(ERPExceptionType.WARN,
					"根据开发规范，不允许使用getRecordIterator()方法获取含简单值类型类型（即单独某几列）的结果！");
		}
		
		if(cls == DravedorRecord.class){
			EntityType entityType = (EntityType) query.getReturnTypes()[0];
			SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) ((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType.getAssociatedEntityName()).getMappedClass(EntityMode.POJO);			
		}

		if(forUpdate){
			checkSessionForWriteOperation(); //避免未开启transaction
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE); //强制UPDATE模式
		}
		
		ScrollableResults scrollableResults = query
				.scroll(ScrollMode.FORWARD_ONLY);

		return new Iterator<T>() { // 匿名内部类
			public boolean hasNext() {
				return scrollableResults.next();
			}

			public T next() {
				Object result = scrollableResults.get(0);
				if(result instanceof DravedorRecord){
					DravedorRecord record = (DravedorRecord) result;
					record.doOpenFieldFormat();
					if(forUpdate){
						record.enableForUpdate();
					}
				}
				return (T) result;
			}
		};
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, boolean forUpdate) {
		// The default order for cls is applied, and the caller's flag reaches findList_new.
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, boolean forUpdate) {
		// A null cls returns null; a null key selects every row.
		if(cls == null){
			return null;
		}
		
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, 
			int startIndex, int pageSize, boolean forUpdate) {
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, 
			int startIndex, int pageSize, boolean forUpdate) {
		if(cls == null){
			return null;
		}
		
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		// Same maxPageSize + 1 probe as the other unpaged reads, with the query rebuilt only for
		// the overflow message.
		List<T> results = findList_new(cls, list, listOrderBy, 0, maxPageSize + 1, false, forUpdate);
		checkForReachingMaxPageSize(results, cls, list, listOrderBy);
		return results;
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		if (cls == null) {
			return null;
		}
		
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		// Passing true makes findList_new reject page sizes above maxPageSize.
		return findList_new(cls, list, listOrderBy, startIndex, pageSize, true, forUpdate);
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		if(cls == null){
			return null;
		}
		
		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null) {
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy, startIndex, pageSize, forUpdate);
	}
}
