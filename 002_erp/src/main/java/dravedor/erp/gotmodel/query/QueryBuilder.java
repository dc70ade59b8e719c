/*
 * Turns a tree of QueryTable objects (a root table with its joins and their where, order, group-by
 * and aggregation items) into one HQL string plus a map of named parameters, returned in a
 * QueryHqlObject. createQueryHqlObject first rewrites an Auto_JoinParent join into where items by
 * running a separate one-row lookup, then walks the tree with a fresh builder. getHql fills the
 * per-clause buffers for one table, and getHql_where recurses into that table's joins, so every
 * visited table writes into the same shared buffers. Most condition values are not inlined:
 * getItemValue replaces each one with a :autoFlagN placeholder and records its text and data type,
 * and getQueryHqlObject_params later casts those texts into typed parameter values.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * createQueryHqlObject creates a new instance for each build. Every clause buffer starts as null,
 * and a buffer that is still null at the end means that clause is left out of the final HQL.
 */
public class QueryBuilder {

	/**
	 * Text of each parameter value, keyed by its placeholder (':autoFlag0', ':autoFlag1', ...).
	 * getItemValue creates this map on its first call.
	 */
	private Map<String, String> whereFieldValues;
	/**
	 * Data type of each placeholder, using the same keys as whereFieldValues. It decides which
	 * DataTypeHelper cast turns the text into the bound value.
	 */
	private Map<String, DravedorDataType> whereFieldTypes;
	/**
	 * Number for the next placeholder. It stays 0 when no value was turned into a parameter, and
	 * getQueryHqlObject_params then returns null.
	 */
	private int whereFlag;
	private StringBuffer hql;
	/**
	 * The clause buffers are filled across the whole table tree and joined in a fixed order by
	 * createQueryHqlObject. Each one carries its own leading keyword (' FROM ', ' WHERE ', ' GROUP
	 * BY ', ' HAVING ', ' ORDER BY '), except strSelect and strAggregation, which are placed under
	 * one SELECT.
	 */
	private StringBuffer strSelect;
	private StringBuffer strFrom;
	private StringBuffer strWhere;
	private StringBuffer strOrderBy;
	private StringBuffer strGroupBy;
	private StringBuffer strAggregation;
	private StringBuffer strHaving;
	/**
	 * Set by the first table that adds columns. It becomes Records when whole entities are
	 * selected and Properties when named fields, group-by keys or aggregates are selected. Any
	 * later addition of the other kind throws an ERPException.
	 */
	private QueryType queryType = QueryType.NONE;
	/**
	 * Aliases of the tables selected as whole entities, in the order they were added; copied into
	 * the QueryHqlObject.
	 */
	private List<String> outEntityAliasNames = new ArrayList<String>();

	/**
	 * Handles the first join aliased Auto_JoinParent that has relation items. That join is run as
	 * its own query. If the result is not null, its relation values are copied onto queryTable as
	 * where items tagged Auto_JoinParent; otherwise queryTable is filtered by RecId. Either way
	 * the join is then removed, so the main query no longer joins it.
	 */
	private static void convertQueryTable_Auto_JoinParent(QueryTable queryTable) {
		if (queryTable == null || queryTable.queryJoins == null) {
			return;
		}

		// 查找标签为Auto_JoinParent的join来做处理
		for (QueryTable qt : queryTable.queryJoins) {
			if (!"Auto_JoinParent".equals(qt.aliasName)) {
				continue;
			}

			if (qt.queryRelations == null) {
				continue;
			}
			QueryTable tmp = qt.copy();

			List<QueryRelationItem> listForRemove = new ArrayList<QueryRelationItem>();
			Map<String, Object> mapDataField = new HashMap<String, Object>();
			Object parentObj;
			boolean parentNull = false;
			// Relation items bound to a data field supply the lookup values, mapped from fieldName
			// to fieldValue. A '#null#' value marks the parent as absent, and then no lookup runs.
			// Items whose relatedFieldId is anything other than the empty string are collected for
			// removal from the copy.
			for (QueryRelationItem qri : tmp.queryRelations) {
				if (qri.dataField != null) {
					if ("#null#".equals(qri.fieldValue)) {
						parentNull = true;
						break;
					}
					mapDataField.put(qri.fieldName, qri.fieldValue);
				}
				if (!"".equals(qri.relatedFieldId)) {
					listForRemove.add(qri);
				}
			}

			if (parentNull) {
				parentObj = null;
			} else {
				// The copy becomes a standalone query. The collected items are removed, output is
				// set so its entity is selected, and join mode None makes getHql_from and
				// getHql_where treat it as a plain table.
				tmp.queryRelations.removeAll(listForRemove);
				tmp.output = true;
				tmp.relationJoinMode = QueryRelationJoinMode.None;
				// Recursive call: the copy goes through the full build, including its own
				// Auto_JoinParent handling.
				QueryHqlObject qho = createQueryHqlObject(tmp);

				DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
				// Only whether this result is null is tested below; the data it returns is never
				// read.
				parentObj = dao.getList(qho.hql, qho.params, 0, 1);
			}

			// With no parent result, the else branch adds the condition RecId equal to
			// Integer.MIN_VALUE instead of the relation values.
			if (parentObj != null) {
				// Each relation item with a relatedFieldName becomes an equality on the outer
				// table. The value is the fixed relatedFieldValue when the item has no fieldName;
				// otherwise it is the value collected above for that fieldName, which is null if
				// that field was not a data-field item.
				for (QueryRelationItem qri : qt.queryRelations) {
					if ("".equals(qri.relatedFieldName)) {
						continue;
					}

					Object value;
					if ("".equals(qri.fieldName)) {
						value = qri.relatedFieldValue;
					} else {
						value = mapDataField.get(qri.fieldName);
					}
					QueryWhereItem qwi = queryTable.createWhereItem(qri.relatedFieldName);
					qwi.setValue(value);
					qwi.tag = "Auto_JoinParent";
				}
			} else {
				// 父表无记录
				queryTable.createWhereItem("RecId").setValue(Integer.MIN_VALUE);
			}

			// The remove is followed at once by return, so the for-each loop never advances past
			// the change. Any further Auto_JoinParent join stays in the list.
			queryTable.queryJoins.remove(qt);
			return;
		}
	}

