/*
 * String data type node with length, trim, case and pattern settings, an optional lookup form, and
 * an optional relation to a main table. The relation stores a table id, a field id and a
 * filter-field id. The getters resolve these through GOTManager on each call, the table first and
 * then the field inside it, and return null at the first missing link.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串类型DataType，可通过DataTypeRelation关联主表字段（主表的1:N关系）
 */
public class GOT_DataTypeString extends GOT_DataType {
	/*最大存储长度*/
	protected int stringSize = -1;
	/*去掉空格*/
	protected GOT_Property_Trim trim;
	/*字母大小写*/
	protected GOT_Property_ChangeCase changeCase;
	/*正则表达式*/
	protected String regular;
	/*自定义下拉画面*/
	protected String formLookup_refid;
	/*关联主表*/
	protected DataTypeRelation dataTypeRelation;

	/**
	 * 关联主表字段：Field引用主表及其字段，FilterField引用主表的过滤字段
	 */
	public class DataTypeRelation extends GOT_Inner {
		/**
		 * These are ids, not objects. table_refid selects the main table, and the two field ids
		 * are looked up inside that table, so they take effect only when it is set.
		 */
		protected String table_refid;
		protected String field_refid;
		protected String filterField_refid;
		/*删除主表记录时是否检查引用*/
		protected boolean validateDelete;
		/*是否只关联有效（SysActive）的主表记录*/
		protected boolean filterSysActive;

		public boolean isValidateDelete() {
			return validateDelete;
		}
	}

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeString;
	}
	public int getStringSize() {
		return stringSize;
	}
	public GOT_Property_Trim getTrim() {
		return trim;
	}
	public GOT_Property_ChangeCase getChangeCase() {
		return changeCase;
	}
	public String getRegular() {
		return regular;
	}
	/**
	 * Returns null when no lookup form id is set; otherwise it returns whatever GOTManager.getForm
	 * returns.
	 */
	public GOT_Form getFormLookupRefForm() {
		if (StringUtils.isBlank(formLookup_refid))
			return null;
		return ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
	}
	public DataTypeRelation getDataTypeRelation() {
		return dataTypeRelation;
	}
	/**
	 * True only when a relation exists and its table id is not blank; getRefTable relies on this
	 * check before it reads dataTypeRelation.
	 */
	public boolean hasMainTable() {
		return dataTypeRelation != null && StringUtils.isNotBlank(dataTypeRelation.table_refid);
	}
	public GOT_Table getRefTable() {
		if (!hasMainTable())
			return null;
		return ObjectContainer.getInstance(GOTManager.class).getTable(dataTypeRelation.table_refid);
	}
	/**
	 * getRefTable is non-null only after hasMainTable has passed, so dataTypeRelation is non-null
	 * by the time its field id is read; the same holds in getRefFilterField.
	 */
	public GOT_Table.TableField getRefField() {
		GOT_Table refTable = getRefTable();
		if (refTable == null || StringUtils.isBlank(dataTypeRelation.field_refid))
			return null;
		return refTable.getTableField(dataTypeRelation.field_refid);
	}
	public GOT_Table.TableField getRefFilterField() {
		GOT_Table refTable = getRefTable();
		if (refTable == null || StringUtils.isBlank(dataTypeRelation.filterField_refid))
			return null;
		return refTable.getTableField(dataTypeRelation.filterField_refid);
	}
	/**
	 * False when no relation is set; otherwise it returns the relation's flag.
	 */
	public boolean getFilterSysActive() {
		return dataTypeRelation != null && dataTypeRelation.filterSysActive;
	}
}
