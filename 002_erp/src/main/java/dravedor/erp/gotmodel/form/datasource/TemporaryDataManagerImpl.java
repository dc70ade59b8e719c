/*
 * Keeps each user session's temporary-table rows in Ehcache and answers query-style requests over
 * them in memory. Rows enter through appendData, which checks every row for RecId and RecVersion,
 * rewrites the keys with StringHelper.lowerFirst and stores each map under its RecId. getCache
 * picks one cache per form id, data source id and MD5 of the current session id, and it rejects a
 * data source that is neither typed Temporary nor backed by a temporary table. The query and clean
 * methods turn the HQL that QueryBuilder produces back into a Druid syntax tree and rewrite its
 * property names the same way. expression2Predicate converts the WHERE clause into a Predicate and
 * orderBy2Comparator converts the ORDER BY list into a Comparator. Those methods then stream over
 * the cache's keys to filter, sort and, in executeQuery, page the matching rows.
 */
package dravedor.erp.gotmodel.form.datasource;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.util.JdbcConstants;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implements TemporaryDataManager with a single CacheManager as its only state, so every method
 * reaches its rows through getCache and the current UserSession.
 */
public class TemporaryDataManagerImpl implements TemporaryDataManager {

    /**
     * Owns the named caches that getCache creates on demand; a cache is found by name in this
     * manager only.
     */
    private CacheManager cacheManager;

