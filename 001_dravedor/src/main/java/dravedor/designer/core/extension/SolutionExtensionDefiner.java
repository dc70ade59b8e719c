package dravedor.designer.core.extension;

/**
 * 应用扩展的定义
 */
public interface SolutionExtensionDefiner {

	/**
	 * 定义应用扩展：写入扩展目录下的Extension.xml（格式见SolutionExtensionResolver），未指定的内容保持不变
	 */
	void defineSolutionExtension(String solutionName, String extensionVersion, String frameworkVersion, String solutionExtensionDir);
}
