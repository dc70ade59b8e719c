/*
 * Per-alias data-source handle tied to its form. Its event hooks return null until a subclass
 * overrides them.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 画面中的数据源对象（按数据源别名），画面类可以覆盖其方法处理数据源的事件
 */
public class FormDataSource {

	//数据源别名（GOT画面中数据源的名称）
	public String alias;

	/**
	 * Owning form, set once by the constructor and visible to subclasses.
	 */
	protected DravedorForm form;

	public FormDataSource(DravedorForm form, String alias) {
		this.form = form;
		this.alias = alias;
	}

	/**
	 * 客户端执行记录处理（预执行）
	 */
	public CommandResult clientActiveRecord(CommandArg arg) {
		return null;
	}

	/**
	 * 行切换处理（预执行）
	 */
	public CommandResult linkActive(CommandArg arg) {
		return null;
	}
}
