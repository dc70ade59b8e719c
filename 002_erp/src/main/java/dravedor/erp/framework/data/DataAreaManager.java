/*
 * Contract for loading, listing, switching and enabling or disabling data areas. getDataAreas
 * holds only enabled ones, while getDataAreasFromConfig also includes disabled ones.
 */
package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 账套管理器
 */
public interface DataAreaManager {

	/**
	 * 初始化全部已启用的账套：注册各账套的会话工厂与DAO
	 */
	void initDataAreas();

	/**
	 * 注销全部账套
	 */
	void destroyDataAreas();

	/**
	 * 已启用的账套
	 */
	Collection<DataArea> getDataAreas();

	/**
	 * 配置文件中的全部账套（包括已禁用的账套）
	 */
	Collection<DataArea> getDataAreasFromConfig();

	DataArea getDataArea(String name);

	String getCurrentDataArea();

	String getDefaultDataArea();

	void disableDataArea(String dataArea);

	void enableDataArea(String dataArea);
}
