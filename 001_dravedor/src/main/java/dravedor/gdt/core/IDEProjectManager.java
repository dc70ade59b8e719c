package dravedor.gdt.core;

import java.util.List;

/**
 * Workspace operations for layer, solution, solution plugin and extension projects: creating,
 * deploying, configuring libraries, source directories, compliance, path variables and refreshing.
 * Layers are addressed by namespace, deployments by project name.
 */
public interface IDEProjectManager {

	/**
	 * 创建底座
	 */
	public void createLayer( String layerNamespace );
	
	/**
	 * 创建主题
	 * @param layerNamespace 底座包名
	 */
	public void createSolution( String layerNamespace );
	
	/**
	 * 创建主题插件
	 * @param solutionName 主题名
	 * @param layerNamespace 底座包名
	 */
	public void createSolutionPlugin( String solutionName, String layerNamespace );
	
	/**
	 * 创建扩展
	 * @param layerNamespace 底座包名
	 */
	public void createExtension( String layerNamespace );
	
	/**
	 * 部署底座
	 */
	public void deploymentLayer( String projectName );
	
	/**
	 * 部署主题
	 */
	public void deploymentSolution( String projectName );
	
	/**
	 * 部署主题插件
	 */
	public void deploymentSolutionPlugin( String solutionName, String solutionPluginName );
	
	/**
	 * 
	 * @return 返回类库的项目名
	 */
	public List<String> configureUserLibrary();
	
	/**
	 * 配置源码目录
	 */
	public void configureSourceDir();
	
	/**
	 * 刷新项目
	 * @param layerNamespaces 底座包名
	 */
	public void refreshProject(String... layerNamespaces);
	
	/**
	 * 设置编译器版本
	 * @param layerNamespaces 底座包名
	 */
	public void setCompliance(String... layerNamespaces);
	
	/**
	 * 包表现配置
	 */
	public void configPackagePresentation();
	
	/**
	 * 重置配置文件
	 */
	public void resetConfig();
	
	/**
	 * 配置路径变量
	 */
	public void resetPathVariable();
	
}
