/*
 * An optional counter service that records how often parts of a form are served, keyed by form,
 * menu item, user or user group.
 */
package dravedor.erp.gotmodel.services;

/**
 * 画面读取的统计（可选的服务）：画面各部分（Standard、UserSet、Authority）被返回的次数
 */
public interface FormLoadService {

	void addCountByFormId(String type, String formId);

	void addCountByFormIdMenuItemIdUserId(String type, String formId, String menuItemId, String userId);

	void addCountByMenuItemIdUserGroupId(String type, String menuItemId, String userGroupId);
}
