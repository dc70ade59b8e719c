/*
 * Form class for DataAreaCustomerForm: before init it returns a command result carrying one fade
 * message, which GOTServiceImplTest sees as the first prefetch task.
 */
package dravedor.erp.layers.sys.forms.DataAreaCustomerForm;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 测试用画面DataAreaCustomerForm的类：启动前提示
 */
public class Form_DataAreaCustomerForm extends DravedorForm {

	@Override
	public CommandResult beforeInit(CommandArg arg) {
		CommandResult result = new CommandResult();
		result.fadeInfo("客户");
		return result;
	}
}
