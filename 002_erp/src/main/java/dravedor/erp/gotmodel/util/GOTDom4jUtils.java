/*
 * Maps each supported GOT entity type to the folder, under a layer's model/got directory, that
 * holds its XML files.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

/**
 * GOT模型XML文件的工具方法
 */
public class GOTDom4jUtils {

	/**
	 * 获取实体类型的XML文件在层model/got目录下的相对路径
	 */
	public static String getEntityTypeRelativePath(EntityType entityType) {
		switch (entityType) {
		// Dictionary types share datadictionary subfolders; for example, a Table entity resolves
		// to datadictionary/tables.
		case Enum:
			return "datadictionary/enums";
		case DataType:
			return "datadictionary/datatypes";
		case Table:
			return "datadictionary/tables";
		case Form:
			return "forms";
		case MenuItem:
			return "menuitems";
		case Menu:
			return "menus";
		case Class:
			return "classes";
		case Report:
			return "reports";
		default:
			// Any other entity type raises an error instead of returning a path.
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的GOT实体类型：%s", entityType));
		}
	}
}
