package dravedor.designer.services;

/**
 * 应用服务：创建应用及应用扩展
 */
public interface SolutionService {

	/**
	 * @param bindObject 是否绑定对象层（obj）的命名空间
	 * @param bindIndustry 是否绑定行业层（iny）的命名空间
	 */
	void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry);

	void createSolutionExtension(String solutionName);
}
