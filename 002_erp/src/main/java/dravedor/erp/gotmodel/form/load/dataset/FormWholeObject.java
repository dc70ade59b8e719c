/*
 * Loads a data set as the form with the same name. It reuses the parent's MD5 logic with no menu
 * item, user settings or authority.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * 数据集画面整体：数据集为同名的画面，内容同画面整体（不经菜单项，无用户设置及权限）
 */
public class FormWholeObject extends dravedor.erp.gotmodel.form.load.FormWholeObject {
	private static final long serialVersionUID = 1L;

	public String dataSetName;

	public FormWholeObject(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
		// getFormId is static because it must run before super(); an unknown name throws before
		// any of the parent's work.
		super(null, getFormId(dataSetName), userId, md5Standard, md5PrefetchCommandResult, null, null);
		this.dataSetName = dataSetName;
	}

	private static String getFormId(String dataSetName) {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, dataSetName);
		if (form == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据集【%s】不存在", dataSetName));
		}
		return form.getId();
	}
}
