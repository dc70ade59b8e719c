/*
 * Exposes the current data area's DAO through static calls, so callers can query and change
 * records without holding a DAO reference. Every public method first calls getDao(). That method
 * looks up the DAO instance for the current data area in DataAreaObjectContainer and throws an
 * ERPException when none is found. The method then forwards its own arguments to the matching DAO
 * method and returns the result unchanged; the only addition is an empty Map in the three
 * parameterless iterator calls. The overloads form families that differ in how parameters are
 * given (none, a positional Object array or a named Map), whether paging bounds are passed, and
 * whether a lockRecord flag is passed.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Final and made only of static methods with no fields, so nothing is cached between calls and
 * each call resolves the DAO anew through getDao().
 */
public final class DAOHelper {

	/**
	 * Reports the DAO's list-size limit; no method in this class applies it, so callers that page
	 * with startIndex and maxNum must read it and pass suitable bounds themselves.
	 */
	public static int getMaxListSize() {
		return getDao().getMaxListSize();
	}

	/**
	 * The class token tabClass both selects the record type and, through the generic bound on
	 * DravedorRecord, fixes the list's element type, so callers need no cast.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql) {
		return getDao().getRecordList(tabClass, hsql);
	}

	/**
	 * Positional form: the values array is handed over as the same reference, so its order must
	 * match what the DAO expects for hsql; a null array is not checked here.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql, final Object[] values) {
		return getDao().getRecordList(tabClass, hsql, values);
	}

	/**
	 * Named form: the Map keys name the query's parameters; the map is passed on as given, with no
	 * copy made by this helper.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql, final Map<String, Object> params) {
		return getDao().getRecordList(tabClass, hsql, params);
	}

	/**
	 * Paged form: startIndex and maxNum are forwarded without any range check, so zero, negative
	 * or oversized values reach the DAO exactly as given.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final int startIndex, final int maxNum) {
		return getDao().getRecordList(cls, hql, startIndex, maxNum);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final Object[] params, final int startIndex,
			final int maxNum) {
		return getDao().getRecordList(cls, hql, params, startIndex, maxNum);
	}

	/**
	 * Combines named parameters with paging; argument order matches the DAO method, so swapping
	 * startIndex and maxNum here would compile and silently change the page.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final Map<String, Object> params,
			final int startIndex, final int maxNum) {
		return getDao().getRecordList(cls, hql, params, startIndex, maxNum);
	}

	/**
	 * Untyped counterpart of getRecordList: no class token is passed and each row comes back as an
	 * Object array, which callers index and cast themselves.
	 */
	public static List<Object[]> getRecordsList(final String hql) {
		return getDao().getRecordsList(hql);
	}

	public static List<Object[]> getRecordsList(final String hql, final Object[] params) {
		return getDao().getRecordsList(hql, params);
	}

	public static List<Object[]> getRecordsList(final String hql, final Map<String, Object> params) {
		return getDao().getRecordsList(hql, params);
	}

	public static List<Object[]> getRecordsList(final String hql, final int startIndex, final int maxNum) {
		return getDao().getRecordsList(hql, startIndex, maxNum);
	}

	/**
	 * Most specific getRecordsList form; like the rest, it adds no handling of an empty result or
	 * a failing query, so DAO exceptions propagate to the caller.
	 */
	public static List<Object[]> getRecordsList(final String hql, final Object[] params, final int startIndex, final int maxNum) {
		return getDao().getRecordsList(hql, params, startIndex, maxNum);
	}

	public static List<Object[]> getRecordsList(final String hql, final Map<String, Object> params, final int startIndex, final int maxNum) {
		return getDao().getRecordsList(hql, params, startIndex, maxNum);
	}

	/**
	 * Returns a raw List, so element types are unchecked at compile time and each element must be
	 * cast by the caller.
	 */
	public static List getPropertiesList(final String hql) {
		return getDao().getPropertiesList(hql);
	}

	/**
	 * With no parameters of its own, it passes Collections.emptyMap() and so reaches the DAO's
	 * Map-based iterator method; that map is immutable, so any attempt to add to it fails with
	 * UnsupportedOperationException.
	 */
	public static Iterator<?> getPropertiesIterator(final String hql) {
		return getDao().getPropertiesIterator(hql, Collections.emptyMap());
	}

	public static List getPropertiesList(final String hql, final Object[] params) {
		return getDao().getPropertiesList(hql, params);
	}

