/*
 * Builds one node of a query tree: a table with its output fields, where conditions, group-by,
 * order-by, aggregation and join-relation items, plus child nodes for joined tables. Each
 * find-or-create method searches the matching list in insertion order and appends a new item only
 * when nothing matches. New where conditions consume a pending AND/OR flag and a pending
 * left-bracket flag, and both reset after one use, so the flag calls must come just before the
 * condition they apply to. A right bracket is added afterwards to the last condition. Child nodes
 * point back through parentProperty, and copy() rebuilds the whole tree with fresh item lists.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ReflectionUtils;

//查询实体
public class QueryTable implements Serializable {
    private static final long serialVersionUID = 1L;

    //实体ID
    public String tableId;
    public String tableName;
    //别名
    public String aliasName;
    //输出字段
    public List<QueryField> queryFields = new ArrayList<>();
    //查询条件
    public ArrayList<QueryWhereItem> queryWhere = new ArrayList<>();
    //分组字段
    public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<>();
    //排序字段
    public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<>();
    //聚合
    public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<>();
    //多表连接
    public ArrayList<QueryTable> queryJoins = new ArrayList<>();
    //关联条件
    public ArrayList<QueryRelationItem> queryRelations = new ArrayList<>();
    /**
     * Join kind linking this node to its parent; the inner-join and left-join lookups filter child
     * nodes by this value.
     */
    public QueryRelationJoinMode relationJoinMode;
    public QueryRelation1N relation1N;
    //是否输出
    public boolean output;

    /**
     * Pending AND/OR for the next condition created by createWhereItem, which then resets it to
     * And.
     */
    private QueryWhereAndOr flag_queryWhere_andor = QueryWhereAndOr.And;
    /**
     * Pending left-bracket level for the next created condition, which then resets it to None.
     */
    private QueryWhereLeftBracket flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;

    //是否是临时连表
    public boolean isTempTable;
    /**
     * Set to Open by joinQueryTable.
     */
    public QueryTableStatus status;
    /**
     * Identity of the parent node, built from the parent QueryTable; null on a root node.
     * findRelationParent matches on its tableId, tableName and aliasName, and createRelationItem
     * takes relatedTableId from it.
     */
    public QueryParentProperty parentProperty;

    //查询条件
    public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        // A match needs all three of field name, status and tag; any new item gets exactly this
        // status and tag.
        QueryWhereItem qwi = findWhereItem(fieldName, status, tag);
        if (qwi != null) {
            return qwi;
        }
        return createWhereItem(fieldName, status, tag);
    }

    public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status) {
        // Matches on name and status, whatever the tag; a new item gets an empty tag.
        QueryWhereItem qwi = findWhereItem(fieldName, status);
        if (qwi != null) {
            return qwi;
        }
        return createWhereItem(fieldName, status);
    }

    public QueryWhereItem findOrCreateWhereItem(String fieldName) {
        // Matches on name only, so it returns the first condition with that name whatever its
        // status or tag; a new item gets status Open and an empty tag.
        QueryWhereItem qwi = findWhereItem(fieldName);
        if (qwi != null) {
            return qwi;
        }
        return createWhereItem(fieldName);
    }

    public QueryWhereItem findOrCreateWhereItem(String fieldName, String tag) {
        // Matches on name and tag, whatever the status; a new item gets status Open.
        QueryWhereItem qwi = findWhereItem(fieldName, tag);
        if (qwi != null) {
            return qwi;
        }
        return createWhereItem(fieldName, tag);
    }

    //非矩阵字段,矩阵字段的分量字段的矩阵分量值
    public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value) {
        // A null status selects the name-only lookup below, so an existing condition is reused
        // whatever its operator.
        findOrCreateWhereItem(tableField, value, null);
    }

    //非矩阵字段,添加或者修改矩阵字段的分量字段的矩阵分量值
    public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value, QueryWhereStatus status) {
        // Both arguments are required; null throws NullPointerException with these messages.
        Objects.requireNonNull(tableField, "字段不允许为空");
        Objects.requireNonNull(value, "条件值不允许为空");

        // The value object's class must resolve to the same entity id as the entity the field
        // extends; otherwise the call fails before any condition is touched.
        String dataTypeId = GOTHelper.getEntityId(value.getClass());
        GOT_Entity extentsEntity = tableField.getExtendsEntity();
        if (!extentsEntity.getId().equals(dataTypeId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("字段继承的维度DataType【%s】与值对象类【%s】不匹配", extentsEntity.getName(), value.getClass()));
        }

        // Each dimension item of the field yields one condition, filled from the matching getter
        // on the value.
        List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = tableField.getDataTypeArrayItems();

        for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
            try {
                // The getter name is "get" plus the item name as given, so item "Width" needs
                // getWidth() on the value class.
                Method getMethod = ReflectionUtils.findMethod(value.getClass(), "get" + arrayItem.getName());
                //值对象类找不到维度项对应的get方法
                if (getMethod == null) {
                    // Thrown here only to be caught below and rewrapped as an ERPException.
                    throw new NoSuchMethodException(String.format("维度类【%s】不存在维度项【%s】对应get方法", value.getClass(), arrayItem.getName()));
                }
                Object itemValue = getMethod.invoke(value);

                //查询
                QueryWhereItem where = null;
                // The condition name joins field and item, e.g. field "Size" and item "Width" give
                // "Size_Width". With a status, the lookup also matches on it, so one name can hold
                // several conditions with different statuses. Without one, the first condition of
                // that name is overwritten.
                if (status != null) {
                    //允许同字段不同操作符
                    where = findOrCreateWhereItem(String.format("%s_%s", tableField.getName(), arrayItem.getName()), status);
                } else {
                    //不允许同一字段显式指定不同查询操作符和逻辑符
                    where = findOrCreateWhereItem(String.format("%s_%s", tableField.getName(), arrayItem.getName()));
                }

                where.setValue(itemValue);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Every reflection failure is reported with this same message, including an
                // exception thrown inside the getter, and the caught exception is not attached.
                throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】维度对象不存在维度项【%s】对应的get方法", tableField.getExtendsEntity().getName(), arrayItem.getName()));
            }
        }

    }

    //分组
    public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
        // Returns the first group-by item with this field name, or appends a new one.
        QueryGroupByItem qgbi = findGroupByItem(fieldName);
        if (qgbi != null) {
            return qgbi;
        }
        return createGroupByItem(fieldName);
    }

    //统计
    public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        // Matches on type and field together, so one field can have one item for each of two
        // different aggregation types.
        QueryAggregationItem qai = findAggregationItem(aggregationType, fieldName);
        if (qai != null) {
            return qai;
        }
        return createAggregationItem(aggregationType, fieldName);
    }

    //核心方法,同一fieldName查询条件根据status区分
    public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status) {
        // A null list yields null. fieldName and status must be non-null because equals is called
        // on them.
        if (queryWhere == null) {
            return null;
        }
        for (QueryWhereItem where : queryWhere) {
            if (fieldName.equals(where.fieldName) && status.equals(where.status)) {
                return where;
            }
        }
        return null;
    }

    //查询条件
    public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        // tag must also be non-null; conditions from the two-argument createWhereItem carry an
        // empty tag rather than null.
        if (queryWhere == null) {
            return null;
        }
        for (QueryWhereItem where : queryWhere) {
            if (fieldName.equals(where.fieldName) && status.equals(where.status) && tag.equals(where.tag)) {
                return where;
            }
        }
        return null;
    }

    //遍历循环决定了,一个fieldName的查询条件item只会在第一次被找到
    public QueryWhereItem findWhereItem(String fieldName) {
        // Returns the earliest condition added under this name.
        if (queryWhere == null) {
            return null;
        }
        for (QueryWhereItem where : queryWhere) {
            if (fieldName.equals(where.fieldName)) {
                return where;
            }
        }
        return null;
    }

    //核心方法,同一fieldName查询条件根据tag区分
    public QueryWhereItem findWhereItem(String fieldName, String tag) {
        // Status is ignored here, so several statuses under one name and tag return the earliest.
        if (queryWhere == null) {
            return null;
        }
        for (QueryWhereItem where : queryWhere) {
            if (fieldName.equals(where.fieldName) && tag.equals(where.tag)) {
                return where;
            }
        }
        return null;
    }

    public QueryGroupByItem findGroupByItem(String fieldName) {
        // Matches only on field name, in insertion order.
        if (queryGroupBy == null) {
            return null;
        }
        for (QueryGroupByItem groupBy : queryGroupBy) {
            if (fieldName.equals(groupBy.fieldName)) {
                return groupBy;
            }
        }
        return null;
    }

    public QueryAggregationItem findAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        // Aggregation types are compared by identity, which is correct for enum constants.
        if (queryAggregation == null) {
            return null;
        }
        for (QueryAggregationItem aggregation : queryAggregation) {
            if (fieldName.equals(aggregation.fieldName) && aggregationType == aggregation.aggregationType) {
                return aggregation;
            }
        }
        return null;
    }

    //以主表为视角添加连表
    public QueryTable joinQueryTable(String tableName, QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
        // Resolves the table definition by name through the GOTManager held in ObjectContainer;
        // the new node takes its id and name from it.
        GOT_Table entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
        QueryTable qt = new QueryTable();
        qt.tableId = entity.getId();
        qt.tableName = entity.getName();
        // Each join gets a random alias, "t_" plus a UUID with dashes replaced by underscores, so
        // joining the same table twice still gives distinct aliases.
        qt.aliasName = getUniqueAliasName();
        // Joined tables start without output.
        qt.output = false;
        qt.parentProperty = new QueryParentProperty(this);
        qt.relation1N = relation1N;
        qt.relationJoinMode = joinMode;
        qt.status = QueryTableStatus.Open;
        // The child is registered under this node and returned so the caller can add relation
        // items and conditions to it.
        queryJoins.add(qt);
        return qt;
    }

    //inner join
    public QueryTable findInnerJoinedQueryTable(String aliasName) {
        // A blank alias returns null. Only direct children are searched, not deeper joins.
        if (StringUtils.isBlank(aliasName)) {
            return null;
        }
        if (queryJoins == null) {
            return null;
        }
        for (QueryTable qt : queryJoins) {
            // Left joins and children of any other mode are skipped even if the alias matches.
            if (qt.relationJoinMode != QueryRelationJoinMode.InnerJoin) {
                continue;
            }
            if (aliasName.equals(qt.aliasName)) {
                return qt;
            }
        }
        return null;
    }

    //left join
    public QueryTable findLeftJoinedQueryTable(String aliasName) {
        // Same search as the inner-join lookup, restricted to left-joined direct children.
        if (StringUtils.isBlank(aliasName)) {
            return null;
        }
        if (queryJoins == null) {
            return null;
        }
        for (QueryTable qt : queryJoins) {
            if (qt.relationJoinMode != QueryRelationJoinMode.LeftJoin) {
                continue;
            }
            if (aliasName.equals(qt.aliasName)) {
                return qt;
            }
        }
        return null;
    }

    //从根节点开始在查询树中查找父节点
    public QueryTable findRelationParent(QueryTable rootQueryTable) {
        // A root node has no parent to find.
        if (parentProperty == null) {
            return null;
        }
        return findRelationParent2(rootQueryTable);
    }

    private QueryTable findRelationParent2(QueryTable qt) {

        // Depth-first search from the given node for the node whose tableId, tableName and
        // aliasName all equal those stored in parentProperty.
        if (parentProperty.tableId.equals(qt.tableId) && parentProperty.tableName.equals(qt.tableName) && parentProperty.aliasName.equals(qt.aliasName)) {
            return qt;
        }

        if (qt.queryJoins == null) {
            return null;
        }

        QueryTable retQT = null;
        // Children are tried in join order, and the first match found in any subtree wins.
        for (QueryTable child : qt.queryJoins) {
            retQT = findRelationParent2(child);
            if (retQT != null) {
                return retQT;
            }
        }
        return null;
    }

    private String getUniqueAliasName() {
        // Gives "t_" followed by the 36-character UUID text, 38 characters in all.
        return "t_" + UUID.randomUUID().toString().replace('-', '_');
    }

    //创建分组
    public QueryGroupByItem createGroupByItem(String fieldName) {
        // The list is created lazily in case it was set to null.
        if (queryGroupBy == null) {
            queryGroupBy = new ArrayList<>();
        }
        QueryGroupByItem groupByItem = new QueryGroupByItem();
        groupByItem.tableId = this.tableId;
        groupByItem.fieldName = fieldName;
        // A dotted name uses only its first two segments: "Customer.Name" gives
        // lowerFirst("Customer") + "$" + lowerFirst("Name"), and any third segment is dropped.
        if (fieldName.indexOf(".") != -1) {
            String[] splits = fieldName.split("[.]");
            groupByItem.aliasName = new StringBuilder(String.valueOf(StringHelper.lowerFirst(splits[0]))).append("$").append(StringHelper.lowerFirst(splits[1])).toString();
        } else {
            groupByItem.aliasName = StringHelper.lowerFirst(fieldName);
        }

        // init() runs after tableId and fieldName are set and before the item joins the list.
        groupByItem.init();
        queryGroupBy.add(groupByItem);
        return groupByItem;
    }

    //创建聚合
    public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        if (queryAggregation == null) {
            queryAggregation = new ArrayList<>();
        }
        QueryAggregationItem aggregation = new QueryAggregationItem();
        aggregation.tableId = this.tableId;
        aggregation.fieldName = fieldName;
        // Alias format: lowerFirst(table alias), "_Aggregate_", the type's enum name, then the
        // field with dots turned into underscores, so "Order.Amount" ends in "_Order_Amount".
        aggregation.aliasName = String.format("%s_Aggregate_%s_%s", StringHelper.lowerFirst(aliasName), aggregationType.name(), fieldName.replace(".", "_"));
        aggregation.aggregationType = aggregationType;
        aggregation.init();
        queryAggregation.add(aggregation);
        return aggregation;
    }

    //核心方法
    public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status) {
        // Every other createWhereItem overload ends up here. New conditions are appended, so list
        // order is the order in which they were created.
        if (queryWhere == null) {
            queryWhere = new ArrayList<>();
        }
        QueryWhereItem where = new QueryWhereItem();
        where.tableId = this.tableId;
        where.fieldName = fieldName;
        where.init();
        where.setValue("");
        where.tag = "";
        where.status = status;
        where.andOr = this.flag_queryWhere_andor;
        // Resetting makes an Or set by addWhereItem_Or apply to exactly one condition; later ones
        // fall back to And.
        this.flag_queryWhere_andor = QueryWhereAndOr.And;
        where.leftBracket = this.flag_queryWhere_leftBracket;
        // The opened bracket level belongs only to this condition, and later conditions start with
        // None.
        this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;
        where.rightBracket = QueryWhereRightBracket.None;


        // The item has value "" and tag "" at this point; the tag overloads overwrite the tag
        // after this method returns.
        queryWhere.add(where);
        return where;
    }

    /**
     * Sets the connector for the next condition created, not for the last one.
     */
    public void addWhereItem_And() {
        this.flag_queryWhere_andor = QueryWhereAndOr.And;
    }

    /**
     * Only the next condition created is joined with OR; createWhereItem resets the flag
     * afterwards.
     */
    public void addWhereItem_Or() {
        this.flag_queryWhere_andor = QueryWhereAndOr.Or;
    }

    /**
     * From the default None each call moves one step with nextLevel, so two calls before a
     * condition give it two levels; a null flag starts at Bracket1.
     */
    public void addWhereItem_LeftBracket() {
        if (this.flag_queryWhere_leftBracket == null) {
            this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.Bracket1;
        } else {
            this.flag_queryWhere_leftBracket = this.flag_queryWhere_leftBracket.nextLevel();
        }
    }

    public void addWhereItem_RightBracket() {
        // With no conditions there is nothing to close, and the call does nothing.
        if (queryWhere == null || queryWhere.size() == 0) {
            return;
        }

        // Closes on the most recently created condition, so call it right after creating the last
        // condition inside the bracket.
        QueryWhereItem queryWhereItem = queryWhere.get(queryWhere.size() - 1);
        if (queryWhereItem.rightBracket == null) {
            queryWhereItem.rightBracket = QueryWhereRightBracket.Bracket1;
        } else {
            // Repeated calls raise the closing level on the same condition one step at a time.
            queryWhereItem.rightBracket = queryWhereItem.rightBracket.nextLevel();
        }
    }

    public QueryWhereItem createWhereItem(String fieldName) {
        // Conditions created without a status default to Open.
        return createWhereItem(fieldName, QueryWhereStatus.Open);
    }

    public QueryWhereItem createWhereItem(String fieldName, String tag) {
        // The tag is set after creation, so the new item briefly carries the empty tag.
        QueryWhereItem qwi = createWhereItem(fieldName, QueryWhereStatus.Open);
        qwi.tag = tag;
        return qwi;
    }

    public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        // Same as the tag overload above, but with an explicit status.
        QueryWhereItem qwi = createWhereItem(fieldName, status);
        qwi.tag = tag;
        return qwi;
    }

    //删除查询条件
    public void removeWhereItem(QueryWhereItem whereItem) {
        // A null item is ignored. List removal matches by equals, so it removes the first equal
        // element.
        if (whereItem == null) {
            return;
        }
        queryWhere.remove(whereItem);
    }

    //删除查询条件
    public void removeWhereItems() {
        // Empties the list in place and leaves the pending AND/OR and bracket flags as they are.
        queryWhere.clear();
    }

    //删除分组
    public void removeGroupByItem(QueryGroupByItem groupByItem) {
        if (groupByItem == null) {
            return;
        }
        // A null item is ignored; otherwise the first equal element is removed.
        queryGroupBy.remove(groupByItem);
    }

    //删除分组
    public void removeGroupByItems() {
        // Empties the group-by list in place.
        queryGroupBy.clear();
    }

    //删除排序
    public void removeOrderByItem(QueryOrderByItem orderByItem) {
        if (orderByItem == null) {
            return;
        }
        // A null item is ignored; otherwise the first equal element is removed.
        queryOrderBy.remove(orderByItem);
    }

    //删除排序
    public void removeOrderByItems() {
        // Empties the order-by list in place.
        queryOrderBy.clear();
    }

    public void removeQueryAggregations() {
        // Empties the aggregation list in place.
        queryAggregation.clear();
    }


    //排序
    public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
        // Returns the first order-by item with this field name, or appends a new one.
        QueryOrderByItem orderByItem = findOrderByItem(fieldName);
        if (orderByItem != null) {
            return orderByItem;
        }
        return createOrderByItem(fieldName);
    }

    //排序
    public QueryOrderByItem findOrderByItem(String fieldName) {
        // Matches only on field name, in insertion order.
        if (queryOrderBy == null) {
            return null;
        }
        for (QueryOrderByItem orderByItem : queryOrderBy) {
            if (fieldName.equals(orderByItem.fieldName)) {
                return orderByItem;
            }
        }
        return null;
    }

    //排序
    public QueryOrderByItem createOrderByItem(String fieldName) {
        // A new item takes this node's tableId and is initialised before being appended.
        if (queryOrderBy == null) {
            queryOrderBy = new ArrayList<QueryOrderByItem>();
        }
        QueryOrderByItem orderByItem = new QueryOrderByItem();
        orderByItem.tableId = this.tableId;
        orderByItem.fieldName = fieldName;
        orderByItem.init();
        queryOrderBy.add(orderByItem);
        return orderByItem;
    }

    //同一字段不存在独立的两条连表条件
    public QueryRelationItem findOrCreateRelationItem(String fieldName, String relatedFieldName) {
        // A pair of field and related field is stored at most once when added through this method.
        QueryRelationItem relationItem = findRelationItem(fieldName, relatedFieldName);
        if (relationItem != null) {
            return relationItem;
        }
        return createRelationItem(fieldName, relatedFieldName);
    }

    public QueryRelationItem findRelationItem(String fieldName, String relatedFieldName) {
        if (queryRelations == null) {
            return null;
        }
        for (QueryRelationItem queryRelation : queryRelations) {
            // Objects.equals lets either name be null without throwing.
            if (Objects.equals(fieldName, queryRelation.fieldName)) {
                if (Objects.equals(relatedFieldName, queryRelation.relatedFieldName)) {
                    return queryRelation;
                }
            }
        }
        return null;
    }

    //每个节点对其父节点的连表,就一个条件
    public QueryRelationItem createRelationItem(String fieldName, String relatedFieldName) {
        // The list is created lazily in case it was set to null.
        if (queryRelations == null) {
            queryRelations = new ArrayList<QueryRelationItem>();
        }
        QueryRelationItem relationItem = new QueryRelationItem();
        relationItem.tableId = this.tableId;
        relationItem.fieldName = fieldName;
        // Reads the parent's table id, so this must be called on a joined node; a root has no
        // parentProperty.
        relationItem.relatedTableId = this.parentProperty.tableId;
        relationItem.relatedFieldName = relatedFieldName;
        relationItem.init();
        queryRelations.add(relationItem);
        return relationItem;
    }

    private QueryTable loopCopy(QueryTable parent) {
        // The pending AND/OR and bracket flags are not carried over, so the copy starts with And
        // and None.
        QueryTable queryTable = new QueryTable();
        queryTable.tableId = this.tableId;
        queryTable.tableName = this.tableName;
        queryTable.aliasName = this.aliasName;
        queryTable.output = this.output;
        queryTable.isTempTable = this.isTempTable;
        if (this.queryFields != null) {
            // A new list holding the same QueryField elements, so fields are shared between
            // original and copy.
            queryTable.queryFields = new ArrayList<>(this.queryFields);
        }

        queryTable.relationJoinMode = this.relationJoinMode;
        queryTable.relation1N = this.relation1N;

        if (parent == null) {
            queryTable.parentProperty = null;
        } else {
            // The back-reference is rebuilt from the new parent copy, so parent lookups in the
            // copied tree find copied nodes.
            queryTable.parentProperty = new QueryParentProperty(parent);
        }
        queryTable.status = this.status;

        if (this.queryRelations != null) {
            queryTable.queryRelations = new ArrayList<>();
            for (QueryRelationItem obj : this.queryRelations) {
                // Relation, order-by, where, group-by and aggregation items are each copied
                // through copy(), giving the new node its own lists.
                queryTable.queryRelations.add(obj.copy());
            }
        }
        if (this.queryOrderBy != null) {
            queryTable.queryOrderBy = new ArrayList<>();
            for (QueryOrderByItem obj : this.queryOrderBy) {
                queryTable.queryOrderBy.add(obj.copy());
            }
        }
        if (this.queryWhere != null) {
            queryTable.queryWhere = new ArrayList<>();
            for (QueryWhereItem obj : this.queryWhere) {
                queryTable.queryWhere.add(obj.copy());
            }
        }
        if (this.queryGroupBy != null) {
            queryTable.queryGroupBy = new ArrayList<>();
            for (QueryGroupByItem obj : this.queryGroupBy) {
                queryTable.queryGroupBy.add(obj.copy());
            }
        }
        if (this.queryAggregation != null) {
            queryTable.queryAggregation = new ArrayList<>();
            for (QueryAggregationItem obj : this.queryAggregation) {
                queryTable.queryAggregation.add(obj.copy());
            }
        }

        if (this.queryJoins != null) {
            queryTable.queryJoins = new ArrayList<QueryTable>();
            for (QueryTable joinQueryTable : this.queryJoins) {
                // Recursion passes the new node as parent, so every level of joins is rebuilt
                // under its copied parent.
                queryTable.queryJoins.add(joinQueryTable.loopCopy(queryTable));
            }
        }
        return queryTable;
    }

    public QueryTable copy() {
        // A copy starts as a root with a null parentProperty, even when this node was a joined
        // child.
        return loopCopy(null);
    }
}
