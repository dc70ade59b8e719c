/*
 * Serves field lookups. getLookupDataType walks the field name to the String DataType it inherits.
 * doLookup then builds or checks a QueryTable on that DataType's main table and adds filter,
 * active-flag and default-order conditions. executeQuery runs the query through the current data
 * area's DAO. doRecordRestore uses the same query path to fetch rows by RecId and returns them in
 * request order. Rows are maps keyed by field name; record rows also carry RecId and RecVersion.
 */
package dravedor.erp.gotmodel.form.formlookup;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.query.QueryType;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * 字段的弹出窗体（lookup）：按字段继承的DataType所关联的主表取数，及按RecId恢复主表记录
 */
public class DravedorFormLookupHelper {

	/**
	 * Alias given to every query table this class builds.
	 */
	private static final String ALIAS = "t";

	/**
	 * 弹出窗体取数
	 *
	 * @param fieldName 字段全名"表名.字段名"（维度字段的数组项为"表名.字段名.数组项名"）
	 * @param filterFieldName 主表中的过滤字段
	 * @param baseFilter 过滤字段的值（为null时不过滤）
	 * @param queryObject 主表的查询（QueryTable），为空时查询全部记录
	 */
	public static FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		GOT_DataTypeString dataType = getLookupDataType(fieldName);
		GOT_Table refTable = dataType.getRefTable();