	/**
	 * Returns null for a null table. The passed tree is changed: the Auto_JoinParent join is
	 * removed and turned into where items, and each visited join gets its parentProperty set
	 * during the walk. Throws a WARN ERPException when no table in the tree is marked for output.
	 */
	public static QueryHqlObject createQueryHqlObject(QueryTable queryTable) {
		if (queryTable == null) {
			return null;
		}
		
		// 处理标签为Auto_JoinParent的查询
		convertQueryTable_Auto_JoinParent(queryTable);

		// Short cut: when the first join has a data-field relation whose value is '#null#',
		// nothing is built. The returned object then carries '#null#' as its hql and has no
		// parameters.
		if (queryTable != null && queryTable.queryJoins != null && queryTable.queryJoins.size() > 0) {
			QueryTable qj = queryTable.queryJoins.get(0);
			if (qj != null && qj.queryRelations != null) {
				List<QueryRelationItem> list = qj.queryRelations;
				for (QueryRelationItem item : list) {
					if (item.dataField != null && !"".equals(item.dataField) && "#null#".equals(item.fieldValue)) {
						QueryHqlObject qho = new QueryHqlObject();
						qho.hql = "#null#";
						return qho;
					}
				}
			}
		}

		// One call on the root fills the buffers for the whole tree, because getHql_where recurses
		// into the joins.
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.getHql(queryTable, queryTable);

		// Clauses are joined in HQL order (SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY),
		// whatever order getHql filled them in.
		queryBuilder.hql = new StringBuffer(100);

		if (queryBuilder.strSelect != null) {
			queryBuilder.hql.append("SELECT ");
			queryBuilder.hql.append(queryBuilder.strSelect);
			// When aggregates exist, getHql_select adds no entity alias, so strSelect can be
			// empty. The separator is then a single space, e.g. 'SELECT ' + '' + ' ' + 'COUNT(*)
			// as cnt'.
			if (queryBuilder.strAggregation != null) {
				if (queryBuilder.strSelect.length() > 0) {
					queryBuilder.hql.append(", ");
				} else {
					queryBuilder.hql.append(" ");
				}
				queryBuilder.hql.append(queryBuilder.strAggregation);
			}
		} else {
			// no table has output set
			throw new ERPException(ERPExceptionType.WARN, "no select");
		}
		if (queryBuilder.strFrom != null) {
			queryBuilder.hql.append(queryBuilder.strFrom);
		}
		if (queryBuilder.strWhere != null) {
			queryBuilder.hql.append(queryBuilder.strWhere);
		}
		if (queryBuilder.strGroupBy != null) {
			queryBuilder.hql.append(queryBuilder.strGroupBy);
		}
		if (queryBuilder.strHaving != null) {
			queryBuilder.hql.append(queryBuilder.strHaving);
		}
		if (queryBuilder.strOrderBy != null) {
			queryBuilder.hql.append(queryBuilder.strOrderBy);
		}

		QueryHqlObject qho = new QueryHqlObject();
		qho.hql = queryBuilder.hql.toString();
		// Parameters are read only after every clause is built, since each getItemValue call
		// during the walk adds one entry.
		qho.params = queryBuilder.getQueryHqlObject_params();
		// True whenever any table in the tree produced aggregation or group-by select entries.
		qho.isAggregate = queryBuilder.strAggregation != null;
		
		for (String outAliasName : queryBuilder.outEntityAliasNames) {
			qho.addOutEntityAliasName(outAliasName);
		}
		
		qho.queryType = queryBuilder.queryType;
		qho.calcNames(queryTable);
		
		return qho;
	}

	/**
	 * Converts the recorded placeholder texts into typed values. Each key loses its leading colon,
	 * so ':autoFlag0' becomes 'autoFlag0'. Returns null when no placeholder was issued.
	 */
	private Map<String, Object> getQueryHqlObject_params() {
		if (whereFlag == 0) {
			return null;
		}

		Map<String, Object> map = new HashMap<String, Object>();

		Object result;
		DravedorDataType type;
		for (String key : whereFieldTypes.keySet()) {
			// Strips one pair of matching surrounding quotes, which getFormattedValue adds to
			// strings and dates. For example, 'abc' in single quotes is bound as abc. A lone quote
			// character is kept unchanged.
			String value = whereFieldValues.get(key);
			if (!"'".equals(value) && !"\"".equals(value) && ((value.startsWith("'") && value.endsWith("'"))
					|| (value.startsWith("\"") && value.endsWith("\"")))) {
				value = value.substring(1, value.length() - 1);
			}
			try {
				type = whereFieldTypes.get(key);
				// The cast is chosen by the item's field type. Component and any unlisted type are
				// bound as the unquoted text.
				if (type.equals(DravedorDataType.TypeString)) {
					result = DataTypeHelper.castString(value);
				} else if (type.equals(DravedorDataType.TypeLong)) {
					result = DataTypeHelper.castLong(value);
				} else if (type.equals(DravedorDataType.TypeDecimal)) {
					result = DataTypeHelper.castDecimal(value);
				} else if (type.equals(DravedorDataType.TypeDate)) {
					result = DataTypeHelper.castDate(value);
				} else if (type.equals(DravedorDataType.TypeTime)) {
					result = DataTypeHelper.castTime(value);
				} else if (type.equals(DravedorDataType.TypeDateTime)) {
					result = DataTypeHelper.castDateTime(value);
				} else if (type.equals(DravedorDataType.TypeBoolean)) {
					result = DataTypeHelper.castBoolean(value);
				} else if (type.equals(DravedorDataType.TypeEnum)) {
					result = DataTypeHelper.castEnum(value);
				} else if (type.equals(DravedorDataType.TypeComponent)) {
					result = value;
				} else {
					result = value;
				}
				map.put(key.substring(1), result);
			} catch (Exception e) {
				if (e instanceof NumberFormatException) {
					throw new ERPException("数值格式错误：" + value);
				} else if (e instanceof ERPException) {
					throw e;
				} else {
					throw new ERPException(e);
				}
			}
		}
		return map;
	}

	/**
	 * Returns the object itself when it is a QueryTable and null for null. Throws a WARN
	 * ERPException for anything else, including any class whose simple name is String.
	 */
	public static QueryTable getQueryTableFromObject(Object obj) {
		if (obj == null) {
			return null;
		}
		if (!("String".equals(obj.getClass().getSimpleName())) && obj instanceof QueryTable) {
			return (QueryTable) obj;
		}
		throw new ERPException(ERPExceptionType.WARN, "无法将指定对象转换为QueryTable，类型不匹配！");
	}

