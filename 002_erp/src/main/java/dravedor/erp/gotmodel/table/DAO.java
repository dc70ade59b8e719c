/*
 * Declares the single contract callers use to read and write persisted data, with no fields of its
 * own, so any connection, session or cache state lives in implementations. Requests go in as a
 * query or sql string and results come back in one of several shapes: untyped lists, Object[]
 * rows, String-keyed maps, iterators, single values or typed DravedorRecord subclasses. Most
 * members are overloads of one operation that differ only in how bind values are passed (none, a
 * positional Object[] or a name-keyed Map), whether a firstResult/maxResults window is given, and
 * whether an associationLazy flag is passed. Writes go through the int-returning update methods
 * and through record insert, update and delete, singly or as lists.
 */
package dravedor.erp.gotmodel.table;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据库访问服务接口
 */
public interface DAO {
    int getMaxListSize();

    List<?> getList(final String query);

    // The Object[] list may cause problem if it is made up of arrays
    @Deprecated
    List getList(final String query, final Object[] queryValues);

    /**
     * Deprecated, although the same Map binding stays available in the non-deprecated overload
     * that also takes a window, so callers moving off this form keep their named values.
     */
    @Deprecated
    List getList(final String query, final Map<String, Object> queryValues);

    // The first & max results
    @Deprecated
    List getList(final String query, final int firstResult, final int maxResults);