		// A caller-supplied query must target the DataType's main table, compared by table id.
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(queryObject);
		if (queryTable == null) {
			queryTable = newQueryTable(refTable);
		} else if (!refTable.getId().equals(queryTable.tableId)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("弹出窗体的查询实体【%s】不是字段【%s】关联的主表【%s】", queryTable.tableName, fieldName, refTable.getName()));
		}
		if (StringUtils.isNotBlank(filterFieldName) && baseFilter != null) {
			// findOrCreateWhereItem reuses the item tagged Lookup_Filter, so repeated calls
			// overwrite it rather than adding more. An empty baseFilter becomes the literal '',
			// while a null one skips filtering.
			queryTable.findOrCreateWhereItem(filterFieldName, "Lookup_Filter").setValue(baseFilter.isEmpty() ? "''" : baseFilter);
		}
		// Restricts rows to active ones only when the DataType asks for it and the table has a
		// SysActive field.
		if (dataType.getFilterSysActive() && refTable.getSysActiveField() != null) {
			queryTable.findOrCreateWhereItem(refTable.getSysActiveField().getName(), "Lookup_SysActive").setValue(true);
		}
		// Ordering from the caller wins; without it, rows sort by the referenced field.
		if (queryTable.queryOrderBy.isEmpty()) {
			queryTable.createOrderByItem(dataType.getRefField().getName());
		}
		return executeQuery(queryTable, dataPaging, startIndex, pageSize);
	}

	/**
	 * 按RecId恢复记录：groupAlias为表名，arg中每项的recId为一个RecId或RecId列表；结果按请求的顺序
	 */
	public static FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, arg.groupAlias);
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】不存在", arg.groupAlias));
		}
		List<Long> recIds = new ArrayList<>();
		if (arg.arg != null) {
			// A TreeMap on Integer keys orders entries numerically, so "10" follows "2". A
			// non-numeric key makes Integer.valueOf throw.
			Map<Integer, Object> ordered = new TreeMap<>();
			for (Map.Entry<String, Object> entry : arg.arg.entrySet()) {
				ordered.put(Integer.valueOf(entry.getKey()), entry.getValue());
			}
			for (Object value : ordered.values()) {
				// Each value is a map holding recId, or the id itself, and a collection expands in
				// place: {"1":7,"0":[3,5]} yields [3,5,7].
				Object recId = value instanceof Map ? ((Map<?, ?>) value).get("recId") : value;
				if (recId instanceof Collection) {
					for (Object id : (Collection<?>) recId) {
						recIds.add(Long.valueOf(id.toString()));
					}
				} else if (recId != null) {
					recIds.add(Long.valueOf(recId.toString()));
				}
			}
		}
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.dataResult = new ArrayList<>();
		if (!recIds.isEmpty()) {
			QueryTable queryTable = newQueryTable(table);
			// One IN query covers all ids. The ids were parsed as Long above, so the list holds
			// only numbers.
			queryTable.createWhereItem("RecId").setValue("#in(" + StringUtils.join(recIds, ",") + ")");
			Map<Long, Map<String, Object>> byRecId = new LinkedHashMap<>();
			// The query is not paged, so at most dao.getMaxListSize() rows come back.
			for (Map<String, Object> row : executeQuery(queryTable, false, 0, 0).dataResult) {
				byRecId.put((Long) row.get(StringHelper.lowerFirst("RecId")), row);
			}
			// Rebuilds request order from the map. Ids not found are skipped, and a repeated id
			// yields its row again. With [3,5,7] and 5 missing, the result is row 3 then row 7.
			for (Long recId : recIds) {
				if (byRecId.containsKey(recId)) {
					result.dataResult.add(byRecId.get(recId));
				}
			}
		}
		result.recordCounts = result.dataResult.size();
		result.maxCounts = result.dataResult.size();
		return result;
	}

	/**
	 * Open, output query on the table under alias t; callers add the where and order items.
	 */
	private static QueryTable newQueryTable(GOT_Table table) {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = table.getId();
		queryTable.tableName = table.getName();
		queryTable.aliasName = ALIAS;
		queryTable.output = true;
		queryTable.status = QueryTableStatus.Open;
		return queryTable;
	}

	/**
	 * 执行查询，记录转换为字段名（首字母小写）-&gt; 值，分页时返回startIndex起的pageSize条
	 */
	private static FormDataSourceGroupResult executeQuery(QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		// "#null#" from QueryBuilder means no result: the DAO is skipped and both counts stay 0.
		if ("#null#".equals(qho.hql)) {
			result.dataResult = Collections.emptyList();
			return result;
		}
		DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
		// Without paging, the window is 0 to dao.getMaxListSize().
		int firstResult = dataPaging ? startIndex : 0;
		int maxResults = dataPaging ? pageSize : dao.getMaxListSize();
		List<Map<String, Object>> rows;
		// Property queries return alias maps directly. Entity queries may return Object[] rows,
		// whose first element is taken as the record.
		if (qho.queryType == QueryType.Properties) {
			rows = dao.getPropertiesListAliasMap(qho.hql, qho.params, firstResult, maxResults);
		} else {
			rows = new ArrayList<>();
			for (Object record : dao.getList(qho.hql, qho.params, firstResult, maxResults)) {
				rows.add(toMap((DravedorRecord) (record instanceof Object[] ? ((Object[]) record)[0] : record)));
			}
		}
		result.dataResult = rows;
		result.recordCounts = rows.size();
		// Aggregate or unpaged results count what was read; paging from 20 with 7 rows gives 27.
		// Otherwise a separate COUNT query gives the total.
		if (qho.isAggregate || !dataPaging) {
			result.maxCounts = dataPaging ? firstResult + rows.size() : rows.size();
		} else {
			result.maxCounts = dao.getListCounts(toCountHql(qho.hql), qho.params);
		}
		return result;
	}

	//记录的字段值，含RecId、RecVersion
	private static Map<String, Object> toMap(DravedorRecord record) {
		// putIfAbsent keeps any RecId or RecVersion that castToMap already set, and adds them from
		// the record otherwise.
		Map<String, Object> map = record.castToMap();
		map.putIfAbsent(StringHelper.lowerFirst("RecId"), record.getRecId());
		map.putIfAbsent(StringHelper.lowerFirst("RecVersion"), record.getRecVersion());
		return map;
	}

	//记录数：select部分换为count(*)，去掉排序
	private static String toCountHql(String hql) {
		// Keeps the text from the first " FROM " and cuts it at the last " ORDER BY ", both
		// matched with case and spaces. "SELECT t FROM T t WHERE x ORDER BY t.a" becomes "SELECT
		// COUNT(*) FROM T t WHERE x".
		String countHql = "SELECT COUNT(*)" + hql.substring(hql.indexOf(" FROM "));
		int orderBy = countHql.lastIndexOf(" ORDER BY ");
		return orderBy == -1 ? countHql : countHql.substring(0, orderBy);
	}

	/**
	 * 字段继承的（维度数组项关联的）字符串DataType，须关联主表
	 */
	private static GOT_DataTypeString getLookupDataType(String fieldName) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// Tries each dot as the split between table and field, so dotted table names work. For
		// "A.B.C" it first tries table A with field "B.C", then table "A.B" with field C.
		for (int index = fieldName.indexOf('.'); index != -1; index = fieldName.indexOf('.', index + 1)) {
			GOT_Table table = gotManager.getEntityByName(GOT_Table.class, fieldName.substring(0, index));
			if (table == null) {
				continue;
			}
			String name = fieldName.substring(index + 1);
			GOT_Entity extendsEntity = null;
			GOT_Table.TableField tableField = table.getTableFieldByName(name);
			if (tableField != null) {
				extendsEntity = tableField.getExtendsEntity();
			} else if (name.contains(".") && table.getTableFieldByName(name.substring(0, name.lastIndexOf('.'))) instanceof GOT_Table.TableFieldComponent) {
				GOT_Table.TableFieldComponent component = (GOT_Table.TableFieldComponent) table.getTableFieldByName(name.substring(0, name.lastIndexOf('.')));
				GOT_DataTypeComponent.DataTypeArrayItem arrayItem = component.getDataTypeArrayItem(name.substring(name.lastIndexOf('.') + 1));
				extendsEntity = arrayItem == null ? null : arrayItem.getRefDataType();
			}
			if (extendsEntity instanceof GOT_DataTypeString && ((GOT_DataTypeString) extendsEntity).hasMainTable()) {
				return (GOT_DataTypeString) extendsEntity;
			}
			// Once a field or entity is found that does not lead to a main table, no further
			// splits are tried.
			if (tableField != null || extendsEntity != null) {
				break;
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("字段【%s】没有关联主表，无法弹出选择", fieldName));
	}
}