	/**
	 * Adds one table's part to every clause buffer. getHql_aggregate runs before getHql_select so
	 * that select can see whether aggregates exist and then leave out the entity alias.
	 * getHql_where runs last because it sets parentProperty on each join and recurses into it, and
	 * each join then runs this same sequence.
	 */
	private void getHql(QueryTable rootQueryTable, QueryTable queryTable) {
		getHql_from(queryTable);
		getHql_orderBy(queryTable);
		getHql_groupBy(queryTable);
		getHql_aggregate(queryTable);
		getHql_select(queryTable);
		getHql_where(rootQueryTable, queryTable);
	}

	/**
	 * Builds the aggregate select list for a non-temporary table that has aggregation items.
	 * Group-by keys come first as 'alias.field as name', then each aggregation item, and HAVING
	 * conditions are collected from items with having text. Nothing happens when queryAggregation
	 * is null, so group-by keys of such a table never enter the select list.
	 */
	private void getHql_aggregate(QueryTable queryTable) {
		if (queryTable.isTempTable || queryTable.queryAggregation == null) {
			return;
		}

		StringBuffer buffer = null;
		StringBuffer bufferHaving = null;
		boolean flag = false;
		// Group-by keys are repeated in the select list so the result rows include them. They also
		// fix the query type as Properties.
		if (queryTable.queryGroupBy != null)
		for (QueryGroupByItem item : queryTable.queryGroupBy) {
			if (!flag) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}
			buffer.append(String.format("%s.%s as %s", DatabaseHelper.getTableName(queryTable.aliasName),
					item.getMappingFieldName(), item.aliasName));
			if (queryType == QueryType.NONE) {
				queryType = QueryType.Properties;
			} else {
				if (queryType != QueryType.Properties) {
					throw new ERPException("不允许混合查询类型");
				}
			}
		}

		for (QueryAggregationItem item : queryTable.queryAggregation) {
			if (!flag) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}
			if (queryType == QueryType.NONE) {
				queryType = QueryType.Properties;
			} else {
				if (queryType != QueryType.Properties) {
					throw new ERPException("不允许混合查询类型");
				}
			}
			StringBuffer tmp = new StringBuffer();
			// Expression by type, for table alias T and field F. Const gives the quoted constant
			// and JoinField gives the bare mapping field name with no alias. Count gives COUNT(*),
			// Distinct gives DISTINCT T.F, and any other type gives its upper-cased enum name as a
			// function, so a type named Sum would give SUM(T.F).
			if (item.aggregationType == QueryAggregationType.Const) {
				tmp.append("'");
				tmp.append(item.constValue.toString());
				tmp.append("'");
			} else if (item.aggregationType == QueryAggregationType.JoinField) {
				tmp.append(item.getMappingFieldName());
			} else if (item.aggregationType == QueryAggregationType.Count) {
				tmp.append("COUNT(*)");
			} else if (item.aggregationType == QueryAggregationType.Distinct) {
				tmp.append("DISTINCT ");
				tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tmp.append(".");
				tmp.append(item.getMappingFieldName());
				tmp.append("");
			} else {
				tmp.append(item.aggregationType.toString().toUpperCase());
				tmp.append("(");
				tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tmp.append(".");
				tmp.append(item.getMappingFieldName());
				tmp.append(")");
			}
			tmp.append(" as ").append(item.aliasName);
			buffer.append(tmp);