    // The Object[] list may cause problem if it is made up of arrays
    @Deprecated
    List getList(final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    /**
     * The only getList overload that binds named values, takes a window and is not deprecated.
     * firstResult and maxResults are plain ints, so the interface puts no bounds on them, and zero
     * or negative values are left entirely to the implementation.
     */
    List<?> getList(final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final boolean associationLazy);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Object[] queryValues);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Object[] queryValues, final boolean associationLazy);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Map<String, Object> queryValues);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Map<String, Object> queryValues, final boolean associationLazy);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Object[] queryValues, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClazz, final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults, final boolean associationLazy);

    /**
     * Each element is typed as Object[], so a caller indexes into every row by position rather
     * than casting a single value. None of the six getRecordsList overloads is deprecated, and
     * they repeat the three binding forms with and without a window.
     */
    List<Object[]> getRecordsList(final String query);

    /**
     * Positional variant. Element i of queryValues is the only link to the i-th placeholder,
     * because the signature carries no names.
     */
    List<Object[]> getRecordsList(final String query, final Object[] queryValues);

    /**
     * Named variant. Map keys must match the parameter names written in the query string; the
     * interface does not check that match.
     */
    List<Object[]> getRecordsList(final String query, final Map<String, Object> queryValues);

    /**
     * Windowed form without bind values. The firstResult/maxResults pair is passed through
     * unchanged, with no range enforced here.
     */
    List<Object[]> getRecordsList(final String query, final int firstResult, final int maxResults);

    List<Object[]> getRecordsList(final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    List<Object[]> getRecordsList(final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Start of the getPropertiesList family, whose elements are typed only as wildcard. Its
     * overloads are split by the record iterator declarations that follow, so the full set of
     * forms is spread over the next several members.
     */
    List<?> getPropertiesList(final String query);

    <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> recordClazz, final String query, final Object[] queryValues, final boolean associationLazy);

    <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> recordClazz, final String query, final Map<String, Object> queryValues, final boolean associationLazy);

    // The Object[] list may cause problem if it is made up of arrays
    List<?> getPropertiesList(final String query, final Object[] queryValues);

    // The Object[] list may cause problem if it is made up of arrays
    Iterator<?> getPropertiesIterator(final String query, final Object[] queryValues);

    /**
     * Named-value form of getPropertiesList. It has an iterator twin with the same parameters,
     * while the no-value and windowed forms have no iterator counterpart.
     */
    List<?> getPropertiesList(final String query, final Map<String, Object> queryValues);

    /**
     * Returns an Iterator instead of a List for the same query and values. Callers consume results
     * one element at a time and never get a size up front.
     */
    Iterator<?> getPropertiesIterator(final String query, final Map<String, Object> queryValues);

    /**
     * Windowed form with no bind values. It pairs with the positional and named windowed overloads
     * just after it.
     */
    List<?> getPropertiesList(final String query, final int firstResult, final int maxResults);

    // The Object[] list may cause problem if it is made up of arrays
    List<?> getPropertiesList(final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    /**
     * Named-value windowed form. It is the Map-based counterpart of the positional windowed
     * overload directly above it.
     */
    List<?> getPropertiesList(final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Each result row is a Map keyed by String, so callers look up columns by key instead of by
     * position as in getRecordsList. The family repeats the six binding/window combinations plus
     * two iterator forms.
     */
    List<Map<String, Object>> getPropertiesListAliasMap(final String query);

    /**
     * Positional-value list form. It has no warning comment, unlike its iterator and windowed
     * siblings that take the same Object[].
     */
    List<Map<String, Object>> getPropertiesListAliasMap(final String query, final Object[] queryValues);

    // The Object[] list may cause problem if it is made up of arrays
    Iterator<Map<String, Object>> getPropertiesIteratorAliasMap(final String query, final Object[] queryValues);

    /**
     * Named-value list form of the String-keyed map rows.
     */
    List<Map<String, Object>> getPropertiesListAliasMap(final String query, final Map<String, Object> queryValues);

    /**
     * Iterator twin of the named-value form, yielding one String-keyed map per step.
     */
    Iterator<Map<String, Object>> getPropertiesIteratorAliasMap(final String query, final Map<String, Object> queryValues);

    /**
     * Windowed form with no bind values, giving String-keyed map rows for the requested slice.
     */
    List<Map<String, Object>> getPropertiesListAliasMap(final String query, final int firstResult, final int maxResults);

    // The Object[] list may cause problem if it is made up of arrays
    List<Map<String, Object>> getPropertiesListAliasMap(final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    /**
     * Named values plus window, the fullest form of the map-row family.
     */
    List<Map<String, Object>> getPropertiesListAliasMap(final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Returns an int, so any count this family reports is limited to int range. None of the three
     * counts takes a window, since a count describes the whole result.
     */
    int getListCounts(final String query);

    // The Object[] list may cause problem if it is made up of arrays
    int getListCounts(final String query, final Object[] queryValues);

    /**
     * Named-value count. It pairs with getList overloads that take the same query and Map when a
     * caller needs both a page and a total.
     */
    int getListCounts(final String query, final Map<String, Object> queryValues);

    /**
     * Six deprecated getIterator overloads follow, mirroring the six getList shapes but returning
     * a raw Iterator. The non-deprecated iterator methods are the typed findIterator,
     * getRecordIterator, getPropertiesIterator and sqlQueryToIterator families.
     */
    @Deprecated
    Iterator getIterator(final String query);

    @Deprecated
    Iterator getIterator(final String query, final Object[] queryValues);

    @Deprecated
    Iterator getIterator(final String query, final Map<String, Object> queryValues);

    @Deprecated
    Iterator getIterator(final String query, final int firstResult, final int maxResults);

    @Deprecated
    Iterator getIterator(final String query, final Object[] queryValues, final int firstResult, final int maxResults);

    @Deprecated
    Iterator getIterator(final String query, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Result is typed as plain Object, so the caller must cast. Typed single results come from
     * getUniqueRecord or findByRecId with a Class argument.
     */
    Object getUniqueResult(final String query);

    /**
     * Positional-value form of the untyped single result.
     */
    Object getUniqueResult(final String query, final Object[] queryValues);

    /**
     * Named-value form of the untyped single result.
     */
    Object getUniqueResult(final String query, final Map<String, Object> queryValues);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query, final Object[] queryValues);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query, final Map<String, Object> queryValues);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query, final boolean associationLazy);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query, final Object[] queryValues, final boolean associationLazy);

    <T extends DravedorRecord> T getUniqueRecord(Class<T> recordClazz, final String query, final Map<String, Object> queryValues, final boolean associationLazy);

    /**
     * The six deprecated getUniqueRecord overloads take no Class and return the DravedorRecord
     * base type, leaving the downcast to the caller. Each has a generic twin above with the same
     * trailing parameters plus a leading Class<T>.
     */
    @Deprecated
    DravedorRecord getUniqueRecord(final String query);

    /**
     * Deprecated positional-value form. Its generic twin takes the same Object[] after a Class<T>.
     */
    @Deprecated
    DravedorRecord getUniqueRecord(final String query, final Object[] queryValues);

    @Deprecated
    DravedorRecord getUniqueRecord(final String query, final Map<String, Object> queryValues);

    /**
     * Deprecated form carrying only the associationLazy flag. The generic equivalent adds a
     * leading Class<T> and keeps the flag last.
     */
    @Deprecated
    DravedorRecord getUniqueRecord(final String query, final boolean associationLazy);

    @Deprecated
    DravedorRecord getUniqueRecord(final String query, final Object[] queryValues, final boolean associationLazy);

    @Deprecated
    DravedorRecord getUniqueRecord(final String query, final Map<String, Object> queryValues, final boolean associationLazy);

    <T extends DravedorRecord> T findByRecId(Class<T> recordClazz, Long recId);

    <T extends DravedorRecord> T findByRecId(Class<T> recordClazz, final Long recId, final boolean associationLazy);

    /**
     * Identifies the record kind by a String instead of a Class, so a wrong type name cannot be
     * caught at compile time. recId is a boxed Long in every findByRecId form, which lets null
     * through the signature.
     */
    @Deprecated
    DravedorRecord findByRecId(final String recordType, final Long recId);

    /**
     * Deprecated String-typed lookup with the associationLazy flag. It mirrors the non-deprecated
     * Class-based form with the same trailing parameters.
     */
    @Deprecated
    DravedorRecord findByRecId(final String recordType, final Long recId, final boolean associationLazy);

    /**
     * Takes exactly the three parameter shapes of getUniqueResult and returns Object as well. The
     * signatures alone do not distinguish the two; only implementations can.
     */
    Object getFirstResult(final String query);

    /**
     * Positional-value form of getFirstResult, matching its getUniqueResult counterpart parameter
     * for parameter.
     */
    Object getFirstResult(final String query, final Object[] queryValues);

    /**
     * Named-value form of getFirstResult, matching its getUniqueResult counterpart parameter for
     * parameter.
     */
    Object getFirstResult(final String query, final Map<String, Object> queryValues);

    <T extends DravedorRecord> T findRecord(Class<T> recordClazz, final String property, final Object value);

    <T extends DravedorRecord> T findRecord(Class<T> recordClazz, final String property, final Object value, final boolean associationLazy);

    <T extends DravedorRecord> T findRecord(Class<T> recordClazz, final List<FieldKeyValue> queryValueList);

    <T extends DravedorRecord> T findRecord(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final List<FieldKeyValue> queryValueList);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final String property, final Object value);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final int firstResult, final int maxResults);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final String property, final Object value, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> findList(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults, final boolean associationLazy);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final List<FieldKeyValue> queryValueList, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults);

    <T extends DravedorRecord> Iterator<T> findIterator(Class<T> recordClazz, final String property, final Object value, final List<FieldOrderBy> orderByList, final int firstResult, final int maxResults);

    // The Object[] list may cause problem if it is made up of arrays
    int executeUpdate(final String query, final Object[] queryValues);

    /**
     * Unlike sqlExecuteUpdate, executeUpdate has no form without bind values, so a statement with
     * no parameters must still pass an array or map. The int result is the implementation's return
     * value for the statement.
     */
    int executeUpdate(final String query, final Map<String, Object> queryValues);

    <T extends DravedorRecord> void batchInsertRecords(List<T> records);

    /**
     * Single-record insert takes the DravedorRecord base type, while the batch form is generic
     * over a list. Every method returns void and declares no checked exceptions, so failures can
     * only surface as unchecked exceptions.
     */
    void insertRecord(DravedorRecord record);

    <T extends DravedorRecord> void batchUpdateRecords(List<T> records);

    /**
     * Single-record update, the counterpart of batchUpdateRecords for one element.
     */
    void updateRecord(DravedorRecord record);

    <T extends DravedorRecord> void batchDeleteRecords(List<T> records);

    /**
     * Single-record delete, the counterpart of batchDeleteRecords for one element.
     */
    void deleteRecord(DravedorRecord record);

    /**
     * Start of the sql-prefixed family, whose string parameter is named sql rather than query. It
     * mirrors the query-based unique, list, iterator, alias-map, record-list and update
     * operations.
     */
    Object sqlQueryToUniqueResult(final String sql);

    /**
     * Named-value form, declared before the positional one here, the reverse of the order used in
     * most query-based families.
     */
    Object sqlQueryToUniqueResult(final String sql, final Map<String, Object> queryValues);

    /**
     * Positional-value form of the sql-based untyped single result.
     */
    Object sqlQueryToUniqueResult(final String sql, final Object[] queryValues);

    <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> recordClazz, final String sql);

    <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> recordClazz, final String sql, final Map<String, Object> queryValues);

    <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> recordClazz, final String sql, final Object[] queryValues);

    /**
     * Returns List<Object>, not the List<?> used by the query-based lists, so callers may add
     * Object elements to the returned list without a compile error.
     */
    List<Object> sqlQueryToList(final String sql);

    /**
     * Named-value list form of the sql family.
     */
    List<Object> sqlQueryToList(final String sql, final Map<String, Object> queryValues);

    /**
     * Iterator counterpart of the named-value sql list. Only the Map and Object[] forms have
     * iterator twins.
     */
    Iterator<Object> sqlQueryToIterator(final String sql, final Map<String, Object> queryValues);

    /**
     * Positional-value list form of the sql family.
     */
    List<Object> sqlQueryToList(final String sql, final Object[] queryValues);

    /**
     * Iterator counterpart of the positional sql list, yielding Object elements one at a time.
     */
    Iterator<Object> sqlQueryToIterator(final String sql, final Object[] queryValues);

    /**
     * Windowed form. Every windowed sql overload also requires bind values; there is no sql form
     * with a window but no values.
     */
    List<Object> sqlQueryToList(final String sql, final Object[] queryValues, final int firstResult, final int maxResults);

    /**
     * Named-value windowed form of the sql list.
     */
    List<Object> sqlQueryToList(final String sql, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Rows come back as String-keyed maps, matching the getPropertiesListAliasMap shape but for
     * the sql family.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(final String sql);

    /**
     * Positional-value form of the sql map-row list.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Object[] queryValues);

    /**
     * Named-value form of the sql map-row list.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Map<String, Object> queryValues);

    /**
     * Positional values plus a window for sql map rows.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Object[] queryValues, final int firstResult, final int maxResults);

    /**
     * Named values plus a window for sql map rows.
     */
    List<Map<String, Object>> sqlQueryToListAliasMap(final String sql, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> recordClazz, final String sql);

    <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> recordClazz, final String sql, final Object[] queryValues);

    <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> recordClazz, final String sql, final Map<String, Object> queryValues);

    <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> recordClazz, final String sql, final Object[] queryValues, final int firstResult, final int maxResults);

    <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> recordClazz, final String sql, final Map<String, Object> queryValues, final int firstResult, final int maxResults);

    /**
     * Returns an int like executeUpdate. This no-value form has no counterpart among the
     * executeUpdate overloads.
     */
    int sqlExecuteUpdate(final String sql);

    /**
     * Named-value form of the sql update.
     */
    int sqlExecuteUpdate(final String sql, final Map<String, Object> queryValues);

    /**
     * Positional-value form of the sql update, the last of the three sqlExecuteUpdate shapes.
     */
    int sqlExecuteUpdate(final String sql, final Object[] queryValues);
}
