/*
 * A sort key that pairs a mapped field name with a direction, plus a builder that derives a record
 * class's default ordering from the index items of its GOT table.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Property_SortOrder;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 排序：按字段（fieldName）升序或降序
 */
public class FieldOrderBy {

	public enum OrderBy {
		ASC, DESC
	}

	public String fieldName;

	public OrderBy orderBy;

	public FieldOrderBy(String fieldName, OrderBy orderBy) {
		this.fieldName = fieldName;
		this.orderBy = orderBy;
	}

	/**
	 * 表的缺省排序：表的DefaultOrderBy索引（未设置时为RecIdx索引）的各索引项，无缺省排序时为空列表
	 */
	public static List<FieldOrderBy> calcListOrderBy(Class<?> recordClass) {
		List<FieldOrderBy> listOrderBy = new ArrayList<FieldOrderBy>();
		GOT_Table table = GOTHelper.getTableEntity(recordClass);
		// A class with no GOT table entity, or a table with no default order index, gives an empty
		// list rather than null.
		GOT_Table.TableIndex defaultOrderBy = table == null ? null : table.getDefaultOrderBy();
		if (defaultOrderBy == null)
			return listOrderBy;
		for (GOT_Table.TableIndex.TableIndexItem indexItem : defaultOrderBy.getIndexItems()) {
			// The referenced table field of each index item is converted to its mapped field name.
			String fieldName = MappingUtils.getMappingFieldName(indexItem.getRefTableField());
			// An index item on one array item sorts by the path field.item, for example
			// Dim.Region.
			if (indexItem.getArrayItem() != null && !indexItem.getArrayItem().isEmpty())
				fieldName = String.format("%s.%s", fieldName, indexItem.getArrayItem());
			// Only Descending maps to DESC; every other sort order, including an unset one, sorts
			// ascending.
			listOrderBy.add(new FieldOrderBy(fieldName, indexItem.getSortOrder() == GOT_Property_SortOrder.Descending ? OrderBy.DESC : OrderBy.ASC));
		}
		return listOrderBy;
	}
}