			// A HAVING part is the text in tmp, which by now ends with ' as ' and the alias,
			// followed by the having text. When having2 is present, a second copy is added, joined
			// by havingAndOr. The whole part is wrapped in parentheses, and parts of several items
			// are joined by AND.
			if (item.having != null && !"".equals(item.having)) {
				if (bufferHaving == null) {
					bufferHaving = new StringBuffer("");
				} else {
					bufferHaving.append(" AND ");
				}
				bufferHaving.append("(");
				bufferHaving.append(tmp.toString());
				bufferHaving.append(item.having);
				if (item.having2 != null && !"".equals(item.having2)) {
					bufferHaving.append(" ");
					bufferHaving.append(item.havingAndOr.toString());
					bufferHaving.append(" ");
					bufferHaving.append(tmp.toString());
					bufferHaving.append(item.having2);
				}

				bufferHaving.append(")");
			}
		}

		// Later tables add their entries after ', ' and their HAVING parts after ' AND ', so one
		// SELECT list and one HAVING clause cover the whole tree.
		if (flag) {
			if (strAggregation == null) {
				strAggregation = new StringBuffer(40);
			} else {
				strAggregation.append(", ");
			}
			strAggregation.append(buffer);

			if (bufferHaving != null && bufferHaving.length() > 0) {
				if (strHaving == null) {
					strHaving = new StringBuffer(40);
					strHaving.append(" HAVING ");
				} else {
					strHaving.append(" AND ");
				}
				strHaving.append(bufferHaving);
			}
		}
	}

	/**
	 * Appends alias.field for each group-by item of a non-temporary table. ' GROUP BY ' is written
	 * only by the first table that has any, and later tables continue after ', '.
	 */
	private void getHql_groupBy(QueryTable queryTable) {
		if (queryTable.isTempTable || queryTable.queryGroupBy == null) {
			return;
		}

		StringBuffer buffer = null;
		boolean flag = false;
		for (QueryGroupByItem item : queryTable.queryGroupBy) {
			if (!flag) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}
			buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
			buffer.append(".");
			buffer.append(item.getMappingFieldName());
		}

		if (flag) {
			if (strGroupBy == null) {
				strGroupBy = new StringBuffer(40);
				strGroupBy.append(" GROUP BY ");
			} else {
				strGroupBy.append(", ");
			}
			strGroupBy.append(buffer);
		}
	}

	/**
	 * Only tables marked for output add anything. With explicit queryFields it appends 'expression
	 * as alias' entries and the query returns properties. Without them, and without aggregates, it
	 * appends the bare table alias, so whole entities are returned and the alias is remembered in
	 * outEntityAliasNames.
	 */
	private void getHql_select(QueryTable queryTable) {
		if (!queryTable.output) {
			return;
		}

		// The ', ' separator is written only when no aggregation exists. With aggregation,
		// createQueryHqlObject joins strSelect and strAggregation itself.
		if (strSelect == null) {
			strSelect = new StringBuffer(40);
		} else if (strAggregation == null) {
			strSelect.append(", ");
		}
		
        if(!queryTable.queryFields.isEmpty()) {
			StringBuffer queryFieldBuffer=new StringBuffer();
			for (QueryField queryField : queryTable.queryFields) {
				queryFieldBuffer.append(",").append(String.format("%s as %s", queryField.getExpression(),queryField.getAliseName()));
			}
			// substring(1) drops the comma written before the first entry.
			strSelect.append(queryFieldBuffer.substring(1));
			if (queryType == QueryType.NONE) {
				queryType = QueryType.Properties;
			} else {
				if (queryType != QueryType.Properties) {
					throw new ERPException("不允许混合查询类型");
				}
			}
        }else if (strAggregation == null) {
			String aliasName = DatabaseHelper.getTableName(queryTable.aliasName);
			strSelect.append(aliasName);
			if (queryType == QueryType.NONE) {
				queryType = QueryType.Records;
			} else {
				if (queryType != QueryType.Records) {
					throw new ERPException("不允许混合查询类型");
				}
			}
			outEntityAliasNames.add(aliasName);
        }
	}

	/**
	 * Exist and not-exist joins get no FROM entry; getHql_where writes them as subqueries instead.
	 * The first table opens ' FROM Entity AS alias'. Later tables are attached by left join, inner
	 * join, or a plain comma for any other mode.
	 */
	private void getHql_from(QueryTable queryTable) {
		if (queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin) {
			return;
		}

		if (strFrom == null) {
			strFrom = new StringBuffer(40);
			strFrom.append(" FROM ");
		} else {
			if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
				strFrom.append(" left join ");
			} else if (queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
				strFrom.append(" inner join ");
			} else {
				strFrom.append(", ");
			}
		}
		strFrom.append(MappingUtils.getMappingEntityName(queryTable.tableName));
		strFrom.append(" AS ");
		strFrom.append(DatabaseHelper.getTableName(queryTable.aliasName));

		// 增加 with 后面的语句内容
		if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
			// getHql_relation reads queryTable.parentProperty. The parent's getHql_where sets it
			// just before calling getHql for this join.
			StringBuffer withConditions = getHql_relation(queryTable);
			strFrom.append(" with ").append(withConditions);
		}
	}

	/**
	 * Builds the equalities that link a table to its parent (queryTable.parentProperty) from its
	 * relation items, joined by AND and wrapped in parentheses. Returns null when no item applies.
	 * For temporary tables the text starts with '#(' so getHql_where can recognise it and strip
	 * the marker.
	 */
	private StringBuffer getHql_relation(QueryTable queryTable) {
		StringBuffer buffer = null;
		boolean flag = false;

		if (queryTable.isTempTable) {
			// 相关字段
			if (queryTable.queryRelations != null) {
				Map<String, String> map = new HashMap<String, String>();

				// Temporary table: an item with both fieldName and relatedFieldName only records
				// the mapping from fieldName to relatedFieldName. A later item with the same
				// fieldName and a fieldValue then produces parent.relatedName = value. A value
				// item that comes before its mapping item finds nothing in the map and is ignored,
				// so item order matters.
				for (QueryRelationItem item : queryTable.queryRelations) {
					if (item.fieldName == null || item.fieldName.equals("")) {
						if (item.relatedFieldName != null && !item.relatedFieldName.equals("")
								&& item.relatedFieldValue != null && !item.relatedFieldValue.equals("")) {
							if (!flag) {
								flag = true;
								buffer = new StringBuffer(40);
								buffer.append("#(");
							} else {
								buffer.append(" AND ");
							}
							buffer.append(queryTable.parentProperty.getDBAliasName());
							buffer.append(".");
							buffer.append(item.getRelatedDBFieldName());
							buffer.append("=");
							buffer.append(getItemValue(item.relatedFieldValue, item));
						}
					} else {
						if (item.relatedFieldName != null && !item.relatedFieldName.equals("")) {
							map.put(item.fieldName, item.relatedFieldName);
						} else if (item.fieldValue != null && !item.fieldValue.equals("")) {
							String name = map.get(item.getFieldName());
							if (name != null) {
								if (!flag) {
									flag = true;
									buffer = new StringBuffer(40);
									buffer.append("#(");
								} else {
									buffer.append(" AND ");
								}
								buffer.append(queryTable.parentProperty.getDBAliasName());
								buffer.append(".");
								buffer.append(name);
								buffer.append("=");
								buffer.append(getItemValue(item.fieldValue, item));
							}
						}
					}
				}
			}
		} else {
			// 相关字段
			if (queryTable.queryRelations != null) {
				// Three shapes of item. No fieldName gives parent.relatedDBField = value. A
				// fieldName with a relatedFieldName gives the join equality
				// parent.relatedMappingField = alias.fieldName. A fieldName with a fieldValue
				// gives alias.fieldName = value. Values become placeholders through getItemValue.
				for (QueryRelationItem item : queryTable.queryRelations) {
					if (item.fieldName == null || item.fieldName.equals("")) {
						if (item.relatedFieldName != null && !item.relatedFieldName.equals("")
								&& item.relatedFieldValue != null && !item.relatedFieldValue.equals("")) {
							if (!flag) {
								flag = true;
								buffer = new StringBuffer(40);
								buffer.append("(");
							} else {
								buffer.append(" AND ");
							}
							buffer.append(queryTable.parentProperty.getDBAliasName());
							buffer.append(".");
							buffer.append(item.getRelatedDBFieldName());
							buffer.append("=");
							buffer.append(getItemValue(item.relatedFieldValue, item));
						}
					} else {
						if (item.relatedFieldName != null && !item.relatedFieldName.equals("")) {
							if (!flag) {
								flag = true;
								buffer = new StringBuffer(40);
								buffer.append("(");
							} else {
								buffer.append(" AND ");
							}
							buffer.append(queryTable.parentProperty.getDBAliasName());
							buffer.append(".");
							buffer.append(item.getRelatedMappingFieldName());
							buffer.append("=");
							buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
							buffer.append(".");
							buffer.append(item.getFieldName());
						} else if (item.fieldValue != null && !item.fieldValue.equals("")) {
							if (!flag) {
								flag = true;
								buffer = new StringBuffer(40);
								buffer.append("(");
							} else {
								buffer.append(" AND ");
							}
							buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
							buffer.append(".");
							buffer.append(item.getFieldName());
							buffer.append("=");
							buffer.append(getItemValue(item.fieldValue, item));
						}
					}
				}
			}
		}

		if (buffer != null) {
			buffer.append(")");
		}
		return buffer;
	}

	/**
	 * Read from FrameworkEnvironment when the builder is created. getHql_where_item turns the
	 * multi wildcard into '%%' and the single wildcard into '_' for LIKE.
	 */
	private String multi_wildcard_character = FrameworkEnvironment.getQueryWildcardCharacter();
	private String single__wildcard_character = FrameworkEnvironment.getQuerySingleWildcardCharacter();

	/**
	 * A doubled multi wildcard at either end becomes one wildcard at each end, then any remaining
	 * doubled pair collapses into one. The offsets of 1 assume a one-character wildcard. With W as
	 * the multi wildcard: 'WWabc' and 'abcWW' both become 'WabcW', and 'aWWb' becomes 'aWb'.
	 */
	private String convertDoubleWildcard(String _value) {
		if (_value.startsWith(multi_wildcard_character + multi_wildcard_character)) {
			_value = _value.substring(1) + multi_wildcard_character;
		}
		if (_value.endsWith(multi_wildcard_character + multi_wildcard_character)) {
			_value = multi_wildcard_character + _value.substring(0, _value.length() - 1);
		}
		_value = _value.replace(multi_wildcard_character + multi_wildcard_character, multi_wildcard_character);
		
		return _value;
	}

	/**
	 * Writes the condition for one where item into buffer. The value is split at top-level commas,
	 * and each part becomes an alternative joined by OR. For example, '1,5' on a Long field gives
	 * T.F=:autoFlag0 OR T.F=:autoFlag1. The first form that matches wins, so specific prefixes are
	 * tested before general ones.
	 */
	private void getHql_where_item(QueryTable rootQueryTable, QueryTable queryTable, QueryWhereItem item, String whereValue, StringBuffer buffer) {
		whereValue = whereValue.trim();
		List<String> values = split(whereValue);
		boolean isFirst = true;
		String strFieldName=DatabaseHelper.getTableName(queryTable.aliasName)+ "." + item.getMappingFieldName();
		for (String value : values) {
			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(" OR ");
			}

			value = value.trim();
			// '#not(...)' wraps any of the forms below in not(...). The five-character prefix and
			// the closing parenthesis are removed before the inner form is examined.
			boolean startsWithNot = value.startsWith("#not(");
			if (startsWithNot) {
				value = value.substring(5, value.length() - 1);
				buffer.append("not(");
			}
			
			// Two-character operators are tested before one-character ones, so '>=5' is not read
			// as '>' with the value '=5'.
			if (value.startsWith("<>") || value.startsWith("!=") || value.startsWith(">=") || value.startsWith("<=")) {
				buffer.append(strFieldName);
				buffer.append(value.substring(0, 2));
				buffer.append(getItemValue(value.substring(2), item));
			} else if (value.startsWith(">") || value.startsWith("<") || value.startsWith("=")) {
				buffer.append(strFieldName);
				buffer.append(value.substring(0, 1));
				buffer.append(getItemValue(value.substring(1), item));
			} else if (value.equals("#null")) {
				buffer.append(strFieldName);
				buffer.append(" IS NULL");
			} else if (value.equals("#notNull")) {
				buffer.append(strFieldName);
				buffer.append(" IS NOT NULL");
			} else if (value.startsWith("#in(") && value.endsWith("")) {
				// '#in(a,b)' gives T.F IN(...) with one placeholder for each non-empty element;
				// length - 1 drops the closing parenthesis.
				String inField = value.substring(4, value.length() - 1);
				if (!"".equals(inField.trim())) {
					buffer.append(strFieldName);
					buffer.append(" IN(");
					String[] tmps = inField.split(",");
					boolean isFirstTmp = true;
					for (String tmp : tmps) {
						if (!"".equals(tmp)) {
							if (!isFirstTmp) {
								buffer.append(",");
							}
							buffer.append(getItemValue(tmp, item));
							isFirstTmp = false;
						}
					}
					buffer.append(")");
				} else {
					// An empty list writes no condition and deletes the last four characters of
					// buffer. When this is not the first alternative, those characters are the '
					// OR ' written just before it.
					if (buffer.length() > 4) {
						buffer = buffer.delete(buffer.length() - 4, buffer.length());
					} else {
						buffer = buffer.delete(0, buffer.length());
					}
				}
			} else if (value.startsWith("#notIn(") && value.endsWith(")")) {
				String notInField = value.substring(7, value.length() - 1);
				if (!"".equals(notInField.trim())) {
					buffer.append(strFieldName);
					buffer.append(" NOT IN(");
					String[] tmps = notInField.split(",");
					boolean isFirstTmp = true;
					for (String tmp : tmps) {
						if (!"".equals(tmp)) {
							if (!isFirstTmp) {
								buffer.append(",");
							}
							buffer.append(getItemValue(tmp, item));
							isFirstTmp = false;
						}
					}
					buffer.append(")");
				} else {
					if (buffer.length() > 4) {
						buffer = buffer.delete(buffer.length() - 4, buffer.length());
					} else {
						buffer = buffer.delete(0, buffer.length());
					}
				}
			} else if (value.matches(
					"^[\\w-][\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*[\\w-]$")
					&& (item.fieldType == DravedorDataType.TypeDate || item.fieldType == DravedorDataType.TypeDateTime
							|| item.fieldType == DravedorDataType.TypeTime || item.fieldType == DravedorDataType.TypeLong
							|| item.fieldType == DravedorDataType.TypeDecimal)) {
				// between 仅支持date、datetime、time、double（decimal、long）
				buffer.append("(" + strFieldName
						+ " BETWEEN ");
				
				// The range form 'a..b' is accepted only for date, date-time, time, Long and
				// Decimal fields and gives (T.F BETWEEN :p AND :p). For example, '1..10' is split
				// at the first '..' into '1' and '10'.
				buffer.append(getItemValue(value.substring(0, value.indexOf("..")), item) + " AND ");
				buffer.append(getItemValue(value.substring(value.indexOf("..") + 2), item) + ")");
			} else if (value.matches(
					"^!\\([\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\)$")
					&& (item.fieldType == DravedorDataType.TypeDate || item.fieldType == DravedorDataType.TypeDateTime
							|| item.fieldType == DravedorDataType.TypeTime || item.fieldType == DravedorDataType.TypeLong
							|| item.fieldType == DravedorDataType.TypeDecimal)) {
				// between 仅支持date、datetime、time、double（decimal、long）
				buffer.append("(" + strFieldName + " NOT BETWEEN ");
				// '!(a..b)' is the negated range. substring(2, ...) skips the '!(' prefix and
				// length - 1 drops the closing parenthesis.
				buffer.append(getItemValue(value.substring(2, value.indexOf("..")), item) + " AND ");
				buffer.append(getItemValue(value.substring(value.indexOf("..") + 2, value.length() - 1), item) + ")");
			} else if (value.startsWith("!(") && value.endsWith(")")) {
				// '!(text)' on a string field becomes NOT LIKE after the same wildcard conversion
				// as plain values. On other types it compares the field with an empty value, which
				// getFormattedValue turns into 0 for Long and Decimal.
				if (item.fieldType == DravedorDataType.TypeString) {
					String valueItem = value.substring(2, value.length() - 1);
					valueItem=convertDoubleWildcard(valueItem);
					valueItem = valueItem.replace(multi_wildcard_character, "%%");
					valueItem = valueItem.replaceAll("\\" + single__wildcard_character, "_");
					buffer.append(strFieldName + " NOT LIKE ");
					buffer.append(getItemValue(valueItem, item));
				} else {
					buffer.append(strFieldName + "=");
					
					buffer.append(getItemValue("''", item));
				}
			} else if (value.matches("#\\.+\\(\\w+\\)")) {
				// '#..(Field)' compares with a field of an ancestor table. The dots count levels:
				// each dot after the first is one more findRelationParent step. '#.(RecId)' uses
				// the same table and '#..(RecId)' its parent. count + 2 skips '#', the dots and
				// '(' to reach the field name.
				int count = value.substring(1, value.indexOf("(")).length();
				QueryTable qt = queryTable;
				for (int i = 1; i < count; i++) {
					qt = qt.findRelationParent(rootQueryTable);
				}

				buffer.append(strFieldName).append("=")
						.append(DatabaseHelper.getTableName(qt.aliasName)).append(".")
						.append(value.substring(count + 2, value.length() - 1));
			} else if (value.startsWith("#like(") && value.endsWith(")")) {
				// '#like(x)' passes x to getItemValue without any wildcard conversion.
				buffer.append(strFieldName);
				buffer.append(" LIKE ");
				buffer.append(getItemValue(value.substring(6, value.length() - 1), item));
			} else if (value.contains(multi_wildcard_character) || value.contains(single__wildcard_character)) {
				// A plain value containing a wildcard becomes LIKE only on string fields; other
				// types fall back to comparing with an empty value.
				if (item.fieldType == DravedorDataType.TypeString) {
					value =convertDoubleWildcard(value);
					value = value.replace(multi_wildcard_character, "%%");
					value = value.replaceAll("\\" + single__wildcard_character, "_");
					buffer.append(strFieldName);
					buffer.append(" LIKE ");
					buffer.append(getItemValue(value, item));
				} else {
					buffer.append(strFieldName);
					buffer.append("=");
					buffer.append(getItemValue("''", item));
				}
			} else {
				// Anything else is an equality with a bound parameter.
				buffer.append(strFieldName);
				buffer.append("=");
				buffer.append(getItemValue(value, item));
			}
			
			if (startsWithNot) {
				buffer.append(")");
			}
		}
	}

	/**
	 * Appends one table's conditions to the shared strWhere, then recurses into its joins through
	 * getHql. Relation text is built here only for modes other than left and inner join, because
	 * those already wrote their relations after ' with ' in FROM. Where items are wrapped in one
	 * pair of parentheses. How relation text and items are combined depends on whether the
	 * relation text is empty, is marked '#' for a temporary table, or belongs to an exist join or
	 * a plain table.
	 */
	private void getHql_where(QueryTable rootQueryTable, QueryTable queryTable) {
		StringBuffer relationBuffer = null;
		if (!(queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin)) {
			relationBuffer = getHql_relation(queryTable);
		}

		StringBuffer whereItemsBuffer = null;
		if (queryTable.queryWhere != null) {
			QueryWhereLeftBracket left;
			QueryWhereRightBracket right;
			for (QueryWhereItem item : queryTable.queryWhere) {
				// An item with an expression is appended as written. Otherwise its fieldValue is
				// trimmed, the trimmed value is stored back on the item, and an empty value is
				// skipped. Only items after the first written one are prefixed with their andOr,
				// so the first item's connector is never emitted.
				if (StringUtils.isNotBlank(item.expression)) {
					if (whereItemsBuffer == null) {
						whereItemsBuffer = new StringBuffer(40);
						whereItemsBuffer.append("(");
					} else {
						whereItemsBuffer.append(" ").append(item.andOr.toString()).append(" ");
					}

					left = item.leftBracket.nextLevel();
					right = item.rightBracket.nextLevel();
					whereItemsBuffer.append(left.toHqlString());
					whereItemsBuffer.append(item.expression);
					whereItemsBuffer.append(right.toHqlString());
				} else {
					item.fieldValue = item.fieldValue.trim();
					if (!"".equals(item.fieldValue)) {
						if (whereItemsBuffer == null) {
							whereItemsBuffer = new StringBuffer(40);
							whereItemsBuffer.append("(");
						} else {
							whereItemsBuffer.append(" ").append(item.andOr.toString()).append(" ");
						}

						left = item.leftBracket.nextLevel();
						right = item.rightBracket.nextLevel();
						whereItemsBuffer.append(left.toHqlString());

						getHql_where_item(rootQueryTable, queryTable, item, item.fieldValue, whereItemsBuffer);

						whereItemsBuffer.append(right.toHqlString());
					}
				}
			}
		}
		if (whereItemsBuffer != null) {
			whereItemsBuffer.append(")");
		}

		// ' WHERE ' is written by the first table that has relation text or where items. Later
		// tables prefix their part with ' AND ', except that a left or inner join with no where
		// items adds nothing.
		if (strWhere == null) {
			// 判断是否添加 WHERE关键字
			if ((whereItemsBuffer != null)
					|| ((relationBuffer != null) && (queryTable.relationJoinMode != QueryRelationJoinMode.LeftJoin))
					|| ((relationBuffer != null) && (queryTable.relationJoinMode != QueryRelationJoinMode.InnerJoin))) {
				strWhere = new StringBuffer(40);
				strWhere.append(" WHERE ");
			}
		} else {
			if ((queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
					|| (queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin)) {
				if ((whereItemsBuffer == null) || (whereItemsBuffer.length() == 0)) {
					// 没有查询条件时不需要增加 AND 关键字；
				} else {
					strWhere.append(" AND ");
				}
			} else {
				strWhere.append(" AND ");
			}
		}

		// No relation text: only this table's items are added, and only joins that have relation
		// items are visited.
		if ((relationBuffer == null) || (relationBuffer.length() <= 0)) {
			if (whereItemsBuffer != null) {
				strWhere.append("").append(whereItemsBuffer).append("");
			}

			if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
				for (QueryTable joinQueryTable : queryTable.queryJoins) {
					// parentProperty must be set before getHql, because the join's getHql_from and
					// getHql_relation read it.
					joinQueryTable.parentProperty = new QueryParentProperty(queryTable);

					if (!joinQueryTable.queryRelations.isEmpty()) {
						getHql(rootQueryTable, joinQueryTable);
					}
				}
			}
		} else if (relationBuffer.charAt(0) == '#') {
			// 临时表中添加相关字段
			String tmp = relationBuffer.toString().substring(1);

			// Temporary table: the relation text, with its leading '#' already cut off, is joined
			// with the items by AND, and every join is visited.
			if (whereItemsBuffer != null) {
				strWhere.append("").append(tmp).append("").append(" AND ").append("").append(whereItemsBuffer)
						.append("");
			} else {
				strWhere.append("").append(tmp).append("");
			}
			if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
				for (QueryTable joinQueryTable : queryTable.queryJoins) {
					joinQueryTable.parentProperty = new QueryParentProperty(queryTable);

					getHql(rootQueryTable, joinQueryTable);
				}
			}
		} else {
			// 通使用表的查询
			if ((queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin)
					|| (queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin)) {
				// 使用 [not] exist关联
				StringBuffer tempBuffer = new StringBuffer();
				// Exist and not-exist joins become a subquery in WHERE: the mode's HQL text, then
				// '(from Entity AS alias WHERE relation AND items'. The closing parenthesis comes
				// only after the joins are visited, so the WHERE text of nested joins lands inside
				// this subquery.
				tempBuffer.append(" ");
				tempBuffer.append(queryTable.relationJoinMode.toHqlString());
				tempBuffer.append("(");
				tempBuffer.append("from ");
				tempBuffer.append(MappingUtils.getMappingEntityName(queryTable.tableName));
				tempBuffer.append(" AS ");
				tempBuffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tempBuffer.append(" WHERE ");
				if (whereItemsBuffer != null) {
					tempBuffer.append(relationBuffer).append(" AND ").append(whereItemsBuffer);
				} else {
					tempBuffer.append(relationBuffer);
				}

				strWhere.append(tempBuffer);

				if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
					for (QueryTable joinQueryTable : queryTable.queryJoins) {
						if (queryTable == null) {
							joinQueryTable.parentProperty = null;
						} else {
							joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
						}

						// Auto_JoinParent joins are not visited in this branch.
						if (!"Auto_JoinParent".equals(joinQueryTable.aliasName)) {
							getHql(rootQueryTable, joinQueryTable);
						}
					}
				}
				strWhere.append(")");
			} else if ((queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin)
					|| (queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin)) {
				if (whereItemsBuffer != null) {
					strWhere.append(whereItemsBuffer);
				}

				if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
					for (QueryTable joinQueryTable : queryTable.queryJoins) {
						joinQueryTable.parentProperty = new QueryParentProperty(queryTable);

						getHql(rootQueryTable, joinQueryTable);
					}
				}
			} else {
				// Any other mode: the relation text is joined with the items by AND, then every
				// join is visited.
				if (whereItemsBuffer != null) {
					strWhere.append("").append(relationBuffer).append("").append(" AND ").append("")
							.append(whereItemsBuffer).append("");
				} else {
					strWhere.append("").append(relationBuffer).append("");
				}

				if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
					for (QueryTable joinQueryTable : queryTable.queryJoins) {
						joinQueryTable.parentProperty = new QueryParentProperty(queryTable);

						getHql(rootQueryTable, joinQueryTable);
					}
				}
			}
		}
	}

	/**
	 * Adds one table's order items: the custom expression when one is given, else alias.field,
	 * each followed by its direction text. ' ORDER BY ' is written once, and later tables continue
	 * after ', '. Unlike group-by and aggregation, this also runs for temporary tables.
	 */
	private void getHql_orderBy(QueryTable queryTable) {
		if (queryTable.queryOrderBy == null) {
			return;
		}

		StringBuffer buffer = null;
		boolean flag = false;
		for (QueryOrderByItem item : queryTable.queryOrderBy) {
			if (!flag) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}
			if (StringUtils.isBlank(item.expression)) {
				buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
				buffer.append(".");
				buffer.append(item.getMappingFieldName());
			} else {
				buffer.append(item.expression);
			}
			buffer.append(" ");
			buffer.append(item.orderBy.toString());
		}

		if (flag) {
			if (strOrderBy == null) {
				strOrderBy = new StringBuffer(40);
				strOrderBy.append(" ORDER BY ");
			} else {
				strOrderBy.append(", ");
			}
			strOrderBy.append(buffer);
		}
	}

	/**
	 * Turns a literal into a named parameter. The formatted text and the item's field type are
	 * stored under ':autoFlagN', and that key is returned for the HQL. Numbering is per builder,
	 * so keys stay unique across the whole tree; the third value bound gets ':autoFlag2'. A value
	 * written as '#{...}' is instead inserted as raw HQL without its braces and uses no number.
	 */
	private StringBuffer getItemValue(String value, QueryAbstractItem item) {
		// The maps are created on the first call. A '#{...}' first call leaves whereFlag at 0, so
		// they are created again on the next call.
		if (whereFlag == 0) {
			whereFieldTypes = new HashMap<String, DravedorDataType>();
			whereFieldValues = new HashMap<String, String>();
		}
		// 如果查询条件表达式为#{}形式，则进行原样处理
		if (value != null && value.startsWith("#{") && value.endsWith("}")) {
			return new StringBuffer(value.substring(2, value.length() - 1));
		}

		String key =  ":autoFlag" + (whereFlag++);
		String valueString = getValue(value, item).toString();
		whereFieldTypes.put(key, item.fieldType);
		whereFieldValues.put(key, valueString);

		return new StringBuffer(key);
	}

	/**
	 * Trims the value and removes one pair of surrounding quotes before formatting, except for
	 * enum fields, where the quotes are kept. A lone quote character is returned unformatted, and
	 * an empty quoted pair is formatted as it is.
	 */
	private StringBuffer getValue(String value, QueryAbstractItem item) {
		value = value.trim();
		StringBuffer buffer = new StringBuffer(15);

		if ("'".equals(value) || "\"".equals(value)) {
			buffer.append(value);
		} else if ("''".equals(value) || "\"\"".equals(value)) {
			buffer.append(getFormattedValue(value, item));
		} else if (((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))) && item.fieldType != DravedorDataType.TypeEnum) {
			buffer.append(getFormattedValue(value.substring(1, value.length() - 1), item));
		} else {
			buffer.append(getFormattedValue(value, item));
		}

		return buffer;
	}

	/**
	 * Normalises a value into the text later cast by getQueryHqlObject_params. '#(name, args)'
	 * first calls a where method through QueryWhereMethodManager and uses its result, formatted
	 * again and unquoted. Then, by field type: booleans become true only for '1' or 'true', enum
	 * labels become their numeric values, an empty Long or Decimal becomes 0, and dates and times
	 * are parsed and quoted. Any other value is quoted.
	 */
	private String getFormattedValue(String value, QueryAbstractItem item) {
		if (value.startsWith("#(") && value.endsWith(")")) {
			String _value = value.substring(2, value.length() - 1);

			String methodName;
			// Without a comma, the whole text is the method name and the argument list is empty.
			if (_value.indexOf(",") != -1) {
				methodName = _value.substring(0, _value.indexOf(",")).trim();
				_value = _value.substring(_value.indexOf(",") + 1);
			} else {
				methodName = _value.trim();
				_value = "";
			}

			List<String> args = split(_value);
			String result = QueryWhereMethodManager.getInstance().executeMethod(methodName,
					args.toArray(new String[args.size()]));

			value = getValue(result, item).toString();
			if (value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
		}

		if (item.fieldType == DravedorDataType.TypeBoolean) {
			if (value.equals("1") || value.equals("true")) {
				value = "true";
			} else {
				value = "false";
			}
		} else if (item.fieldType == DravedorDataType.TypeEnum) {
			// Enum labels are looked up in the GOT table metadata by tableId and fieldName. A
			// value made only of digits is taken as the numeric value already.
			GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_Table.class, item.tableId);
			GOT_Table.TableFieldEnum tableField = (GOT_Table.TableFieldEnum) table.getTableFieldByName(item.fieldName);
			if (!value.matches("^\\d\\d*")) {
				try {
					GOT_Enum enumEntity = (GOT_Enum) tableField.getExtendsEntity();
					GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByLabel(value);
					value = Integer.toString(enumItem.getValue());
				} catch (Throwable e) {
					throw new ERPException("查找枚举值出错:" + value, e);
				}
			}
		} else if (item.fieldType == DravedorDataType.TypeLong || item.fieldType == DravedorDataType.TypeDecimal) {
			if ("''".equals(value)) {
				value = "0";
			}
		} else if (item.fieldType == DravedorDataType.TypeDate) {
			// When the parser yields nothing, a fixed default date is used; the time branch below
			// does the same with '00:00:00'.
			String tmp = QueryDateParser.getDateParser().parser(value);
			if (tmp != null && !"".equals(tmp) && !"''".equals(tmp)) {
				value = "'" + tmp + "'";
			} else {
				value = "'1970-01-01'";
			}
		} else if (item.fieldType == DravedorDataType.TypeTime) {
			String tmp = QueryTimeParser.getTimeParser().parser(value);
			if (tmp != null && !"".equals(tmp) && !"''".equals(tmp)) {
				value = "'" + tmp + "'";
			} else {
				value = "'00:00:00'";
			}
		} else if ("''".equals(value) || "\"\"".equals(value)) {
			value = "''";
		} else {
			value = "'" + value + "'";
		}

		return value;
	}

	// 按逗号拆分查询值，引号及括号内的逗号不拆分
	protected static List<String> split(String whereValue) {
		List<String> list = new ArrayList<String>();

		if ("'".equals(whereValue) || "\"".equals(whereValue)) {
			list.add(whereValue);
			return list;
		}

		// index marks where the current part starts. For example, "a,'b,c',#in(1,2)" yields a,
		// 'b,c' and #in(1,2): the quote at position 2 skips ahead to its partner at 6, the
		// parenthesis at 11 scans to the ')' at 15, and the last part is taken after the loop.
		// Parentheses do not nest, since the scan stops at the first ')'.
		int index = 0;
		for (int i = 0; i < whereValue.length();) {
			char ch = whereValue.charAt(i);

			if (',' == ch) {
				String tmp = whereValue.substring(index, i++);
				tmp = StringHelper.trimLeft(tmp);
				tmp = StringHelper.trimRight(tmp);

				if (!"".equals(tmp)) {
					list.add(tmp);
				}
				index = i;
				continue;
			} else if (i == whereValue.length() - 1) {
				break;
			} else if (ch == '\'') {
				do {
					ch = whereValue.charAt(++i);
				} while (!(ch == '\'' || i >= whereValue.length() - 1));
				i++;
			} else if (ch == '"') {
				do {
					ch = whereValue.charAt(++i);
				} while (!(ch == '"' || i >= whereValue.length() - 1));
				i++;
			} else if (ch == '(') {
				// Unlike the quote scans, i is left on the ')', so the next round examines it as
				// an ordinary character.
				do {
					ch = whereValue.charAt(++i);
				} while (!(ch == ')' || i >= whereValue.length() - 1));
			} else {
				i++;
			}
		}

		if (!"".equals(whereValue)) {
			if (whereValue.charAt(whereValue.length() - 1) != ',') {
				String tmp = whereValue.substring(index, whereValue.length());
				tmp = StringHelper.trimLeft(tmp);
				tmp = StringHelper.trimRight(tmp);

				if (!"".equals(tmp)) {
					list.add(tmp);
				}
			}
		}

		return list;
	}

	@SuppressWarnings("unused")
	private static Element getProperty(Element element, String propertyName) {
		if (element == null || propertyName == null) {
			return null;
		}
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		return (Element) element.selectSingleNode(xpath);
	}

	@SuppressWarnings("unused")
	private static String getPropertyValue(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		if (property == null) {
			return null;
		}
		return property.elementText("Value");
	}
}
