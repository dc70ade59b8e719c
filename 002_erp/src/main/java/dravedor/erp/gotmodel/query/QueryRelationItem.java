/*
 * Join condition item linking a field of this table to a field of a related table. init turns a
 * null related name into an empty string, records the related field's id, and takes the item's
 * type from the related field when this side has no field name. relatedField builds a throwaway
 * item for the related table in order to resolve that field.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

/**
 * 连表条件：本表字段fieldName关联父表字段relatedFieldName；
 * 字段名为空时以固定值关联（fieldValue为本表字段的值，relatedFieldValue为父表字段的值）；
 * dataField为取值的数据字段（数据源关联父数据源当前记录时），其值为"#null#"表示父记录不存在
 */
public class QueryRelationItem extends QueryAbstractItem {
	private static final long serialVersionUID = 1L;

	public String fieldValue = "";
	public String relatedTableId;
	public String relatedFieldId = "";
	public String relatedFieldName = "";
	public String relatedFieldValue = "";
	public String dataField;

	/**
	 * 本表字段为空时以父表字段确定数据类型
	 */
	@Override
	public void init() {
		if (relatedFieldName == null) {
			relatedFieldName = "";
		}
		GOT_Table relatedTable = ObjectContainer.getInstance(GOTManager.class).getTable(relatedTableId);
		// relatedFieldId is reset only when the table is found and a name is given; otherwise it
		// keeps its earlier value, which is "" by default.
		if (relatedTable != null && !relatedFieldName.isEmpty()) {
			GOT_Table.TableField relatedField = relatedTable.getTableFieldByName(relatedFieldName);
			relatedFieldId = relatedField == null ? "" : relatedField.getId();
		}
		if (fieldName == null || fieldName.isEmpty()) {
			// Throws when the related field does not resolve, including when relatedFieldName is
			// empty, so a condition with no field of its own needs a valid related field.
			fieldType = relatedField().fieldType;
			return;
		}
		super.init();
	}

	/**
	 * 本表字段在HQL中的属性名
	 */
	public String getFieldName() {
		return getMappingFieldName();
	}

	/**
	 * 父表字段在数据库中的名称
	 */
	public String getRelatedDBFieldName() {
		// Derived directly from the raw related name, without resolving it against the related
		// table.
		return DatabaseHelper.getFieldName(relatedFieldName);
	}

	/**
	 * 父表字段在HQL中的属性名
	 */
	public String getRelatedMappingFieldName() {
		// Resolves again on every call and throws when the related field is unknown.
		return relatedField().getMappingFieldName();
	}

	//父表字段
	private QueryRelationItem relatedField() {
		QueryRelationItem related = new QueryRelationItem();
		related.tableId = relatedTableId;
		related.fieldName = relatedFieldName;
		if (!related.resolve(relatedFieldName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("关联字段【%s】在实体【%s】中不存在", relatedFieldName, relatedTableId));
		}
		return related;
	}

	public QueryRelationItem copy() {
		return (QueryRelationItem) copyItem();
	}
}
