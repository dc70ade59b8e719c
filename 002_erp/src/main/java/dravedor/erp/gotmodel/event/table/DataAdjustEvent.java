/*
 * Event published after a main-table field value is adjusted. It holds the field, the record's
 * RecId, and the old and new values, all fixed at construction.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * 主表字段值被调整（引用该字段的数据已同步替换）后发布的事件
 */
public class DataAdjustEvent extends ApplicationEvent {

	private final GOT_Table.TableField tableField;
	private final long recId;
	/**
	 * Both values are untyped Objects, so listeners cast them according to tableField's type.
	 */
	private final Object sourceValue;
	private final Object newValue;

	public DataAdjustEvent(GOT_Table.TableField tableField, long recId, Object sourceValue, Object newValue) {
		this.tableField = tableField;
		this.recId = recId;
		this.sourceValue = sourceValue;
		this.newValue = newValue;
	}

	public GOT_Table.TableField getTableField() {
		return tableField;
	}
	public long getRecId() {
		return recId;
	}
	public Object getSourceValue() {
		return sourceValue;
	}
	public Object getNewValue() {
		return newValue;
	}
}
