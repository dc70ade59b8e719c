/*
 * Builds the payload for opening a form. It takes the form id from the menu item when no id is
 * given. It sends the form XML and the beforeInit result only when their MD5 differs from the one
 * the client supplied, and always returns the fresh MD5s. The user-settings MD5 and the authority
 * map are passed back unchanged.
 */
package dravedor.erp.gotmodel.form.load;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 画面整体：画面定义（Form实体XML）及画面预执行（beforeInit）的命令结果，各带md5；
 * 与客户端缓存的md5相同的部分不再返回（为null）。用户设置及权限由客户端缓存，原样带回其md5
 */
public class FormWholeObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public String menuItemId;
	public String formId;
	public String userId;
	public String standard;
	public String md5Standard;
	public CommandResult prefetchCommandResult;
	public String md5PrefetchCommandResult;
	public String md5UserSet;
	public Map<String, String> mapMd5Authority;

	/**
	 * @param formId 画面ID，为空时取菜单项打开的画面
	 */
	public FormWholeObject(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// An explicit formId takes priority over the menu item.
		if (formId == null && menuItemId != null) {
			GOT_MenuItem menuItem = gotManager.getMenuItem(menuItemId);
			if (menuItem == null || menuItem.getRefForm() == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("菜单项【%s】不存在或未指定画面", menuItemId));
			}
			formId = menuItem.getRefForm().getId();
		}
		GOT_Form form = gotManager.getForm(formId);
		if (form == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】不存在", formId));
		}
		this.menuItemId = menuItemId;
		this.formId = formId;
		this.userId = userId;

		String formXml = form.getEntityXml();
		// MD5 of the UTF-8 XML. A client that sends the same hex gets standard as null and keeps
		// its cached copy.
		this.md5Standard = DigestUtils.md5Hex(formXml.getBytes(StandardCharsets.UTF_8));
		this.standard = this.md5Standard.equals(md5Standard) ? null : formXml;

		// beforeInit runs on every load because its result is needed for the hash. A null result
		// is hashed as the empty string.
		CommandResult prefetch = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId).beforeInit(new CommandArg());
		this.md5PrefetchCommandResult = DigestUtils.md5Hex(prefetch == null ? "" : JSON.toJSONString(prefetch));
		this.prefetchCommandResult = this.md5PrefetchCommandResult.equals(md5PrefetchCommandResult) ? null : prefetch;

		this.md5UserSet = md5UserSet;
		this.mapMd5Authority = mapMd5Authority;
	}
}
