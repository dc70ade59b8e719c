/*
 * Base for layer form classes. It resolves its GOT Form entity from the runtime class and hands
 * out one cached FormDataSource per data-source alias. Its beforeInit and afterInit hooks return
 * null unless a subclass overrides them. It also restores data-source-group records by RecId:
 * groups bound to ordinary tables go to DravedorFormLookupHelper, and temporary groups are read
 * from TemporaryDataManager.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.LayeredObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.formlookup.DravedorFormLookupHelper;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 画面类（层中的Form_&lt;画面名&gt;）的基类：画面的数据源对象、画面事件及数据源组记录的恢复
 */
public abstract class DravedorForm implements LayeredObject {

	/**
	 * Keeps one FormDataSource per alias for the life of this form. computeIfAbsent on a
	 * ConcurrentHashMap makes creation atomic, so concurrent callers get the same object.
	 */
	private final Map<String, FormDataSource> formDataSources = new ConcurrentHashMap<>();

	/**
	 * 画面对应的GOT实体
	 */
	private GOT_Form getFormEntity() {
		String formId = GOTHelper.getEntityId(getClass());
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("画面类%s对应的Form实体不存在", getClass().getName()));
		}
		return formEntity;
	}

	/**
	 * 按别名取得画面的数据源对象
	 */
	public FormDataSource formDataSource(String alias) {
		return formDataSources.computeIfAbsent(alias, name -> {
			// An unknown alias throws inside the mapping function, so nothing is stored and a
			// later call checks the alias again.
			if (getFormEntity().getFormDataSourceByName(name) == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("画面【%s】中不存在数据源【%s】", getFormEntity().getName(), name));
			}
			return new FormDataSource(this, name);
		});
	}

	/**
	 * 窗体启动前处理（预执行）
	 */
	public CommandResult beforeInit(CommandArg arg) {
		// FormWholeObject calls this with an empty CommandArg and hashes a null result as the
		// empty string.
		return null;
	}

	/**
	 * 窗体初始化后处理
	 */
	public CommandResult afterInit(CommandArg arg) {
		return null;
	}

	/**
	 * 按RecId恢复数据源组（groupAlias为根数据源的别名）的记录，临时表数据源从临时数据中取得
	 */
	public FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		GOT_Form.FormDataSource dataSource = getFormEntity().getFormDataSourceByName(arg.groupAlias);
		// Only a root data source names a group; a non-root or missing source is rejected.
		if (!(dataSource instanceof GOT_Form.FormDataSourceRoot)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("画面【%s】中不存在数据源组【%s】", getFormEntity().getName(), arg.groupAlias));
		}
		GOT_Form.FormDataSourceRoot root = (GOT_Form.FormDataSourceRoot) dataSource;
		// Delegates only when neither the source type nor its table is temporary. groupAlias is
		// replaced with the table name because the helper looks tables up by name.
		if (root.getFormDataSourceType() != GOT_Property_FormDataSourceType.Temporary && !root.getRefTable().isTemporary()) {
			FormDataSourceGroupArg tableArg = new FormDataSourceGroupArg();
			tableArg.groupAlias = root.getRefTable().getName();
			tableArg.recordCounts = arg.recordCounts;
			tableArg.arg = arg.arg;
			return DravedorFormLookupHelper.doRecordRestore(tableArg);
		}
		// RecIds are gathered as strings in a set, so this path keeps neither request order nor
		// duplicates. A value may be a map holding recId, a single id, or a collection:
		// {"0":{"recId":[4,9]}} gives {"4","9"}.
		Set<String> recIds = new HashSet<>();
		if (arg.arg != null) {
			for (Object value : arg.arg.values()) {
				Object recId = value instanceof Map ? ((Map<?, ?>) value).get("recId") : value;
				if (recId instanceof Collection) {
					for (Object id : (Collection<?>) recId) {
						recIds.add(id.toString());
					}
				} else if (recId != null) {
					recIds.add(recId.toString());
				}
			}
		}
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		// Matching uses toString, so a stored Long 4 matches the requested "4". Rows without a
		// recId never match.
		result.dataResult = new ArrayList<>(ObjectContainer.getInstance(TemporaryDataManager.class).queryData(root,
				row -> row.get("recId") != null && recIds.contains(row.get("recId").toString())));
		// There is no paging here, so both counts equal the number of rows found.
		result.recordCounts = result.dataResult.size();
		result.maxCounts = result.dataResult.size();
		return result;
	}
}
