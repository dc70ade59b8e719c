/*
 * Collects an ordered list of named commands, each built through addTask as a CommandTask that can
 * carry an argument and an optional control, editor or group name. Most public methods only name
 * the command, fill in its argument and return the new task for further chaining. A few do real
 * work before queuing. The open-form methods check menu items and forms through GOTManager, and
 * the write methods turn date values into strings and split component values into one task per
 * item. The clientRecordAdd and clientRecordRefresh methods load record data through the form's
 * doRecordRestore, and printReport looks up and registers reports. Tasks run in the order they
 * were added, and results can be merged with appendCommandResult, read with getTasks or thinned
 * with removeTask.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.clipboard.Clipboard;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.dialog.Dialog;
import dravedor.erp.gotmodel.form.formlookup.FormLookup;
import dravedor.erp.gotmodel.form.formlookup.FormLookupReturnField;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.tree.TreeRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_AllowEdit;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.report.ReportManager;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * Implements Serializable, and the task list is its only instance field, so every queued
 * CommandTask and each argument it holds must also be serializable for Java serialization of the
 * result to succeed.
 */
public class CommandResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The list is mutable and kept in the order commands were queued. clearTasks replaces the list
	 * instead of emptying it, so a list obtained earlier through getTasks keeps its old entries.
	 */
	private List<CommandTask> tasks = new ArrayList<CommandTask>();

	/**
	 * Every queuing method goes through here. The new task is appended at the end and returned so
	 * callers can chain setArg, setControl, setGroup or setEditor on it. Neither the command name
	 * nor duplicates are checked, so the same command may be queued many times.
	 */
	public CommandTask addTask(String cmd) {
		CommandTask task = new CommandTask(cmd);
		tasks.add(task);
		return task;
	}

	/**
	 * Returns this, so a caller can clear the list and keep queuing in one expression.
	 */
	public CommandResult clearTasks() {
		this.tasks = new ArrayList<>();
		return this;
	}

	public CommandTask alert(String info) {
		return addTask("alert").setArg(info);
	}

	public CommandTask fadeInfo(String info) {
		return addTask("fadeInfo").setArg(info);
	}

	public CommandTask fadeInfo(FadeInfoArg fadeInfoArg) {
		return addTask("fadeInfo").setArg(fadeInfoArg);
	}

	/**
	 * Validation happens before anything is queued. A null argument throws NullPointerException
	 * with the given message, and a blank menuItemId (null, empty or whitespace only) throws
	 * IllegalArgumentException. An id that GOTManager cannot resolve also throws
	 * IllegalArgumentException, and on any failure the task list stays unchanged.
	 */
	public CommandTask openForm(OpenFormArg openFormArg) {
		Objects.requireNonNull(openFormArg, "OpenFormArg不允许为空");
		if (StringUtils.isBlank(openFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenFormArg未设置menuItemId");
		}

		// GOTManager is fetched from the ObjectContainer on every call; no reference is cached in
		// this object.
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_MenuItem menuItem = gotManager.getMenuItem(openFormArg.menuItemId);
		if (menuItem == null) {
			throw new IllegalArgumentException(
					String.format("OpenFormArg设置的menuItemId【%s】无效", openFormArg.menuItemId));
		}

		return addTask("openForm").setArg(openFormArg);
	}

	/**
	 * The sub form id must name an existing form whose type is SubForm or WorkFlow. Any other form
	 * type, or an unknown id, throws ERPException, and no task is queued.
	 */
	public CommandTask openSubForm(OpenSubFormArg openSubFormArg) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_Form form = gotManager.getForm(openSubFormArg.subFormId);
		if (form == null) {
			throw new ERPException(String.format("Form【%s】不存在", openSubFormArg.subFormId));
		}

		if (form.getFormType() != GOT_Property_FormType.SubForm && form.getFormType() != GOT_Property_FormType.WorkFlow) {
			throw new ERPException(String.format("Form【%s】不是SubForm类型，不允许通过OpenSubForm命令打开", openSubFormArg.subFormId));
		}

		return addTask("openSubForm").setArg(openSubFormArg);
	}

	/**
	 * Follows the same checks as openForm (null argument, blank menuItemId, unknown menu item) but
	 * queues the command "openMainForm".
	 */
	public CommandTask openMainForm(OpenMainFormArg openMainFormArg) {
		Objects.requireNonNull(openMainFormArg, "OpenMainFormArg不允许为空");
		if (StringUtils.isBlank(openMainFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenMainFormArg未设置menuItemId");
		}

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_MenuItem menuItem = gotManager.getMenuItem(openMainFormArg.menuItemId);
		if (menuItem == null) {
			throw new IllegalArgumentException(
					String.format("OpenMainFormArg设置的menuItemId【%s】无效", openMainFormArg.menuItemId));
		}

		return addTask("openMainForm").setArg(openMainFormArg);
	}

	public CommandTask closeForm() {
		return addTask("closeForm");
	}

	public CommandTask doCloseForm() {
		return addTask("doCloseForm");
	}

	public CommandTask recordNew() {
		return addTask("recordNew");
	}

	public CommandTask recordSave() {
		return addTask("recordSave");
	}

	public CommandTask recordDelete() {
		return addTask("recordDelete");
	}

	/**
	 * recordRestore and doRecordRestore queue the same command string "recordRestore" and differ
	 * only in the boolean argument, true here and false in doRecordRestore.
	 */
	public CommandTask recordRestore() {
		return addTask("recordRestore").setArg(true);
	}

	public CommandTask doRecordRestore() {
		return addTask("recordRestore").setArg(false);
	}

	/**
	 * Converts the map in place and returns the same instance, so the caller's map ends up holding
	 * strings where it held dates. Replacing the value of a key that already exists is not a
	 * structural change, so writing while iterating keySet is allowed. A null map returns null.
	 */
	private Map<String, Object> convertDateTime2String(Map<String, Object> map) {
		if (map == null) {
			return null;
		}

		for (String key : map.keySet()) {
			map.put(key, this.convertDateTime2String(key, map.get(key)));
		}

		return map;
	}

	/**
	 * The order of tests matters. java.sql.Date, Time and Timestamp all extend java.util.Date, so
	 * they must be matched before the generic branch; otherwise a Timestamp would fall through to
	 * the name-based guess. A null value or any non-date value is returned unchanged.
	 */
	private Object convertDateTime2String(String fieldName, Object value) {
		Object result;
		if (value instanceof Date) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
		} else if (value instanceof Time) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
		} else if (value instanceof Timestamp) {
			result = DataTypeHelper.castToString(DravedorDataType.TypeDateTime, value);
		} else if (value instanceof java.util.Date) {
			// plain java.util.Date: fields whose name contains "Time" are sent as time, others as date
			if (fieldName.indexOf("Time") == -1) {
				result = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
			} else {
				result = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
			}
		} else {
			result = value;
		}

		return result;
	}

	/**
	 * A DravedorComponent value is split into one writeField task per array item of its data type,
	 * with the control named "field.item". For example, field "Amount" with items "Cur" and
	 * "Value" yields controls "Amount.Cur" and "Amount.Value". In that case the method returns
	 * null, so the result cannot be chained, and the item values skip date conversion.
	 */
	public CommandTask writeField(String fieldName, Object value) {
		if (value instanceof DravedorComponent) {
			// The data type is resolved from the entity id of the value's runtime class and cast
			// to GOT_DataTypeComponent.
			String dataTypeId = GOTHelper.getEntityId(value.getClass());
			GOT_DataTypeComponent dataType = (GOT_DataTypeComponent) ObjectContainer.getInstance(GOTManager.class)
					.getDataType(dataTypeId);
			List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();

			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
				String fieldItemName = String.format("%s.%s", fieldName, arrayItem.getName());
				Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent) value, arrayItem.getName());

				addTask("writeField").setControl(fieldItemName).setArg(arrayItemValue);
			}

			return null;
		}

		// The field name is passed along because it decides whether a plain java.util.Date is sent
		// as a date or as a time.
		value = convertDateTime2String(fieldName, value);
		return addTask("writeField").setControl(fieldName).setArg(value);
	}

	/**
	 * Queues a single writeField task with no control, carrying the whole map. Date values are
	 * converted inside the caller's own map.
	 */
	public CommandTask writeField(Map<String, Object> map) {
		map = convertDateTime2String(map);
		return addTask("writeField").setArg(map);
	}
	
	/**
	 * Unlike writeField, no component splitting is done here; a DravedorComponent is passed
	 * through as the argument unchanged.
	 */
	public CommandTask doWriteField(String fieldName, Object value) {
		value = convertDateTime2String(fieldName, value);
		return addTask("doWriteField").setControl(fieldName).setArg(value);
	}
	
	public CommandTask doWriteField(Map<String, Object> map) {
		map = convertDateTime2String(map);
		return addTask("doWriteField").setArg(map);
	}

	/**
	 * Works like writeField, but component items are joined with "_". For example, editor "Amount"
	 * with item "Cur" becomes control "Amount_Cur". This branch also returns null.
	 */
	public CommandTask writeEditor(String editorName, Object value) {
		if (value instanceof DravedorComponent) {
			String dataTypeId = GOTHelper.getEntityId(value.getClass());
			GOT_DataTypeComponent dataType = (GOT_DataTypeComponent) ObjectContainer.getInstance(GOTManager.class)
					.getDataType(dataTypeId);
			List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();

			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
				String editorItemName = String.format("%s_%s", editorName, arrayItem.getName());
				Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent) value, arrayItem.getName());

				addTask("writeEditor").setControl(editorItemName).setArg(arrayItemValue);
			}

			return null;
		}

		value = convertDateTime2String(editorName, value);
		return addTask("writeEditor").setControl(editorName).setArg(value);
	}

	public CommandTask writeEditor(Map<String, Object> map) {
		map = convertDateTime2String(map);
		return addTask("writeEditor").setArg(map);
	}
	
	/**
	 * No component splitting is done; only the date conversion by editor name is applied.
	 */
	public CommandTask doWriteEditor(String editorName, Object value) {
		value = convertDateTime2String(editorName, value);
		return addTask("doWriteEditor").setControl(editorName).setArg(value);
	}
	
	public CommandTask doWriteEditor(Map<String, Object> map) {
		map = convertDateTime2String(map);
		return addTask("doWriteEditor").setArg(map);
	}

	public CommandTask writeImage(String controlName, String path) {
		return addTask("writeImage").setControl(controlName).setArg(path);
	}

	public CommandTask writeImage(Map<String, String> map) {
		return addTask("writeImage").setArg(map);
	}

	/**
	 * All refreshPlugin overloads queue the same command "refreshPlugin" with the plugin name as
	 * control. The typed variants differ only in the argument object they accept.
	 */
	public CommandTask refreshPlugin(String pluginName, Object value) {
		return addTask("refreshPlugin").setControl(pluginName).setArg(value);
	}

	public CommandTask refreshPlugin_Tree(String pluginName, TreeRefreshArg treeRefreshArg) {
		return addTask("refreshPlugin").setControl(pluginName).setArg(treeRefreshArg);
	}

	public CommandTask refreshPlugin_Radio(String pluginName, RadioRefreshArg radioRefreshArg) {
		return addTask("refreshPlugin").setControl(pluginName).setArg(radioRefreshArg);
	}

	public CommandTask refreshPlugin_Html(String pluginName, HtmlRefreshArg htmlRefreshArg) {
		return addTask("refreshPlugin").setControl(pluginName).setArg(htmlRefreshArg);
	}

	public CommandTask executeQuery() {
		return addTask("executeQuery");
	}

	public CommandTask fetchAll() {
		return addTask("fetchAll");
	}

	public CommandTask restoreParent() {
		return addTask("restoreParent").setArg(true);
	}

	public CommandTask doRestoreParent() {
		return addTask("restoreParent").setArg(false);
	}

	public CommandTask openResource(String path) {
		return addTask("openResource").setArg(path);
	}

	public CommandTask openURL(OpenURLArg openURLArg) {
		return addTask("openURL").setArg(openURLArg);
	}

	/**
	 * Wraps the bare URL in an OpenURLArg, so both openURL overloads send the same argument type.
	 */
	public CommandTask openURL(String url) {
		return addTask("openURL").setArg(new OpenURLArg(url));
	}

	public CommandTask formCmd(String methodName) {
		return addTask("formCmd").setArg(methodName);
	}

	/**
	 * The argument becomes a map with keys "methodName" and "methodArg". The one-parameter formCmd
	 * sends the bare method name string instead, so the two overloads produce different argument
	 * shapes for the same command.
	 */
	public CommandTask formCmd(String methodName, Object methodArg) {
		Map<String, Object> map = new HashMap<>();
		map.put("methodName", methodName);
		map.put("methodArg", methodArg);
		return addTask("formCmd").setArg(map);
	}

	public CommandTask js(String jsCode) {
		return addTask("js").setArg(jsCode);
	}

	public CommandTask showDialog(Dialog dialog) {
		return addTask("showDialog").setArg(dialog);
	}

	public CommandTask updateControlVisible(String controlName, boolean visible) {
		return addTask("updateControlVisible").setControl(controlName).setArg(visible);
	}

	public CommandTask updateControlVisible(Map<String, Boolean> map) {
		return addTask("updateControlVisible").setArg(map);
	}

	public CommandTask updateControlAllowEdit(String controlName, boolean allowEdit) {
		return addTask("updateControlAllowEdit").setControl(controlName).setArg(allowEdit);
	}

	public CommandTask updateControlAllowEdit(Map<String, Boolean> map) {
		return addTask("updateControlAllowEdit").setArg(map);
	}

	public CommandTask updateControlLabel(String controlName, String label) {
		return addTask("updateControlLabel").setControl(controlName).setArg(label);
	}

	public CommandTask updateControlLabel(Map<String, String> map) {
		return addTask("updateControlLabel").setArg(map);
	}

	public CommandTask updateControlSkipTab(String controlName, boolean skipTab) {
		return addTask("updateControlSkipTab").setControl(controlName).setArg(skipTab);
	}

	public CommandTask updateControlShowDecimal(String controlName, int showDecimal) {
		return addTask("updateControlShowDecimal").setControl(controlName).setArg(showDecimal);
	}
	
	public CommandTask updateGroupCollapseState(String controlName, boolean open) {
	    return addTask("updateGroupCollapseState").setControl(controlName).setArg(open);
	}

	public CommandTask updateControlSkipTab(Map<String, Boolean> map) {
		return addTask("updateControlSkipTab").setArg(map);
	}

	public CommandTask updateControlShowDecimal(Map<String, Integer> showDecimalMap) {
		return addTask("updateControlShowDecimal").setArg(showDecimalMap);
	}
	
	public CommandTask ds_AllowAdd(boolean allowAdd) {
		return addTask("ds_AllowAdd").setArg(allowAdd);
	}
	
	public CommandTask ds_AllowDelete(boolean allowDelete) {
		return addTask("ds_AllowDelete").setArg(allowDelete);
	}
	
	public CommandTask ds_AllowQuery(boolean allowQuery) {
		return addTask("ds_AllowQuery").setArg(allowQuery);
	}
	
	public CommandTask ds_AllowSave(boolean allowSave) {
		return addTask("ds_AllowSave").setArg(allowSave);
	}

	public CommandTask ds_AllowExport(boolean allowExport) {
		return addTask("ds_AllowExport").setArg(allowExport);
	}

	public CommandTask ds_AllowAttachment(boolean allowAttachment) {
		return addTask("ds_AllowAttachment").setArg(allowAttachment);
	}
	
	public CommandTask ds_AllowEdit(boolean allowEdit) {
		return addTask("ds_AllowEdit").setArg(allowEdit);
	}

	/**
	 * Each ds_FieldUpdate command carries a map keyed by field name as its argument and puts the
	 * data source name in the task's group.
	 */
	public CommandTask ds_FieldUpdateAllowVisible(String dataSource, Map<String, Boolean> allowVisibles) {
		return addTask("ds_FieldUpdateAllowVisible").setArg(allowVisibles).setGroup(dataSource);
	}

	public CommandTask ds_FieldUpdateAllowEdit(String dataSource, Map<String, GOT_Property_AllowEdit> allowEdits) {
		return addTask("ds_FieldUpdateAllowEdit").setArg(allowEdits).setGroup(dataSource);
	}

	public CommandTask ds_FieldUpdateDisplayLength(String dataSource, Map<String, Integer> displayLength) {
		return addTask("ds_FieldUpdateDisplayLength").setArg(displayLength).setGroup(dataSource);
	}

	public CommandTask ds_FieldUpdateLabel(String dataSource, Map<String, String> labels) {
		return addTask("ds_FieldUpdateLabel").setArg(labels).setGroup(dataSource);
	}

	public CommandTask ds_FieldUpdateShowDecimal(String dataSource, Map<String, Integer> showDecimals) {
		return addTask("ds_FieldUpdateShowDecimal").setArg(showDecimals).setGroup(dataSource);
	}
	
	public CommandTask ds_AttachmentAllowVisible(boolean allowVisible) {
		return addTask("ds_AttachmentAllowVisible").setArg(allowVisible);
	}
	
	public CommandTask ds_AttachmentAllowUpload(boolean allowUpload) {
		return addTask("ds_AttachmentAllowUpload").setArg(allowUpload);
	}
	
	public CommandTask ds_AttachmentAllowRename(boolean allowRename) {
		return addTask("ds_AttachmentAllowRename").setArg(allowRename);
	}
	
	public CommandTask ds_AttachmentAllowDelete(boolean allowDelete) {
		return addTask("ds_AttachmentAllowDelete").setArg(allowDelete);
	}
	
	/**
	 * Records are first normalised by convertTmpRecords, so the queued argument is a list of maps
	 * rather than the caller's objects.
	 */
	@Deprecated
	public CommandTask tmpRecordAdd(List<?> records) {
	    return addTask("tmpRecordAdd").setArg(this.convertTmpRecords(records));
	}
	
	@Deprecated
	public CommandTask tmpRecordRefresh(List<?> records) {
	    return addTask("tmpRecordRefresh").setArg(this.convertTmpRecords(records));
	}
	
	@SuppressWarnings("unchecked")
	private List<?> convertTmpRecords(List<?> listOrig) {
	    if (listOrig == null) {
	        return null;
	    }
	    
	    List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	    
	    for (Object obj : listOrig) {
	        if (obj instanceof DravedorRecord) {
	            list.add(((DravedorRecord) obj).castToMap());
	        } else {
	            Map<String,Object> mapOrig = (Map<String, Object>) obj;
	            Map<String,Object> map = new HashMap<>();
	            
	            for (String key : mapOrig.keySet()) {
	                // Keys are copied with their first letter lowered. Two input keys that differ
	                // only in the case of that letter, such as "RecId" and "recId", land on the
	                // same key, and whichever HashMap iteration reaches last wins.
	                map.put(StringHelper.lowerFirst(key), mapOrig.get(key));
	            }
	            
	            // A missing record version defaults to 0 as a long.
	            if (!map.containsKey(StringHelper.lowerFirst("RecVersion"))) {
	                long recVersion = 0;
	                map.put(StringHelper.lowerFirst("RecVersion"), recVersion);
	            }

	            // Because the lowered key is checked, an input that already has "RecId" or "recId"
	            // keeps its id. Only maps without one draw the next id from the current data
	            // area's RecIdManagerForTmp.
	            if (!map.containsKey(StringHelper.lowerFirst("RecId"))) {
	                long recId = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId();
	                map.put(StringHelper.lowerFirst("RecId"), recId);
	            }
	            
	            list.add(map);
	        }
	    }
	    
	    return list;
	}
	
	@Deprecated
	public CommandTask tmpRecordDelete(QueryTable queryTable) {
	    return addTask("tmpRecordDelete").setArg(queryTable);
	}
	
	@Deprecated
	public CommandTask tmpRecordClear() {
	    return addTask("tmpRecordClear");	    
	}

	/**
	 * The queued command string is "setControlProperty", not the method name. The string is what
	 * identifies the command. Other methods below also use strings that differ from their own
	 * names.
	 */
	public CommandTask setFormItemPropertyArg(FormItemPropertyArg formItemPropertyArg) {
		return addTask("setControlProperty").setArg(formItemPropertyArg);
	}

	public CommandTask setFormItemPropertyArg(List<FormItemPropertyArg> formItemPropertyArg) {
		return addTask("setControlProperty").setArg(formItemPropertyArg);
	}

	/**
	 * The argument is a one-entry map from property name to value, and the data source group alias
	 * travels in the task's group.
	 */
	public CommandTask setFormDataSourceGroupProperty(String groupAlias, String propetyName, Object value) {
		Map<String, Object> map = new HashMap<>();
		map.put(propetyName, value);
		return addTask("setFormDataSourceGroupProperty").setGroup(groupAlias).setArg(map);
	}

	public CommandTask updateQuery(QueryTable queryTable) {
		return addTask("updateQuery").setArg(queryTable);
	}

	public CommandTask updateFormQuery(QueryTable queryTable) {
		// Queues "updateQueryForm", while updateCurrentQuery below queues "updateQueryCurrent".
		return addTask("updateQueryForm").setArg(queryTable);
	}

	public CommandTask updateCurrentQuery(QueryTable queryTable) {
		return addTask("updateQueryCurrent").setArg(queryTable);
	}

	public CommandTask activeRecord() {
		return addTask("activeRecord");
	}

	public CommandTask showImage(String path) {
		return addTask("showImage").setArg(path);
	}

	public CommandTask showImage(byte[] bytes) {
		return addTask("showImage").setArg(bytes);
	}

	public CommandTask fileUpload(FileUploadArg fileUploadArg) {
		return addTask("fileUpload").setArg(fileUploadArg);
	}

	public CommandTask fileUpload(String url) {
		FileUploadArg arg = new FileUploadArg(url);
		return addTask("fileUpload").setArg(arg);
	}

	/**
	 * Only this overload URL-encodes the URL with UTF-8 before storing it; for example "a b/c"
	 * becomes "a+b%2Fc". The checked UnsupportedEncodingException is wrapped in ERPException.
	 */
	public CommandTask fileUpload(String url, String title, String info) {
		try {
			FileUploadArg arg = new FileUploadArg(URLEncoder.encode(url, "UTF-8"), title, info);
			return addTask("fileUpload").setArg(arg);
		} catch (UnsupportedEncodingException e) {
			throw new ERPException("添加文件文件上传命令失败", e);
		}
	}

	/**
	 * Stores the URL exactly as given, with no encoding, and also sets the callBack on the
	 * argument.
	 */
	public CommandTask fileUpload(String url,String title,String info,String callBack) {
		FileUploadArg arg = new FileUploadArg(url, title, info);
		arg.callBack = callBack;
		return addTask("fileUpload").setArg(arg);
	}
	public CommandTask fileDownload(String url) {
		return addTask("fileDownload").setArg(url);
	}

	public CommandTask fileDownload(DownLoadArg downLoadArg) {
		return addTask("fileDownload").setArg(downLoadArg);
	}

	/**
	 * Both bindRecordConditionTask overloads queue the command string "setRecordConditionTask".
	 */
	public CommandTask bindRecordConditionTask(RecordConditionTask recordConditionTask) {
		return addTask("setRecordConditionTask").setArg(recordConditionTask);
	}

	public CommandTask bindRecordConditionTask(List<RecordConditionTask> recordConditionTasks) {
		return addTask("setRecordConditionTask").setArg(recordConditionTasks);
	}
	
	public CommandTask setFormParamConditionTask(FormParamConditionTask formParamConditionTask) {
	    return addTask("setFormParamConditionTask").setArg(formParamConditionTask);
	}
	
    public CommandTask setFormParamConditionTask(List<FormParamConditionTask> formParamConditionTasks) {
        return addTask("setFormParamConditionTask").setArg(formParamConditionTasks);
    }

	public CommandTask focusIn(String controlName) {
		return addTask("focusIn").setControl(controlName);
	}

	public CommandTask switchToTabPage(String tabPageName) {
		return addTask("switchToTabPage").setControl(tabPageName);
	}

	/**
	 * Only direct self-nesting is rejected. The nested result is stored as the argument object
	 * itself, so tasks added to it later are still carried by this task.
	 */
	public CommandTask parentCmdResult(CommandResult commandResult) {
		if (commandResult == this) {
			throw new IllegalArgumentException("无效的参数：parentCmdResult命令出现循环引用");
		}

		return addTask("parentCmdResult").setArg(commandResult);
	}

	public CommandTask lookupReturn(String value) {
		return addTask("lookupReturn").setArg(value);
	}

	public CommandTask lookupReturn(Map<String, String> map) {
		return addTask("lookupReturn").setArg(map);
	}

	public CommandTask lookupReturn(List<FormLookupReturnField> returnFields) {
		return addTask("lookupReturn").setArg(returnFields);
	}

	/**
	 * The clientRecordRemove overloads queue the same command, but the argument is a long, a
	 * long[] or a List<Long>, depending on which overload was called.
	 */
	public CommandTask clientRecordRemove(long recId) {
		return addTask("clientRecordRemove").setArg(recId);
	}

	public CommandTask clientRecordRemove(long[] recIds) {
		return addTask("clientRecordRemove").setArg(recIds);
	}

	public CommandTask clientRecordRemove(List<Long> recIds) {
		return addTask("clientRecordRemove").setArg(recIds);
	}

	/**
	 * Long keys are turned into strings, for example 42L becomes "42", while the inner maps are
	 * reused as they are. A null map still queues the task, with a null argument, and a null key
	 * would throw NullPointerException on toString.
	 */
	public CommandTask writeDataMethodField(Map<Long, Map<String, Object>> map) {
		Map<String, Map<String, Object>> tmp;

		if (map != null) {
			tmp = new HashMap<>();

			for (Long key : map.keySet()) {
				tmp.put(key.toString(), map.get(key));
			}
		} else {
			tmp = null;
		}

		return addTask("writeDataMethodField").setArg(tmp);
	}

	/**
	 * Queues "locateRecord" with a cursor type. locateToRecord(long) further down queues a
	 * different command, "locateToRecord", with a record id.
	 */
	public CommandTask locateToRecord(RecordCursorType recordCursorType) {
		return addTask("locateRecord").setArg(recordCursorType);
	}

	public CommandTask buttonOK(String buttonName) {
		return addTask("buttonOk").setControl(buttonName);
	}

	@Deprecated
	public CommandTask contextMap(String type, String key, Object value) {
		ContextMapArg arg = new ContextMapArg();
		arg.cmdType = type;
		arg.key = key;
		arg.value = value;

		return addTask("contextMap").setArg(arg);
	}

	/**
	 * Returns nothing, so unlike most queuing methods the contextMap task cannot be chained. The
	 * same holds for contextMapRemove and contextMapClear.
	 */
	public void contextMapPut(String key, Object value) {
		ContextMapArg arg = new ContextMapArg();
		arg.cmdType = "put";
		arg.key = key;
		arg.value = value;

		addTask("contextMap").setArg(arg);
	}

	public void contextMapRemove(String key) {
		ContextMapArg arg = new ContextMapArg();
		arg.cmdType = "remove";
		arg.key = key;
		arg.value = null;

		addTask("contextMap").setArg(arg);
	}

	public void contextMapClear() {
		ContextMapArg arg = new ContextMapArg();
		arg.cmdType = "clear";
		arg.key = null;
		arg.value = null;

		addTask("contextMap").setArg(arg);
	}
	
	public CommandTask sortFormItem(String parentFormItem, String[] formItems) {
		return addTask("sortFormItem").setArg(formItems).setControl(parentFormItem);
	}

	public CommandTask dimSortFormItem(String fieldGroupName, String[] sorts) {
		return addTask("dimSortFormItem").setArg(sorts).setControl(fieldGroupName);
	}
	
	public CommandTask dimAdjustFormDataSourceField(DimAdjustFormDataSourceField obj) {
	    return addTask("dimAdjustFormDataSourceField").setArg(obj);
	}
	
	public CommandTask showClipboard(Clipboard clipboard) {
		return addTask("showClipboard").setArg(clipboard);
	}
	
	/**
	 * The editor name is set through setEditor rather than setControl, as in the other
	 * editor-style and lookup-visibility commands.
	 */
	public CommandTask updateEditorShowLookup(String editorName, boolean visible) {
		return addTask("updateEditorShowLookup").setEditor(editorName).setArg(visible);
	}
	
    public CommandTask updateEditorShowMainForm(String editorName, boolean visible) {
        return addTask("updateEditorShowMainForm").setEditor(editorName).setArg(visible);
    }
	
	@SuppressWarnings("rawtypes")
	public CommandTask openLookup(FormLookup formLookup) {
		return addTask("openLookup").setArg(formLookup);
	}
	
	/**
	 * Sends the form's entity id string, derived from the class, instead of a FormLookup object as
	 * the other openLookup overload does.
	 */
	public CommandTask openLookup(Class<? extends DravedorForm> formClass) {
		return addTask("openLookup").setArg(GOTHelper.getEntityId(formClass));
	}
	
	/**
	 * Queued as "createTimer" with a TimerArg; timerStop queues "cancelTimer" with the same timer
	 * id. Delay and repeat count are passed as given, with no range check.
	 */
	public CommandTask timerStart(String timerId, long delay, long repeatCount, String formCmd, String formCmdArgObject) {
	    TimerArg timerArg = new TimerArg();
	    
	    timerArg.timerId = timerId;
	    timerArg.delay = delay;
	    timerArg.repeatCount = repeatCount;
	    timerArg.formCmd = formCmd;
	    timerArg.formCmdArgObject = formCmdArgObject;
	    
		return addTask("createTimer").setArg(timerArg);
	}

	public CommandTask timerStop(String timerId) {
		return addTask("cancelTimer").setArg(timerId);
	}
	
	public CommandTask selectRecords(List<Long> recIds) {
		return addTask("selectRecords").setArg(recIds);
	}
	
	public CommandTask selectRecords(String type) {
		return addTask("selectRecords").setArg(type);
	}
	
	public CommandTask locateToRecord(long recId) {
	    return addTask("locateToRecord").setArg(recId);
	}
	
	public CommandTask bindEditorStyle(String editorName, EditorStyle style) {
	    return addTask("bindEditorStyle").setEditor(editorName).setArg(style);
	}
	
	public CommandTask bindEditorStyle(String editorName, List<EditorStyle> styles) {
	    return addTask("bindEditorStyle").setEditor(editorName).setArg(styles);
	}
	
	public CommandTask removeEditorStyle(String editorName) {
	    return addTask("removeEditorStyle").setEditor(editorName);
	}
	
	public CommandTask bindRowStyle(String dataGridName, RowStyle style) {
	    return addTask("bindRowStyle").setControl(dataGridName).setArg(style);
	}
	
	public CommandTask bindRowStyle(String dataGridName, List<RowStyle> styles) {
	    return addTask("bindRowStyle").setControl(dataGridName).setArg(styles);
	}
	
	public CommandTask removeRowStyle(String dataGridName) {
	    return addTask("removeRowStyle").setControl(dataGridName);
	}
	
	public CommandTask setTextStyle(String controlName, TextStyle style) {
	    return addTask("setTextStyle").setControl(controlName).setArg(style);
	}
	
	public CommandTask setButtonStyle(String controlName, ButtonStyle style) {
	    return addTask("setButtonStyle").setControl(controlName).setArg(style);
	}
	
	public CommandTask setContainerStyle(String controlName, ContainerStyle style) {
	    return addTask("setContainerStyle").setControl(controlName).setArg(style);
	}
	
	public CommandTask setFormTitle(String title) {
		return addTask("setFormTitle").setArg(title);
	}
	
	/**
	 * Loads one record before queuing. It builds a FormDataSourceGroupArg with recordCounts 1 and
	 * arg {"0": {"recId": "<id>"}}; for recId 42 that is {"0": {"recId": "42"}}. doRecordRestore
	 * runs on the form found by the class's entity id, and its result is queued with location
	 * Next.
	 */
	public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = groupAlias;
		arg.recordCounts = 1;
		Map<String, Object> map = new HashMap<>();
		map.put("recId", new Long(recId).toString());
		Map<String, Object> arg_arg = new HashMap<>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		FormDataSourceGroupResult result = entityManager.getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("location", ClientRecordAddLocation.Next.name());
		paramMap.put("data", result);
		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}

	/**
	 * Same as the overload above, except the location comes from the caller; a null location
	 * throws NullPointerException at name().
	 */
	public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId, ClientRecordAddLocation location) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = groupAlias;
		arg.recordCounts = 1;
		Map<String, Object> map = new HashMap<>();
		map.put("recId", new Long(recId).toString());
		Map<String, Object> arg_arg = new HashMap<>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		FormDataSourceGroupResult result = entityManager.getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("location", location.name());
		paramMap.put("data", result);
		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}

   /**
    * recordCounts is the list size, but only one entry "0" is built, and its "recId" holds the
    * whole List<Long> rather than a string. clientRecordRefresh instead builds one entry per id. A
    * null list throws NullPointerException at size().
    */
   public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds, ClientRecordAddLocation location) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = groupAlias;
		arg.recordCounts = recIds.size();
		Map<String, Object> map = new HashMap<>();
		map.put("recId", recIds);
		Map<String, Object> arg_arg = new HashMap<>();
		arg_arg.put("0", map);
		arg.arg = arg_arg;
		String formId = GOTHelper.getEntityId(formClass);
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		FormDataSourceGroupResult result = entityManager.getFormById(formId).doRecordRestore(arg);
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("location", location.name());
		paramMap.put("data", result);
		return addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
	}
	
	public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
		// Wraps the single id in a one-element array and reuses the array overload.
		long[] recIds = {recId };

        return clientRecordRefresh(formClass, groupAlias, recIds);
    }
	
    /**
     * A null or empty list becomes a null array, which leads to a task with a null argument. A
     * null element in the list throws NullPointerException on unboxing.
     */
    public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds) {
        long[] rs;

        if (recIds == null || recIds.size() == 0) {
            rs = null;
        } else {
            int size = recIds.size();
            rs = new long[size];

            for (int i = 0; i < size; i++) {
                rs[i] = recIds.get(i).longValue();
            }
        }

        return this.clientRecordRefresh(formClass, groupAlias, rs);
    }
	
	/**
	 * With no ids, the form is not asked for any data, but the task is still queued with a null
	 * argument. Otherwise each index gets its own entry; ids {7, 9} give {"0": {"recId": "7"},
	 * "1": {"recId": "9"}} with recordCounts 2.
	 */
	public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long[] recIds) {
		FormDataSourceGroupResult result = null;

		if (recIds == null || recIds.length == 0) {
			result = null;
		} else {
			FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
			arg.groupAlias = groupAlias;
			arg.recordCounts = recIds.length;

			Map<String, Object> arg_arg = new HashMap<>();

			for (int j = 0; j < recIds.length; j++) {
				Map<String, Object> map = new HashMap<>();
				map.put("recId", new Long(recIds[j]).toString());
				arg_arg.put(new Integer(j).toString(), map);
			}
			arg.arg = arg_arg;
			LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
			result = entityManager.getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
		}

		return addTask("clientRecordRefresh").setArg(result).setGroup(groupAlias);
	}

	/**
	 * The other result's task objects are appended in their order and shared, not copied, so
	 * changing one later affects both results. The other result keeps its own list, and a null or
	 * empty result is ignored.
	 */
	public void appendCommandResult(CommandResult result) {
		if (result == null || result.tasks == null || result.tasks.isEmpty()) {
			return;
		}

		this.tasks.addAll(result.tasks);
	}
	
	public CommandTask sysReinitForm(String formId) {
		return addTask("sysReinitForm").setArg(formId);
	}
	
	public CommandTask showInfo(String title, String info) {
	    ShowInfoArg arg = new ShowInfoArg();
	    arg.title = title;
	    arg.info = info;
	    
	    return addTask("showInfo").setArg(arg);
	}
	
	public CommandTask updateWorkflowToolBar(Map<String, Object> toolBarPermission) {
		return addTask("updateWorkflowToolBar").setArg(toolBarPermission);
	}

	/**
	 * A null argument throws NullPointerException. An empty printReports list asks ReportManager
	 * for all of the form's reports by passing a null name. Otherwise the reports found for each
	 * name are gathered in list order. The method returns nothing, so the task cannot be chained.
	 */
	public void printReport(PrintReportArg printReportArg) {
		Objects.requireNonNull(printReportArg, "打印参数不允许为空");

		ReportManager reportManager = ObjectContainer.getInstance(ReportManager.class);
		List<Map<String, String>> reports = new ArrayList<>();
		List<String> printReportList = printReportArg.getPrintReports();
		if (printReportList.isEmpty()) {
			reports.addAll(reportManager.getReportsByForm(printReportArg.getFormId(), null, printReportArg.getDisplayValue()));
		} else {
			printReportList.forEach(reportName -> {
				reportManager.getReportsByForm(printReportArg.getFormId(), reportName, printReportArg.getDisplayValue()).forEach(reports::add);
			});
		}

		// This throws before any report is registered or any task is queued. The message names the
		// form's id and title.
		if (reports == null || reports.isEmpty()) {
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(printReportArg.getFormId());
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("打印失败：画面【%s %s】不存在有效的打印格式", formEntity.getId(), formEntity.getFormTitle()));
		}

		// The report list and the batch are set on the argument before the print task is
		// registered. The returned task id is stored on the same argument object that is queued,
		// so the "printReport" task carries it.
		printReportArg.setReportList(reports);
		printReportArg.addBatch();
		String printTaskId = reportManager.registerPrintTask(printReportArg.isPrintButtonEnable(), printReportArg.getQueryParameters());
		printReportArg.setPrintTaskId(printTaskId);
		this.addTask("printReport").setArg(printReportArg);
	}

	public CommandTask lookupRefresh() {
		return addTask("lookupRefresh");
	}
	
	/**
	 * The command string starts with a capital "U", unlike the other command names.
	 */
	public CommandTask updateToolbarVisible(boolean visible) {
		return addTask("UpdateToolbarVisible").setArg(visible);
	}
	
	@Deprecated
	public List<CommandTask> getCommandTasks(){
		return tasks;
	}

	/**
	 * Returns the live list, not a copy, so callers that add or remove items change this result
	 * directly. getCommandTasks returns the same list.
	 */
	public List<CommandTask> getTasks(){
		return tasks;
	}
	
	/**
	 * Removes every task the predicate accepts, using the iterator so removal during the scan is
	 * allowed. A null predicate removes nothing.
	 */
	public void removeTask(Predicate<CommandTask> predicate){
		ListIterator<CommandTask> listIterator = tasks.listIterator();
		while(listIterator.hasNext()){
			CommandTask task = listIterator.next();
			if(predicate != null && predicate.test(task)){
				listIterator.remove();
			}
		}
	}
}
