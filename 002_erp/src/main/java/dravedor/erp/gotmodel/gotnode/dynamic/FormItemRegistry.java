/*
 * Lets code add FormItem definitions and fetch the ones recorded for a form id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.List;

/**
 * 动态FormItem注册：方案插件向已有Form注入FormItem
 */
public interface FormItemRegistry {

	void registerFormItem(FormItemDefinition formItemDefinition);

	List<FormItemDefinition> getFormItems(String formId);
}