    /**
     * Builds the cache manager once. The default settings are LRU eviction, at most 1000 elements
     * in memory with overflow to disk, and idle and live limits of 30 * 60 = 1800 seconds each.
     * The temporary directory comes from the DravedorEnvironment held in ObjectContainer, so that
     * container must be ready before this class is constructed.
     */
    public TemporaryDataManagerImpl(){
        // 1. 先配置默认的缓存
        CacheConfiguration defaultCacheConfig = new CacheConfiguration();
        defaultCacheConfig.setName("defaultCache");
        // The cache must not be eternal, because an eternal Ehcache cache ignores the idle and
        // live limits set below.
        defaultCacheConfig.setEternal(false);
        defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU"); // 最近最少使用
        // The idle and live limits are equal, so even an entry that is read often still expires
        // 1800 seconds after it was put.
        defaultCacheConfig.setTimeToIdleSeconds(30 * 60); // 半小时不用的缓存被回收
        defaultCacheConfig.setTimeToLiveSeconds(30 * 60); // 最长存活半小时
        defaultCacheConfig.setMaxElementsInMemory(1000); // 最大存留1000条项目
        // Entries beyond the 1000 kept in memory move to the disk store configured below instead
        // of being dropped at once.
        defaultCacheConfig.setOverflowToDisk(true); // 当达到最大存留条目数时，存入磁盘
        // 2. 整体配置缓存管理器
        Configuration configuration = new Configuration();
        // Only defaults are set here; getCache builds each named cache with explicit constructor
        // arguments that repeat these numbers.
        configuration.setDefaultCacheConfiguration(defaultCacheConfig); // 缓存默认配置
        // 3. 设置磁盘存留空间
        DiskStoreConfiguration diskStoreConfiguration = new DiskStoreConfiguration();
        // Overflow files go to a TDSDCache folder under the environment's temporary directory, and
        // the path is made absolute so it does not depend on the working directory.
        diskStoreConfiguration.setPath(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(),"TDSDCache").getAbsolutePath()); // 设置磁盘缓存的根目录
        configuration.addDiskStore(diskStoreConfiguration); // 添加磁盘存储配置
        // 4. 构造缓存管理器
        cacheManager = new CacheManager(configuration);
    }

    /**
     * Checks the whole list before touching the cache, so one bad row rejects the batch and
     * nothing is stored. Each row is copied into a new HashMap with its keys passed through
     * StringHelper.lowerFirst and is put under its RecId value. A row whose RecId equals a cached
     * one replaces it, because element keys are unique within a cache. This is the only caller
     * that asks getCache to create the cache.
     */
    @Override
    public void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        // 1. 空检查
        Objects.requireNonNull(dataList,"数据列表不允许为空");
        // An empty list returns before getCache runs, so it neither checks the data source type
        // nor creates a cache.
        if (dataList.isEmpty()) return;
        // 2. 数据检查
        long invalidRecordCount = dataList.stream().filter(dataMap -> {
            // A row is valid when it holds RecId in either its given or its lowerFirst spelling,
            // and RecVersion in the same way; for example, keys {recId, RecVersion} pass, while
            // {RecId} alone fails.
            if ((dataMap.keySet().contains("RecId") || dataMap.keySet().contains(StringHelper.lowerFirst("RecId")))
                    &&(dataMap.keySet().contains("RecVersion") || dataMap.keySet().contains(StringHelper.lowerFirst("RecVersion")))) {
                return false;
            }
            return true;
        }).count();
        // There are two messages: when every row fails, the message carries no count; otherwise it
        // reports how many rows failed, so 3 bad rows out of 10 give a count of 3.
        if (invalidRecordCount > 0) {
            // （3.1）无一条符合
            if (invalidRecordCount == dataList.size()) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("数据格式错误：临时表数据未包含%s、%s", "RecId", "RecVersion"));
            }
            // （3.2）部分符合
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("数据格式错误：存在%s条临时表数据未包含%s、%s", invalidRecordCount, "RecId", "RecVersion"));
        }
        // 3. 获取临时表核心容器
        Cache cache = getCache(formDataSource, true);
        // 4. 数据处理并添加入临时表
        dataList.stream().map(dataMap -> {
            // 4.1. 字段名首字母小写化
            Map<String,Object> goodDataMap = new HashMap<>();
            // Keys are copied into a new map, so the caller's maps keep their original keys. If
            // two keys share one lowerFirst form, whichever is iterated later overwrites the
            // other.
            dataMap.entrySet().forEach(entry ->
                    goodDataMap.put(StringHelper.lowerFirst(entry.getKey()), entry.getValue()));
            return goodDataMap;
        }).forEach(dataMap ->
                cache.put(new Element(dataMap.get(StringHelper.lowerFirst("RecId")),dataMap)) // 使用RecId作为缓存id
        );
    }

    /**
     * Removes every cached row the predicate accepts and uses the row's own lowerFirst RecId as
     * the cache key, which is the key appendData chose. When no cache exists the method returns
     * before the null check on wherePredicate, so a null predicate fails only once a cache exists.
     */
    @Override
    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String,Object>> wherePredicate) {
        // 1. 容错处理
        Cache cache = getCache(formDataSource,false);
        // getCache was called with create false, so with no cache for this session there is
        // nothing to remove and no cache is made; the data source type check in getCache has still
        // run and can throw.
        if (cache == null) return;
        // 2. 过滤
        Objects.requireNonNull(wherePredicate,"过滤对象不允许为空");
        // Each element is looked up twice, once in the null filter and once in map; the filter
        // drops keys whose element is gone, such as expired entries.
        cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null) // 过滤空缓存
                .map(cacheKey -> (Map<String,Object>) cache.get(cacheKey).getValue()) // 取得缓存中的value
                .filter(wherePredicate) // 根据wherePredicate过滤
                .forEach(dataObject -> {
                    // A null row is skipped; otherwise the row's lowerFirst RecId value names the
                    // element to remove.
                    Map<String,Object> dataMap = (Map<String,Object>) dataObject;
                    if (dataMap != null)
                        cache.remove(dataMap.get(StringHelper.lowerFirst("RecId")));
                });    // 遍历
    }

    /**
     * Turns a QueryTable into a row predicate and hands it to the predicate overload; only the
     * WHERE clause matters here, because the order of removal has no effect.
     */
    @Override
    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable) {
        // 1. 查询过滤条件
        Predicate<Map<String,Object>> wherePredicate;
        // A null queryTable yields an accept-all predicate, so the call clears this session's
        // whole temporary table.
        if (queryTable == null) {
            wherePredicate = e -> true;
        }
        else {
            // QueryBuilder renders the table as HQL text plus a map of named parameters.
            QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
            // The text is parsed with Druid's MySQL dialect and must be one SELECT statement,
            // because the result is cast to SQLSelectStatement.
            SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
            // endVisit runs for every SQLPropertyExpr in the tree, including owners of nested
            // paths, and renames it through lowerFirst so names line up with the keys appendData
            // stored; without this step, a column written Amount would miss a row keyed amount.
            statement.accept(new SQLASTVisitor(){
                @Override
                public void endVisit(SQLPropertyExpr x) {
                    x.setName(StringHelper.lowerFirst(x.getName()));
                }
            });
            // A null params map is replaced by an empty one, so any :name in the WHERE then fails
            // with the invalid query parameter error when a row is tested.
            wherePredicate = expression2Predicate(statement.getSelect().getQueryBlock().getWhere(),queryObject.params == null? Collections.emptyMap() : queryObject.params);
        }
        // 2. 执行数据清理
        cleanData(formDataSource,wherePredicate);
    }

    /**
     * Filters with the query's WHERE, sorts with its ORDER BY and returns an unmodifiable list.
     * queryTable cannot be null here, because its queryOrderBy is read directly. When no order is
     * given, a RecId order item is added to the caller's queryTable itself, so that object keeps
     * the item after the call.
     */
    @Override
    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable) {
        // 1. 容错处理
        Cache cache = getCache(formDataSource, false);
        // Returns an empty list without parsing the query when this session has no cache, and it
        // creates none.
        if (cache == null)
            return Collections.emptyList();
        // 2. 添加排序
        if (queryTable.queryOrderBy.isEmpty()) queryTable.createOrderByItem("RecId");
        // 3. 查询过滤条件
        QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
        // The same parse and rename as in the cleaning path; the rewritten tree is used twice
        // below, for the WHERE predicate and for the ORDER BY comparator, so both see lowerFirst
        // names.
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
        statement.accept(new SQLASTVisitor(){
            @Override
            public void endVisit(SQLPropertyExpr x) {
                x.setName(StringHelper.lowerFirst(x.getName()));
            }
        });
        // The predicate is built before any row is read, so unsupported operators and positional
        // parameters fail even on an empty cache; field and parameter lookups fail only while rows
        // are tested.
        Predicate<Map<String,Object>> wherePredicate = expression2Predicate(statement.getSelect().getQueryBlock().getWhere(),queryObject.params == null? Collections.emptyMap() : queryObject.params);
        // 4. 查询
        Stream<Map<String,Object>> stream = cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null) // 过滤空缓存
                .map(cacheKey -> (Map<String,Object>) cache.get(cacheKey).getValue()) // 取得缓存中的value
                .filter(wherePredicate); // 查询
        // 5. 排序
        SQLOrderBy orderBy = statement.getSelect().getQueryBlock().getOrderBy();
        // sorted is stable on this ordered stream, so rows that compare equal on every item keep
        // the order in which getKeys listed them.
        if (orderBy != null) {
            Comparator<Map<String,Object>> orderByComparator = orderBy2Comparator(orderBy);
            stream = stream.sorted(orderByComparator);
        }
        // 6. 收集成结果
        List<Map<String,Object>> dataList = stream.collect(Collectors.toList());
        // The wrapper stops callers from adding rows to or removing rows from the returned list.
        return Collections.unmodifiableList(dataList);
    }

    /**
     * Returns every cached row the predicate accepts, with no query parsing and no sorting; a null
     * predicate accepts all rows. Unlike the QueryTable overload, this method does not wrap the
     * list as unmodifiable.
     */
    @Override
    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate) {
        // 1. 容错处理
        Cache cache = getCache(formDataSource, false);
        // Takes the same shortcut as the other readers: with no cache, it returns an empty list
        // and creates nothing.
        if (cache == null)
            return Collections.emptyList();
        // 2. 执行查询
        return (List<Map<String, Object>>) cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null) // 过滤空缓存
                .map(cacheKey -> (Map<String,Object>) cache.get(cacheKey).getValue()) // 取得缓存中的value
                .filter(wherePredicate == null ? o -> true : wherePredicate) // 查询
                .collect(Collectors.toList()); // 收集结果
    }

    /**
     * Runs the same filter and sort as queryData, then, if dataPaging is set, cuts one page from
     * the matches. It reports the page in dataResult, the page's row count in recordCounts and the
     * total number of matches in maxCounts. It also adds the RecId order item to the caller's
     * queryTable when that table has no order.
     */
    @Override
    public FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        // 1. 初始化
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        // 2. 容错处理：缓存为空或不可用
        Cache cache = getCache(formDataSource, false);
        // Besides a missing cache, a cache whose status is not STATUS_ALIVE, such as one that has
        // been shut down, also yields an empty result with both counts at 0.
        if (cache == null || !cache.getStatus().equals(Status.STATUS_ALIVE)) {
            result.dataResult = Collections.emptyList();
            result.recordCounts = 0;
            result.maxCounts = 0;
            return result;
        }
        // 3. 添加排序
        if (queryTable.queryOrderBy.isEmpty()) queryTable.createOrderByItem("RecId");
        // 4. 查询
        QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
        // The parsed statement is the single source for both WHERE and ORDER BY; parameter values
        // stay in queryObject.params and are matched by name, without the leading colon, inside
        // the predicate.
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
        statement.accept(new SQLASTVisitor(){
            @Override
            public void endVisit(SQLPropertyExpr x) {
                x.setName(StringHelper.lowerFirst(x.getName()));
            }
        });
        Predicate<Map<String,Object>> wherePredicate = expression2Predicate(statement.getSelect().getQueryBlock().getWhere(),queryObject.params == null? Collections.emptyMap() : queryObject.params);
        // Rows are read through the listed keys; an element that expires between getKeys and get
        // is dropped by the null filter rather than failing the query.
        Stream<Map<String,Object>> stream = cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null) // 过滤空缓存
                .map(cacheKey -> (Map<String,Object>) cache.get(cacheKey).getValue()) // 取得缓存中的value
                .filter(wherePredicate); // 查询
        // 5. 排序
        SQLOrderBy orderBy = statement.getSelect().getQueryBlock().getOrderBy();
        if (orderBy != null) {
            Comparator<Map<String,Object>> orderByComparator = orderBy2Comparator(orderBy);
            stream = stream.sorted(orderByComparator);
        }
        // 6. 分页
        List<Map<String,Object>> matchedList = stream.collect(Collectors.toList());
        // All matches are collected before paging, so maxCounts can report the full count. For
        // example, 25 matches with startIndex 20 and pageSize 10 give 5 rows, recordCounts 5 and
        // maxCounts 25.
        stream = matchedList.stream();
        // skip and limit throw IllegalArgumentException on negative values, so startIndex and
        // pageSize must be zero or more when paging. startIndex counts rows from 0, not pages.
        if (dataPaging) stream = stream.skip(startIndex).limit(pageSize);
        // 7. 收集成结果
        List<Map<String,Object>> dataList = stream.collect(Collectors.toList());
        result.dataResult = dataList;
        result.recordCounts = dataList.size();
        result.maxCounts = matchedList.size();
        return result;
    }

    /**
     * Recursively turns a Druid WHERE tree into a Predicate over row maps. Shape checks, such as
     * the operator kind, the operand kinds and the colon on comparison, LIKE and BETWEEN
     * parameters, run now and throw while the predicate is built. Field lookups, parameter lookups
     * and type checks run for each row inside test. Handled forms are AND, OR, =, <>, !=, <, <=,
     * >, >=, LIKE, NOT LIKE, IS [NOT] NULL, [NOT] IN and [NOT] BETWEEN, each with a property on
     * the left. Recognised operators with other operand shapes fall through to a predicate that
     * rejects every row.
     */
    private static Predicate<Map<String,Object>> expression2Predicate(SQLExpr expression, Map<String,Object> params) {
        // With no WHERE clause there is no filter, so every row passes.
        if (expression == null) return e -> true;
        // 1. 基本二进制表达式
        if (expression instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) expression;
            SQLExpr leftExpression = binaryOpExpr.getLeft();
            SQLBinaryOperator operator = binaryOpExpr.getOperator();
            SQLExpr rightExpression = binaryOpExpr.getRight();
            // （1.1）组合类
            // （1.1.1）BooleanAnd
            if (operator == SQLBinaryOperator.BooleanAnd) {
                // Both sides are built eagerly, so an unsupported form anywhere in the tree throws
                // during the build. At test time, Predicate.and skips the right side once the left
                // side is false.
                Predicate<Map<String,Object>> leftPredicate = expression2Predicate(leftExpression,params);
                Predicate<Map<String,Object>> rightPredicate = expression2Predicate(rightExpression,params);
                return leftPredicate.and(rightPredicate);
            }
            // （1.1.2）BooleanOr
            else if (operator == SQLBinaryOperator.BooleanOr) {
                // Predicate.or stops at the first true side, so a row that satisfies the left
                // branch never reaches the right branch's field and parameter checks and cannot
                // throw from them.
                Predicate<Map<String,Object>> leftPredicate = expression2Predicate(leftExpression,params);
                Predicate<Map<String,Object>> rightPredicate = expression2Predicate(rightExpression,params);
                return leftPredicate.or(rightPredicate);
            }
            // （1.2）比较类
            // （1.2.1）等于、不等于、大于、大于等于、小于、小于等于
            if (operator == SQLBinaryOperator.Equality
                    || operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater
                    || operator == SQLBinaryOperator.GreaterThan || operator == SQLBinaryOperator.GreaterThanOrEqual
                    || operator == SQLBinaryOperator.LessThan || operator == SQLBinaryOperator.LessThanOrEqual
            ) {
                // 左侧是属性，右侧是变量
                if (leftExpression instanceof SQLPropertyExpr && rightExpression instanceof SQLVariantRefExpr) {
                    // Only parameters written as :name are accepted; a positional ? marker fails
                    // here, before any row is tested.
                    SQLVariantRefExpr variantRefExpr = ((SQLVariantRefExpr) rightExpression);
                    if (!variantRefExpr.getName().startsWith(":"))
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    // The operator and operands are captured from the tree; each call resolves the
                    // field value, looks up the parameter, then chooses a branch by the field
                    // value's runtime type.
                    return new Predicate<Map<String, Object>>() {
                        @Override
                        public boolean test(Map<String, Object> dataMap) {
                            SQLPropertyExpr propertyExpr = ((SQLPropertyExpr) leftExpression);
                            String propertyName = propertyExpr.getName();
                            SQLExpr owner = propertyExpr.getOwner();
                            Object dataValue = null;
                            // A plain owner, such as t in t.amount, means the value is read from
                            // the row under the key amount.
                            if (owner instanceof SQLIdentifierExpr) {
                                // 字段名转换
                                if (propertyName.contains("$"))
                                    propertyName = String.format("%s.%s", propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."), propertyName.substring(propertyName.indexOf("$") + 1));
                                // A name containing $ is rewritten first, so sales_line$qty
                                // becomes sales.line.qty. The row must then hold that exact key; a
                                // missing key throws instead of counting as no match, while a key
                                // mapped to null is allowed.
                                if (!dataMap.containsKey(propertyName))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                dataValue = dataMap.get(propertyName);
                            }
                            else if (owner instanceof SQLPropertyExpr) {
                                // For a two-level path such as t.header.code, the owner prints as
                                // t.header, so the text after its first dot, header, names a
                                // nested map in the row, and code is read from that map; the
                                // nested value must be a Map.
                                String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                                if (!dataMap.containsKey(parentPropertyName))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                                dataValue = ((Map<String, Object>) dataMap.get(parentPropertyName)).get(propertyName);
                            }
                            else {
                                // Owners of any other kind throw when a row is tested.
                                throw new ERPException(ERPExceptionType.ERROR, String.format("排序表达式暂不支持：%s", propertyExpr.toString()));
                            }
                            // Dropping the leading colon gives the key into params, so :minQty
                            // looks up minQty.
                            String paramName = variantRefExpr.getName().substring(1);
                            // On every path in this class params is non-null, so the real check is
                            // that each :name in the WHERE has an entry; a missing name throws for
                            // each row tested.
                            if (params == null || !params.containsKey(paramName))
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                            Object paramValue = params.get(paramName);
                            // 根据数据值比较
                            // 字符串
                            if (dataValue instanceof String) {
                                if (!(paramValue instanceof String))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                String actualDataValue = (String) dataValue;
                                String actualParamValue = (String) paramValue;
                                // Strings support only equality and inequality, compared
                                // case-sensitively; <, >, <= and >= on a String field reach the
                                // final return false and so match nothing.
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue.equals(actualParamValue);
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return !actualDataValue.equals(actualParamValue);
                            }
                            // 整数
                            else if (dataValue instanceof Long) {
                                if (!(paramValue instanceof Long))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                long actualDataValue = (Long) dataValue;
                                long actualParamValue = (Long) paramValue;
                                // The values are unboxed to primitives, so == compares numbers
                                // rather than Long object identity.
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue == actualParamValue;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue != actualParamValue;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue > actualParamValue;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue >= actualParamValue;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue < actualParamValue;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue <= actualParamValue;
                            }
                            // 十进制
                            else if (dataValue instanceof BigDecimal) {
                                if (!(paramValue instanceof BigDecimal))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                BigDecimal actualDataValue = (BigDecimal) dataValue;
                                BigDecimal actualParamValue = (BigDecimal) paramValue;
                                // compareTo is used instead of equals so that scale is ignored:
                                // 1.0 and 1.00 are equal here, although BigDecimal.equals treats
                                // them as different.
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                            }
                            // 日期
                            else if (dataValue instanceof Date) {
                                // The parameter must also be a java.sql.Date; a Timestamp
                                // parameter is not an instance of it and throws the type mismatch
                                // error.
                                if (!(paramValue instanceof Date))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                Date actualDataValue = (Date) dataValue;
                                Date actualParamValue = (Date) paramValue;
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                            }
                            // 时间
                            else if (dataValue instanceof Time) {
                                // Time values compare by the millisecond value inherited from
                                // java.util.Date, so the parameter must be built on the same basis
                                // as the stored field.
                                if (!(paramValue instanceof Time))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                Time actualDataValue = (Time) dataValue;
                                Time actualParamValue = (Time) paramValue;
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                            }
                            // 日期时间
                            else if (dataValue instanceof Timestamp) {
                                // Timestamp.compareTo also takes the nanosecond field into
                                // account, so values that differ only below one millisecond are
                                // still ordered.
                                if (!(paramValue instanceof Timestamp))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                Timestamp actualDataValue = (Timestamp) dataValue;
                                Timestamp actualParamValue = (Timestamp) paramValue;
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                            }
                            // 逻辑型
                            else if (dataValue instanceof Boolean) {
                                if (!(paramValue instanceof Boolean))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                boolean actualDataValue = (Boolean) dataValue;
                                boolean actualParamValue = (Boolean) paramValue;
                                // Booleans support only = and the two not-equal forms; inequality
                                // is written as XOR, which is true exactly when the two values
                                // differ.
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue == actualParamValue;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue ^ actualParamValue;
                            }
                            // 枚举值
                            else if (dataValue instanceof Integer) {
                                // Integer fields allow all six comparisons as ints; an Integer
                                // field with a Long parameter throws.
                                if (!(paramValue instanceof Integer))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                int actualDataValue = (Integer) dataValue;
                                int actualParamValue = (Integer) paramValue;
                                if (operator == SQLBinaryOperator.Equality)
                                    return actualDataValue == actualParamValue;
                                else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater)
                                    return actualDataValue != actualParamValue;
                                else if (operator == SQLBinaryOperator.GreaterThan)
                                    return actualDataValue > actualParamValue;
                                else if (operator == SQLBinaryOperator.GreaterThanOrEqual)
                                    return actualDataValue >= actualParamValue;
                                else if (operator == SQLBinaryOperator.LessThan)
                                    return actualDataValue < actualParamValue;
                                else if (operator == SQLBinaryOperator.LessThanOrEqual)
                                    return actualDataValue <= actualParamValue;
                            }
                            // This line is reached for a null field value, for a type with no
                            // branch, or for an operator the type's branch does not handle. The
                            // row then does not match, so a null field never satisfies even <>.
                            return false;
                        }
                    };
                }
            }
            // （1.2.2）Like、NotLike
            else if (operator == SQLBinaryOperator.Like || operator == SQLBinaryOperator.NotLike) {
                // 左侧是属性，右侧是变量
                if (leftExpression instanceof SQLPropertyExpr && rightExpression instanceof SQLVariantRefExpr) {
                    // The property and parameter are unwrapped once at build time; the field
                    // lookup in test follows the comparison branch, and a null row map also throws
                    // the invalid-field error.
                    SQLPropertyExpr propertyExpr = (SQLPropertyExpr) leftExpression;
                    SQLVariantRefExpr variantRefExpr = ((SQLVariantRefExpr) rightExpression);
                    if (!variantRefExpr.getName().startsWith(":"))
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    return new Predicate<Map<String, Object>>() {
                        @Override
                        public boolean test(Map<String, Object> dataMap) {
                            String propertyName = propertyExpr.getName();
                            SQLExpr owner = propertyExpr.getOwner();
                            Object dataValue;
                            if (owner instanceof SQLIdentifierExpr) {
                                // 字段名转换
                                if (propertyName.contains("$"))
                                    propertyName = String.format("%s.%s", propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."), propertyName.substring(propertyName.indexOf("$") + 1));
                                if (dataMap == null || !dataMap.containsKey(propertyName))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                dataValue = dataMap.get(propertyName);
                            }
                            else if (owner instanceof SQLPropertyExpr) {
                                String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                                if (dataMap == null || !dataMap.containsKey(parentPropertyName))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                                dataValue = ((Map<String, Object>) dataMap.get(parentPropertyName)).get(propertyName);
                            }
                            else {
                                throw new ERPException(String.format("暂不支持的where表达式格式：%s", leftExpression));
                            }
                            String paramName = variantRefExpr.getName().substring(1);
                            if (params == null || !params.containsKey(paramName))
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                            Object paramValue = params.get(paramName);
                            // 仅支持字符串like匹配
                            if (dataValue instanceof String) {
                                // LIKE applies only to String fields; any other field type,
                                // including null, ends at return false for both LIKE and NOT LIKE.
                                if (!(paramValue instanceof String))
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                String actualDataValue = (String) dataValue;
                                String actualParamValue = (String) paramValue;
                                // %为通配符，其余字符按字面匹配
                                String regex = Arrays.stream(actualParamValue.split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                                // The pattern is split on % with limit -1, so empty pieces at the
                                // start and end survive; each piece is quoted and the pieces are
                                // joined by .*. For example, ab% becomes \Qab\E.*\Q\E, a prefix
                                // match, whereas without -1 the trailing piece would vanish and
                                // ab% would match only ab. matches requires the whole value to fit
                                // the pattern, and _ is a literal character here.
                                if (operator == SQLBinaryOperator.Like)
                                    return actualDataValue.matches(regex);
                                else if (operator == SQLBinaryOperator.NotLike)
                                    return !actualDataValue.matches(regex);
                            }
                            return false;
                        }
                    };
                }
            }
            // （2.3）其它类
            else if (operator == SQLBinaryOperator.Is || operator == SQLBinaryOperator.IsNot) {
                // IS NULL and IS NOT NULL pass only the property's own name to toDataPropertyName
                // and ignore its owner, so t.header.code is looked up as the top-level key code.
                if (leftExpression instanceof SQLPropertyExpr) {
                    SQLPropertyExpr propertyExpr = (SQLPropertyExpr) leftExpression;
                    String propertyName = toDataPropertyName(propertyExpr.getName());
                    // Only a literal NULL on the right side is handled; any other right side falls
                    // through to the reject-all predicate.
                    if (rightExpression instanceof SQLNullExpr) {
                        return new Predicate<Map<String, Object>>() {
                            @Override
                            public boolean test(Map<String, Object> dataMap) {
                                // 是否属于有效字段
                                if (dataMap != null && dataMap.containsKey(propertyName)) {
                                    // A key that is present but mapped to null counts as null; a
                                    // missing key throws instead of matching.
                                    Object dataValue = dataMap.get(propertyName);
                                    if (operator == SQLBinaryOperator.Is) {
                                        // Date, Time and Timestamp values count as null only when
                                        // they are the very object returned by
                                        // SysDateHelper.dateNull, SysTimeHelper.timeNull or
                                        // SysDateTimeHelper.dateTimeNull. The test uses reference
                                        // identity, so an equal but separate instance counts as a
                                        // value.
                                        if (dataValue instanceof Date)
                                            return dataValue == SysDateHelper.dateNull();
                                        else if (dataValue instanceof Time)
                                            return dataValue == SysTimeHelper.timeNull();
                                        else if (dataValue instanceof Timestamp)
                                            return dataValue == SysDateTimeHelper.dateTimeNull();
                                        return dataValue == null;
                                    } else if (operator == SQLBinaryOperator.IsNot) {
                                        // IS NOT NULL is the exact negation of the IS branch for
                                        // every value type.
                                        if (dataValue instanceof Date)
                                            return dataValue != SysDateHelper.dateNull();
                                        else if (dataValue instanceof Time)
                                            return dataValue != SysTimeHelper.timeNull();
                                        else if (dataValue instanceof Timestamp)
                                            return dataValue != SysDateTimeHelper.dateTimeNull();
                                        return dataValue != null;
                                    }
                                    return false;
                                } else {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                }
                            }
                        };
                    }
                }
            } else
                throw new ERPException(ERPExceptionType.ERROR, String.format("无法识别的二进制操作符：%s", binaryOpExpr.getOperator().toString()));
        }
        // 2. in 与 not in 表达式
        else if (expression instanceof SQLInListExpr) {
            SQLInListExpr inListExpr = (SQLInListExpr) expression;
            SQLExpr expr = inListExpr.getExpr();
            if (expr instanceof SQLPropertyExpr) {
                SQLPropertyExpr propertyExpr = (SQLPropertyExpr) expr;
                // As with IS NULL, only the property's own name, after the $ rewrite, is used, and
                // the owner is ignored.
                String propertyName = toDataPropertyName(propertyExpr.getName());
                // Every list item must be a parameter reference; a literal list such as IN (1, 2)
                // leaves fewer references than items and throws the unsupported error at build
                // time. The first character of each name is later dropped without checking that it
                // is a colon.
                List<SQLVariantRefExpr> targetList = inListExpr.getTargetList().stream().filter(e -> e instanceof SQLVariantRefExpr).map(e -> (SQLVariantRefExpr) e).collect(Collectors.toList());
                if (targetList.size() == inListExpr.getTargetList().size()) {
                    return new Predicate<Map<String, Object>>() {
                        @Override
                        public boolean test(Map<String, Object> dataMap) {
                            // 数据值
                            if (dataMap != null && dataMap.containsKey(propertyName)) {
                                Object dataValue = dataMap.get(propertyName);
                                // 列表值
                                List<Object> paramValues = new ArrayList<>();
                                // All parameter values are looked up again for each row, and a
                                // missing name throws even when another value would already match.
                                for (SQLVariantRefExpr variantRefExpr : targetList) {
                                    String paramName = variantRefExpr.getName().substring(1);
                                    if (params == null || !params.containsKey(paramName))
                                        throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                                    Object paramValue = params.get(paramName);
                                    paramValues.add(paramValue);
                                }
                                // Counts list entries equal to the field value. Types must match
                                // exactly, and a mismatch simply does not count, unlike =, which
                                // throws. Strings compare ignoring case here, so a code field ABC
                                // matches an IN parameter abc although = would not.
                                long matchCount = paramValues.stream().filter(paramValue -> {
                                    // 字符串
                                    if (dataValue instanceof String) {
                                        if (paramValue instanceof String) {
                                            String actualDataValue = (String) dataValue;
                                            String actualParamValue = (String) paramValue;
                                            return actualDataValue.equalsIgnoreCase(actualParamValue);
                                        }
                                    }
                                    // 整数
                                    else if (dataValue instanceof Long) {
                                        if (paramValue instanceof Long) {
                                            long actualDataValue = (Long) dataValue;
                                            long actualParamValue = (Long) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    }
                                    // 十进制
                                    else if (dataValue instanceof BigDecimal) {
                                        if (paramValue instanceof BigDecimal) {
                                            BigDecimal actualDataValue = (BigDecimal) dataValue;
                                            BigDecimal actualParamValue = (BigDecimal) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    }
                                    // 日期
                                    else if (dataValue instanceof Date) {
                                        if (paramValue instanceof Date) {
                                            Date actualDataValue = (Date) dataValue;
                                            Date actualParamValue = (Date) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    }
                                    // 时间
                                    else if (dataValue instanceof Time) {
                                        if (paramValue instanceof Time) {
                                            Time actualDataValue = (Time) dataValue;
                                            Time actualParamValue = (Time) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    }
                                    // 日期时间
                                    else if (dataValue instanceof Timestamp) {
                                        if (paramValue instanceof Timestamp) {
                                            Timestamp actualDataValue = (Timestamp) dataValue;
                                            Timestamp actualParamValue = (Timestamp) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    }
                                    // 逻辑型
                                    else if (dataValue instanceof Boolean) {
                                        if (paramValue instanceof Boolean) {
                                            boolean actualDataValue = (Boolean) dataValue;
                                            boolean actualParamValue = (Boolean) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    }
                                    // 枚举值
                                    else if (dataValue instanceof Integer) {
                                        if (paramValue instanceof Integer) {
                                            int actualDataValue = (Integer) dataValue;
                                            int actualParamValue = (Integer) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    }
                                    return false;
                                }).count();
                                // NOT IN is true when no entry matched, and IN is true when at
                                // least one did; with values [1, 2], a field value of 2 gives a
                                // count of 1, so IN holds and NOT IN fails. A null field matches
                                // nothing and therefore passes NOT IN.
                                return inListExpr.isNot() ? matchCount <= 0 : matchCount > 0;
                            } else {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                            }
                        }
                    };
                } else
                    throw new ERPException("此情况暂不支持");
            }

        }
        // 3. between 表达式
        else if (expression instanceof SQLBetweenExpr) {
            // BETWEEN needs a property as the tested value and two :named parameters as bounds;
            // other shapes fall through to the reject-all predicate.
            SQLBetweenExpr betweenExpr = (SQLBetweenExpr) expression;
            SQLExpr testExpr = betweenExpr.getTestExpr();
            SQLExpr beginExpr = betweenExpr.getBeginExpr();
            SQLExpr endExpr = betweenExpr.getEndExpr();
            if (testExpr instanceof SQLPropertyExpr) {
                SQLPropertyExpr propertyExpr = (SQLPropertyExpr) testExpr;
                String propertyName = toDataPropertyName(propertyExpr.getName());
                if (beginExpr instanceof SQLVariantRefExpr && endExpr instanceof SQLVariantRefExpr) {
                    SQLVariantRefExpr beginVariantRefExpr = (SQLVariantRefExpr) beginExpr;
                    SQLVariantRefExpr endVariantRefExpr = (SQLVariantRefExpr) endExpr;
                    if (!beginVariantRefExpr.getName().startsWith(":") || !endVariantRefExpr.getName().startsWith(":"))
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    return new Predicate<Map<String, Object>>() {
                        @Override
                        public boolean test(Map<String, Object> dataMap) {
                            // 是否属于有效字段
                            if (dataMap != null && dataMap.containsKey(propertyName)) {
                                // Parameter names are derived for each row, and the begin name is
                                // checked before the end name, so when both are missing the error
                                // names the begin parameter.
                                String beginParamName = beginVariantRefExpr.getName().substring(1);
                                String endParamName = endVariantRefExpr.getName().substring(1);
                                // 是否属于有效开始参数
                                if (params != null && params.containsKey(beginParamName)) {
                                    // 是否属于有效结束参数
                                    if (params != null && params.containsKey(endParamName)) {
                                        // The value stays null when the field type has no branch,
                                        // as with String, Boolean, Integer or a null value, and
                                        // that makes the row fail both BETWEEN and NOT BETWEEN.
                                        Boolean inRang = null;
                                        Object dataValue = dataMap.get(propertyName);
                                        Object beginParamValue = params.get(beginParamName);
                                        Object endParamValue = params.get(endParamName);
                                        // 整数
                                        if (dataValue instanceof Long) {
                                            if (!(beginParamValue instanceof Long))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                            if (!(endParamValue instanceof Long))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                            long actualDataValue = (Long) dataValue;
                                            long actualBeginParamValue = (Long) beginParamValue;
                                            long actualEndParamValue = (Long) endParamValue;
                                            // Both bounds are inclusive, so 5 BETWEEN 1 AND 5 is
                                            // true; a begin above the end, such as 5 and 1,
                                            // matches nothing.
                                            inRang = actualDataValue >= actualBeginParamValue && actualDataValue <= actualEndParamValue;
                                        }
                                        // 十进制
                                        else if (dataValue instanceof BigDecimal) {
                                            if (!(beginParamValue instanceof BigDecimal))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                            if (!(endParamValue instanceof BigDecimal))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                            BigDecimal actualDataValue = (BigDecimal) dataValue;
                                            BigDecimal actualBeginParamValue = (BigDecimal) beginParamValue;
                                            BigDecimal actualEndParamValue = (BigDecimal) endParamValue;
                                            // The comparison is inclusive and ignores scale, so
                                            // 2.50 lies within the range 2.5 to 3.
                                            inRang = actualDataValue.compareTo(actualBeginParamValue) >= 0
                                                    && actualDataValue.compareTo(actualEndParamValue) <= 0;
                                        }
                                        // 日期
                                        else if (dataValue instanceof Date) {
                                            if (!(beginParamValue instanceof Date))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                            if (!(endParamValue instanceof Date))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                            Date actualDataValue = (Date) dataValue;
                                            Date actualBeginParamValue = (Date) beginParamValue;
                                            Date actualEndParamValue = (Date) endParamValue;
                                            inRang = actualDataValue.compareTo(actualBeginParamValue) >= 0
                                                    && actualDataValue.compareTo(actualEndParamValue) <= 0;
                                        }
                                        // 时间
                                        else if (dataValue instanceof Time) {
                                            if (!(beginParamValue instanceof Time))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                            if (!(endParamValue instanceof Time))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                            Time actualDataValue = (Time) dataValue;
                                            Time actualBeginParamValue = (Time) beginParamValue;
                                            Time actualEndParamValue = (Time) endParamValue;
                                            inRang = actualDataValue.compareTo(actualBeginParamValue) >= 0
                                                    && actualDataValue.compareTo(actualEndParamValue) <= 0;
                                        }
                                        // 日期时间
                                        else if (dataValue instanceof Timestamp) {
                                            if (!(beginParamValue instanceof Timestamp))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                            if (!(endParamValue instanceof Timestamp))
                                                throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                            Timestamp actualDataValue = (Timestamp) dataValue;
                                            Timestamp actualBeginParamValue = (Timestamp) beginParamValue;
                                            Timestamp actualEndParamValue = (Timestamp) endParamValue;
                                            inRang = actualDataValue.compareTo(actualBeginParamValue) >= 0
                                                    && actualDataValue.compareTo(actualEndParamValue) <= 0;
                                        }
                                        // NOT BETWEEN negates only a computed result, so a value
                                        // exactly on a bound is excluded by NOT BETWEEN.
                                        return inRang == null ? false : (betweenExpr.isNot() ? !inRang : inRang);
                                    } else {
                                        throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", endParamName));
                                    }
                                } else {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", beginParamName));
                                }
                            } else {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                            }
                        }
                    };
                }
            }
        }
        else {
            // Any other expression kind, such as a bare literal or a function call, throws while
            // the predicate is built.
            throw new ERPException(String.format("此情况暂不支持：%s",expression.getClass().getName()));
        }
        // x. 默认为空
        return e-> false;
    }

    /**
     * Maps a name containing $ to its dotted key form: in the part before the first $, each _ is
     * replaced by a dot, and the rest follows after a dot. For example, ord_line$qty gives
     * ord.line.qty, and qty is returned unchanged. Only the first $ splits the name, so a$b$c
     * gives a.b$c.
     */
    private static String toDataPropertyName(String propertyName) {
        // 字段名转换
        if (propertyName.contains("$"))
            return String.format("%s.%s", propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."), propertyName.substring(propertyName.indexOf("$") + 1));
        return propertyName;
    }

    /**
     * Builds one comparator for each ORDER BY item that is a property expression and chains them
     * in the written order, so later items only break ties. Items of other kinds are skipped, and
     * when none qualifies the method returns null. The field lookup is repeated on every
     * comparison.
     */
    private static Comparator<Map<String,Object>> orderBy2Comparator(SQLOrderBy orderBy) {
        Comparator<Map<String,Object>> orderByComparator = null;
        List<SQLSelectOrderByItem> orderByItems = orderBy.getItems();
        for (SQLSelectOrderByItem orderByItem : orderByItems) {
            SQLExpr expr = orderByItem.getExpr();
            if (expr instanceof SQLPropertyExpr) {
                Comparator<Map<String,Object>> comparator = new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> dataMap1, Map<String, Object> dataMap2) {
                        String propertyName = ((SQLPropertyExpr) expr).getName();
                        Object dataValue1 = null;
                        Object dataValue2 = null;
                        SQLExpr owner = ((SQLPropertyExpr) expr).getOwner();
                        if (owner instanceof SQLIdentifierExpr) {
                            // 字段名转换
                            if (propertyName.contains("$"))
                                propertyName = String.format("%s.%s", propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."), propertyName.substring(propertyName.indexOf("$") + 1));
                            // Both rows must contain the key, even when its value is null; a key
                            // missing from either row throws during sorting.
                            if (!dataMap1.containsKey(propertyName) || !dataMap2.containsKey(propertyName))
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                            dataValue1 = dataMap1.get(propertyName);
                            dataValue2 = dataMap2.get(propertyName);
                        }
                        else if (owner instanceof SQLPropertyExpr) {
                            // Nested values come from the map named by the owner's text after its
                            // first dot; a null nested map leaves the value null, which then sorts
                            // by the null rules below.
                            String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                            if (!dataMap1.containsKey(parentPropertyName) || !dataMap2.containsKey(parentPropertyName))
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                            if (((Map<String,Object>)dataMap1.get(parentPropertyName)) != null) {
                                dataValue1 = ((Map<String,Object>)dataMap1.get(parentPropertyName)).get(propertyName);
                            }
                            if (((Map<String,Object>)dataMap2.get(parentPropertyName)) != null) {
                                dataValue2 = ((Map<String,Object>)dataMap2.get(parentPropertyName)).get(propertyName);
                            }
                        }
                        else {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("排序表达式暂不支持：%s", expr.toString()));
                        }
                        // Nulls are handled before the direction is applied, so nulls come first
                        // under both ASC and DESC; DESC over 3, null, 7 yields null, 7, 3.
                        if (dataValue1 == null && dataValue2 != null) return -1; // 空比非空小
                        else if (dataValue1 != null && dataValue2 == null) return 1; // 非空比空大
                        else if (dataValue1 == null && dataValue2 == null) return 0; // 都为空，相等
                        else {
                            // The two values must share a class, or one class must be assignable
                            // to the other; a Long compared with a BigDecimal throws.
                            if (dataValue1.getClass() == dataValue2.getClass()
                                    || dataValue1.getClass().isAssignableFrom(dataValue2.getClass())
                                    || dataValue2.getClass().isAssignableFrom(dataValue1.getClass())) {
                                int compare = 0;
                                // Comparable values use their own ordering, and any other values
                                // compare by their toString text.
                                if (dataValue1 instanceof Comparable)
                                    compare = ((Comparable)dataValue1).compareTo(dataValue2);
                                else
                                    compare = dataValue1.toString().compareTo(dataValue2.toString());
                                // 是否逆序
                                SQLOrderingSpecification orderingSpecification = orderByItem.getType();
                                // When the item's type is neither ASC nor DESC, the comparator
                                // returns 0 for any two non-null values, leaving the order to the
                                // next item or to the stable sort.
                                if (orderingSpecification == SQLOrderingSpecification.ASC)
                                    return compare;
                                else if (orderingSpecification == SQLOrderingSpecification.DESC)
                                    return compare * -1;
                                else
                                    return 0;
                            } else {
                                throw new ERPException("数据结构错误，数据字段类型不一致");
                            }
                        }
                    }
                };
                // The first qualifying item becomes the primary sort key, and each later one is
                // appended as a tie-breaker.
                if (orderByComparator == null) {
                    orderByComparator = comparator;
                } else {
                    orderByComparator = orderByComparator.thenComparing(comparator);
                }
            }
        }
        // The result may be null when no ORDER BY item is a property expression.
        return orderByComparator;
    }

    /**
     * Finds or creates this session's cache for one form data source. The data source passes when
     * its type is Temporary or its referenced table is temporary, and table.isTemporary is read
     * only when the type is not Temporary; otherwise the method throws with the form and data
     * source ids. Because the session id is part of the cache name, each user session sees only
     * its own rows, and one form open in two sessions keeps two caches.
     */
    private Cache getCache(GOT_Form.FormDataSourceRoot formDataSource, boolean create) {
        GOT_Table table = formDataSource.getRefTable(); // 关联对象
        if (formDataSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Temporary && !table.isTemporary()) // 必须是临时表
            throw new ERPException(ERPExceptionType.ERROR, String.format("数据源类型错误，仅支持临时表数据源进行此操作：formId=%s，formDataSourceId=%s", formDataSource.getForm().getId(), formDataSource.getId()));
        // 缓存名称：表单id-数据源id-会话id的md5
        // 如果缓存不存在且允许创建，则创建新的
        String cacheName = String.format("%s-%s-%s", formDataSource.getForm().getId(), formDataSource.getId(), DigestUtils.md5Hex(UserSession.current().getUserSessionId()));
        // A current UserSession is required, because its MD5 hex, 32 characters long, completes
        // the name; form id 10 and data source id 3 give a name that starts with 10-3-.
        if (cacheManager.cacheExists(cacheName))
            return cacheManager.getCache(cacheName);
        else {
            // The cache stays null when create is false; readers treat a null cache as no data,
            // and only appendData passes true.
            Cache cache = null;
            if (create) {
                // This is Ehcache's six-argument constructor: the name, 1000 elements in memory,
                // overflow to disk true, eternal false, then a time to live and a time to idle of
                // 1800 seconds each, matching the defaults set in the constructor.
                cache = new Cache(cacheName, 1000, true, false, 30 * 60, 30 * 60);
                // addCache registers and initialises the cache, so it becomes alive and later
                // cacheExists calls find it under the same name.
                cacheManager.addCache(cache);
            }
            return cache;
        }
    }
}
