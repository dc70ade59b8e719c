package dravedor.designer.core.solution;

/**
 * 应用的创建
 */
public interface SolutionFactory {

	/**
	 * 创建源代码部署的应用：应用的根目录下的&lt;应用名称&gt;目录及其Application.xml，并重新解析层链与应用
	 * 
	 * @param bindObject 是否绑定对象层（obj）的命名空间
	 * @param bindIndustry 是否绑定行业层（iny）的命名空间
	 */
	void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry);
}
