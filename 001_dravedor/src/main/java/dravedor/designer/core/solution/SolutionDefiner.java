package dravedor.designer.core.solution;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

/**
 * 应用的定义
 */
public interface SolutionDefiner {

	/**
	 * 定义应用：写入应用目录下的Application.xml（格式见SolutionResolver），依赖写入dependencies元素，未指定的内容保持不变
	 */
	void defineSolution(String solutionId, String solutionName, String solutionLabel, String solutionVersion, List<Dependency> dependencies,
			File solutionDir);
}