	/**
	 * Iterator form of getPropertiesList with positional parameters; how rows are fetched during
	 * iteration is left to the DAO.
	 */
	public static Iterator<?> getPropertiesIterator(final String hql, final Object[] params) {
		return getDao().getPropertiesIterator(hql, params);
	}

	public static List getPropertiesList(final String hql, final Map<String, Object> params) {
		return getDao().getPropertiesList(hql, params);
	}

	public static Iterator<?> getPropertiesIterator(final String hql, final Map<String, Object> params) {
		return getDao().getPropertiesIterator(hql, params);
	}

	/**
	 * Paged raw-list form; bounds are passed straight through, as in the typed paged variants.
	 */
	public static List getPropertiesList(final String hql, final int startIndex, final int maxNum) {
		return getDao().getPropertiesList(hql, startIndex, maxNum);
	}

	public static List getPropertiesList(final String hql, final Object[] params, final int startIndex, final int maxNum) {
		return getDao().getPropertiesList(hql, params, startIndex, maxNum);
	}

	public static List getPropertiesList(final String hql, final Map<String, Object> params, final int startIndex, final int maxNum) {
		return getDao().getPropertiesList(hql, params, startIndex, maxNum);
	}

	/**
	 * Each row arrives as a Map from String keys to values instead of an array, so callers read
	 * columns by key rather than by position.
	 */
	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql) {
		return getDao().getPropertiesListAliasMap(hql);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql, final Object[] params) {
		return getDao().getPropertiesListAliasMap(hql, params);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql, final Map<String, Object> params) {
		return getDao().getPropertiesListAliasMap(hql, params);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql, final int startIndex, final int maxNum) {
		return getDao().getPropertiesListAliasMap(hql, startIndex, maxNum);
	}

	/**
	 * Paged alias-map form with positional parameters; the returned list is whatever the DAO
	 * produces, with no wrapping added here.
	 */
	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql, final Object[] params, final int startIndex,
			final int maxNum) {
		return getDao().getPropertiesListAliasMap(hql, params, startIndex, maxNum);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(final String hql, final Map<String, Object> params, final int startIndex,
			final int maxNum) {
		return getDao().getPropertiesListAliasMap(hql, params, startIndex, maxNum);
	}

	/**
	 * The count is an int from the DAO; this helper neither checks it nor widens it.
	 */
	public static int getListCounts(final String hql) {
		return getDao().getListCounts(hql);
	}

	public static int getListCounts(final String hql, final Object[] params) {
		return getDao().getListCounts(hql, params);
	}

	public static int getListCounts(final String hql, final Map<String, Object> params) {
		return getDao().getListCounts(hql, params);
	}

	/**
	 * Returns a single value typed as Object; callers cast to the type they expect, and a mismatch
	 * shows up as a ClassCastException at that cast.
	 */
	public static Object getUniqueResult(final String hsql) {
		return getDao().getUniqueResult(hsql);
	}

	public static Object getUniqueResult(final String hql, final Object[] values) {
		return getDao().getUniqueResult(hql, values);
	}

	public static Object getUniqueResult(final String hsql, final Map<String, Object> params) {
		return getDao().getUniqueResult(hsql, params);
	}

	/**
	 * Typed single-record lookup: tabClass fixes the return type T, so the result needs no cast.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql) {
		return getDao().getUniqueRecord(tabClass, hsql);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql, final Object[] values) {
		return getDao().getUniqueRecord(tabClass, hsql, values);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql, final Map<String, Object> params) {
		return getDao().getUniqueRecord(tabClass, hsql, params);
	}

	/**
	 * Adds the lockRecord flag, passed through unchanged; what locking it requests is decided
	 * entirely by the DAO.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql, final boolean lockRecord) {
		return getDao().getUniqueRecord(tabClass, hsql, lockRecord);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql, final Object[] values,
			final boolean lockRecord) {
		return getDao().getUniqueRecord(tabClass, hsql, values, lockRecord);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(final Class<T> tabClass, final String hsql, final Map<String, Object> params,
			final boolean lockRecord) {
		return getDao().getUniqueRecord(tabClass, hsql, params, lockRecord);
	}

	/**
	 * The id is a boxed Long, so a null id can be passed and is forwarded without a check.
	 */
	public static <T extends DravedorRecord> T findByRecId(final Class<T> clazz, final Long id) {
		return getDao().findByRecId(clazz, id);
	}

	public static <T extends DravedorRecord> T findByRecId(final Class<T> clazz, final Long id, final boolean lockRecord) {
		return getDao().findByRecId(clazz, id, lockRecord);
	}

	/**
	 * First-result lookup with no parameters; the value is returned as Object, exactly as the DAO
	 * gives it.
	 */
	public static Object getFirstResult(final String hql) {
		return getDao().getFirstResult(hql);
	}

	public static Object getFirstResult(final String hql, final Object[] values) {
		return getDao().getFirstResult(hql, values);
	}

	public static Object getFirstResult(final String hql, final Map<String, Object> params) {
		return getDao().getFirstResult(hql, params);
	}

	/**
	 * Returns the int the DAO reports for the update; hsql and values are forwarded unchanged, and
	 * there is no parameterless overload of this name in this class.
	 */
	public static int executeUpdate(final String hsql, final Object[] values) {
		return getDao().executeUpdate(hsql, values);
	}

	public static int executeUpdate(final String hsql, final Map<String, Object> params) {
		return getDao().executeUpdate(hsql, params);
	}

	/**
	 * The whole records list goes to the DAO in one call; an empty or null list is not filtered
	 * out here.
	 */
	public static <T extends DravedorRecord> void batchInsertRecords(final List<T> records) {
		getDao().batchInsertRecords(records);
	}

	public static <T extends DravedorRecord> void batchUpdateRecords(final List<T> records) {
		getDao().batchUpdateRecords(records);
	}

	/**
	 * Batch delete takes the same list shape as insert and update, so one list can be fed to any
	 * of the three.
	 */
	public static <T extends DravedorRecord> void batchDeleteRecords(final List<T> records) {
		getDao().batchDeleteRecords(records);
	}

	/**
	 * Looks up one record by a single field: key is a String naming the field and value may be any
	 * Object.
	 */
	public static <T extends DravedorRecord> T findRecord(final Class<T> clazz, final String key, final Object value) {
		return getDao().findRecord(clazz, key, value);
	}

	public static <T extends DravedorRecord> T findRecord(final Class<T> clazz, final String key, final Object value, final boolean lockRecord) {

		return getDao().findRecord(clazz, key, value, lockRecord);
	}

	/**
	 * Multi-field form: a list of FieldKeyValue pairs replaces the single key and value; its order
	 * and emptiness are not checked here.
	 */
	public static <T extends DravedorRecord> T findRecord(final Class<T> clazz, final List<FieldKeyValue> keyValues) {
		return getDao().findRecord(clazz, keyValues);
	}

	public static <T extends DravedorRecord> T findRecord(final Class<T> clazz, final List<FieldKeyValue> keyValues, final boolean lockRecord) {
		return getDao().findRecord(clazz, keyValues, lockRecord);
	}

	/**
	 * List counterpart of findRecord; the same key and value inputs yield all matches instead of
	 * one record.
	 */
	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues) {
		return getDao().findList(clazz, keyValues);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value) {
		return getDao().findList(clazz, key, value);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues, final int startIndex,
			final int maxNum) {
		return getDao().findList(clazz, keyValues, startIndex, maxNum);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value, final int startIndex,
			final int maxNum) {
		return getDao().findList(clazz, key, value, startIndex, maxNum);
	}

	/**
	 * Adds a list of FieldOrderBy entries that is forwarded as is; order among the entries is
	 * kept, since the list reference is passed unchanged.
	 */
	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues,
			final List<FieldOrderBy> orderBys) {
		return getDao().findList(clazz, keyValues, orderBys);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value,
			final List<FieldOrderBy> orderBys) {
		return getDao().findList(clazz, key, value, orderBys);
	}

	/**
	 * Filter, ordering and paging together; each argument keeps its position in the DAO's
	 * signature.
	 */
	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues, final List<FieldOrderBy> orderBys,
			final int startIndex, final int maxNum) {
		return getDao().findList(clazz, keyValues, orderBys, startIndex, maxNum);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value,
			final List<FieldOrderBy> orderBys, final int startIndex, final int maxNum) {
		return getDao().findList(clazz, key, value, orderBys, startIndex, maxNum);
	}

	/**
	 * The sql family forwards to separate DAO methods whose names begin with sql, so the same
	 * string sent here reaches a different DAO method than when sent to getUniqueResult.
	 */
	public static Object sqlQueryToUniqueResult(final String sql) {
		return getDao().sqlQueryToUniqueResult(sql);
	}

	public static Object sqlQueryToUniqueResult(final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToUniqueResult(sql, params);
	}

	public static Object sqlQueryToUniqueResult(final String sql, final Object[] params) {
		return getDao().sqlQueryToUniqueResult(sql, params);
	}

	/**
	 * Typed single-record counterpart of sqlQueryToUniqueResult; clazz fixes the return type.
	 */
	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(final Class<T> clazz, final String sql) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql);
	}

	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(final Class<T> clazz, final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql, params);
	}

	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(final Class<T> clazz, final String sql, final Object[] params) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql, params);
	}

	/**
	 * Returns List<Object>, so each element's actual type depends on the query and is cast by the
	 * caller.
	 */
	public static List<Object> sqlQueryToList(final String sql) {
		return getDao().sqlQueryToList(sql);
	}

	/**
	 * Its name differs from the two sqlQueryToIterator overloads below, so callers must use this
	 * exact spelling; it supplies Collections.emptyMap() and forwards to the DAO's
	 * sqlQueryToIterator.
	 */
	public static Iterator<Object> sqlQueryToIterrator(final String sql) {
		return getDao().sqlQueryToIterator(sql, Collections.emptyMap());
	}

	public static List<Object> sqlQueryToList(final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToList(sql, params);
	}

	public static Iterator<Object> sqlQueryToIterator(final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToIterator(sql, params);
	}

	public static List<Object> sqlQueryToList(final String sql, final Object[] params) {
		return getDao().sqlQueryToList(sql, params);
	}

	public static Iterator<Object> sqlQueryToIterator(final String sql, final Object[] params) {
		return getDao().sqlQueryToIterator(sql, params);
	}

	/**
	 * Paged sql list form; like the other paged methods, bounds are not validated here.
	 */
	public static List<Object> sqlQueryToList(final String sql, final Object[] params, final int startIndex, final int maxNum) {
		return getDao().sqlQueryToList(sql, params, startIndex, maxNum);
	}

	public static List<Object> sqlQueryToList(final String sql, final Map<String, Object> params, final int startIndex, final int maxNum) {
		return getDao().sqlQueryToList(sql, params, startIndex, maxNum);
	}

	/**
	 * Sql counterpart of getPropertiesListAliasMap, each row a Map keyed by String.
	 */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(final String sql) {
		return getDao().sqlQueryToListAliasMap(sql);
	}

	public static List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Object[] params) {
		return getDao().sqlQueryToListAliasMap(sql, params);
	}

	public static List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToListAliasMap(sql, params);
	}

	public static List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Object[] params, final int startIndex,
			final int maxNum) {
		return getDao().sqlQueryToListAliasMap(sql, params, startIndex, maxNum);
	}

	public static List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Map<String, Object> params, final int startIndex,
			final int maxNum) {
		return getDao().sqlQueryToListAliasMap(sql, params, startIndex, maxNum);
	}

	/**
	 * Returns typed records from an sql query; entityClass selects the record type and the list's
	 * element type.
	 */
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(final Class<T> entityClass, final String sql) {
		return getDao().sqlQueryToRecordList(entityClass, sql);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(final Class<T> entityClass, final String sql, final Object[] params) {
		return getDao().sqlQueryToRecordList(entityClass, sql, params);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(final Class<T> entityClass, final String sql, final Map<String, Object> params) {
		return getDao().sqlQueryToRecordList(entityClass, sql, params);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(final Class<T> entityClass, final String sql, final Object[] params,
			final int startIndex, final int maxNum) {
		return getDao().sqlQueryToRecordList(entityClass, sql, params, startIndex, maxNum);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(final Class<T> entityClass, final String sql, final Map<String, Object> params,
			final int startIndex, final int maxNum) {
		return getDao().sqlQueryToRecordList(entityClass, sql, params, startIndex, maxNum);
	}

	/**
	 * Update through the sql path; the returned int is whatever the DAO reports.
	 */
	public static int sqlExecuteUpdate(final String sql) {
		return getDao().sqlExecuteUpdate(sql);
	}

	public static int sqlExecuteUpdate(final String sql, final Map<String, Object> params) {
		return getDao().sqlExecuteUpdate(sql, params);
	}

	public static int sqlExecuteUpdate(final String sql, final Object[] params) {
		return getDao().sqlExecuteUpdate(sql, params);
	}

	/**
	 * Lock-aware overloads of getRecordList begin here: same dispatch as the earlier ones, with
	 * lockRecord appended as the last argument.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql, final boolean lockRecord) {
		return getDao().getRecordList(tabClass, hsql, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql, final Object[] values,
			final boolean lockRecord) {
		return getDao().getRecordList(tabClass, hsql, values, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> tabClass, final String hsql, final Map<String, Object> params,
			final boolean lockRecord) {
		return getDao().getRecordList(tabClass, hsql, params, lockRecord);
	}

	/**
	 * Paging and locking together; startIndex and maxNum come before lockRecord, matching the
	 * DAO's order.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final int startIndex, final int maxNum,
			final boolean lockRecord) {
		return getDao().getRecordList(cls, hql, startIndex, maxNum, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final Object[] params, final int startIndex,
			final int maxNum, final boolean lockRecord) {
		return getDao().getRecordList(cls, hql, params, startIndex, maxNum, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(final Class<T> cls, final String hql, final Map<String, Object> params,
			final int startIndex, final int maxNum, final boolean lockRecord) {
		return getDao().getRecordList(cls, hql, params, startIndex, maxNum, lockRecord);
	}

	/**
	 * Parameterless form supplies Collections.emptyMap(), so it reaches the DAO's Map-based
	 * getRecordIterator together with the lock flag.
	 */
	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(final Class<T> tabClass, final String hsql, final boolean lockRecord) {
		return getDao().getRecordIterator(tabClass, hsql, Collections.emptyMap(), lockRecord);
	}

	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(final Class<T> tabClass, final String hsql, final Object[] values,
			final boolean lockRecord) {
		return getDao().getRecordIterator(tabClass, hsql, values, lockRecord);
	}

	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(final Class<T> tabClass, final String hsql, final Map<String, Object> params,
			final boolean lockRecord) {
		return getDao().getRecordIterator(tabClass, hsql, params, lockRecord);
	}

	/**
	 * Lock-aware findList overloads start here, mirroring the unlocked ones above with lockRecord
	 * added at the end.
	 */
	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues, final boolean lockRecord) {
		return getDao().findList(clazz, keyValues, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value, final boolean lockRecord) {
		return getDao().findList(clazz, key, value, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues, final int startIndex,
			final int maxNum, final boolean lockRecord) {
		return getDao().findList(clazz, keyValues, startIndex, maxNum, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value, final int startIndex,
			final int maxNum, final boolean lockRecord) {
		return getDao().findList(clazz, key, value, startIndex, maxNum, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues,
			final List<FieldOrderBy> orderBys, final boolean lockRecord) {
		return getDao().findList(clazz, keyValues, orderBys, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value,
			final List<FieldOrderBy> orderBys, final boolean lockRecord) {
		return getDao().findList(clazz, key, value, orderBys, lockRecord);
	}

	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final List<FieldKeyValue> keyValues, final List<FieldOrderBy> orderBys,
			final int startIndex, final int maxNum, final boolean lockRecord) {
		return getDao().findList(clazz, keyValues, orderBys, startIndex, maxNum, lockRecord);
	}

	/**
	 * Widest findList form: single key and value, ordering, paging and lock, all forwarded in the
	 * DAO's argument order.
	 */
	public static <T extends DravedorRecord> List<T> findList(final Class<T> clazz, final String key, final Object value,
			final List<FieldOrderBy> orderBys, final int startIndex, final int maxNum, final boolean lockRecord) {
		return getDao().findList(clazz, key, value, orderBys, startIndex, maxNum, lockRecord);
	}

	/**
	 * Resolves the DAO on every call instead of caching it, so each helper call uses whatever DAO
	 * the current data area holds at that moment.
	 */
	private static DAO getDao() {
		// Asks the container for the current data area's instance of the DAO class; null means
		// none is available there.
		final DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
		// Without this check a missing DAO would surface as a NullPointerException in the calling
		// helper; checking here turns it into a typed ERPException.
		if (null == dao) {
			// Thrown with the WARN type and a message saying the DAO could not be obtained; no
			// public method catches it, so it reaches the caller.
			throw new ERPException(ERPExceptionType.WARN, "获取DAO失败");
		}
		return dao;
	}
}
