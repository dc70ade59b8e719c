package dravedor.designer.core.plugin;

/**
 * 应用插件的创建
 */
public interface SolutionPluginFactory {

	/**
	 * 创建应用的源代码部署的插件：应用插件的根目录下的&lt;应用名称&gt;/&lt;插件名称&gt;目录及其model/ApplicationPlugin.xml，并重新解析层链与应用插件
	 * 
	 * @param bindObject 是否绑定对象层（obj）的命名空间
	 * @param bindIndustry 是否绑定行业层（iny）的命名空间
	 */
	void createSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginLabel, boolean bindObject, boolean bindIndustry);
}
