package dravedor.designer.core.extension;

/**
 * 应用扩展的创建
 */
public interface SolutionExtensionFactory {

	/**
	 * 创建应用的源代码部署的扩展：应用扩展的根目录下的&lt;应用名称&gt;目录及其Extension.xml，并重新解析层链与应用扩展
	 */
	void createSolutionExtension(String solutionName);
}
