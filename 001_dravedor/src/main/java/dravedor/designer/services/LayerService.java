package dravedor.designer.services;

import java.util.List;

/**
 * 层服务：创建层，列出可编辑（源代码部署）的层、应用、应用插件、应用扩展
 */
public interface LayerService {

	/**
	 * 在当前层之上创建层
	 * 
	 * @param enableSpec 是否启用代码规范检查
	 */
	void createLayer(String namespace, String layerName, String layerLabel, boolean enableSpec);

	/**
	 * 层链中自最底层向上的可编辑的层：源代码部署的层，存在可编辑的应用、应用插件、应用扩展时的app、plg、ext层
	 */
	List<String> getCanEditLayerList();

	/**
	 * 源代码部署的应用的名称
	 */
	List<String> getCanEditSolutionList();

	/**
	 * 扩展为源代码部署的应用的名称
	 */
	List<String> getCanEditExtensionList();

	/**
	 * 存在源代码部署的插件的应用的名称
	 */
	List<String> getSolutionListForSourcePlugin();

	/**
	 * 应用的源代码部署的插件的名称
	 */
	List<String> getCanEditSolutionPluginList(String solutionName);
}
