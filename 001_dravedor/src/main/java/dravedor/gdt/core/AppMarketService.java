package dravedor.gdt.core;

import java.io.File;

/**
 * 市场服务
 *
 */
public interface AppMarketService {
	
	/**
	 * 上传主题文件
	 * @param solutionPackFile 主题包
	 * @param versionInfo 版本信息
	 * @param autoPublish 软件发布之后自动发布
	 * @param trial true 为demo版本， false 正式
	 */
	public void uploadSolution(File solutionPackFile, String versionInfo, boolean autoPublish, Boolean trial);
	
	/**
	 * 上传主题插件文件
	 * @param solutionPluginPackFile 主题插件包
	 * @param versionInfo 版本信息
	 * @param autoPublish 软件发布之后自动发布
	 * @param trial true 为demo版本， false 正式
	 */
	public void uploadSolutionPlugin(File solutionPluginPackFile, String versionInfo, boolean autoPublish, Boolean trial);
	
	/**
	 * 上传底座
	 */
	public void uploadPedestal(String layerName, File pedestalPackFile, String versionInfo, Boolean trial);
}
