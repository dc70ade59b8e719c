/*
 * Keeps the list of solution definitions resolved from the solutions root and looks them up by
 * name. The list is built on first use, or again whenever resolveSolutions is called. It is held
 * in a volatile field behind double-checked locking, so every caller sees one shared, unmodifiable
 * list.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.Collections;
import java.util.List;

/**
 * 应用（方案）定义管理：应用的根目录（{@link SolutionLocator#getSolutionsRoot()}）下解析出的应用，首次使用时解析
 */
public class SolutionDefinitionManager {

	private volatile List<SolutionDefinition> solutions;

	/**
	 * 重新解析应用
	 */
	public synchronized void resolveSolutions() {
		// Replaces the whole list in one assignment, so readers see either the old list or the new
		// one and never a partly built one.
		solutions = Collections.unmodifiableList(ObjectContainer.getInstance(SolutionResolver.class)
				.resolveSolutions(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot()));
	}

	public List<SolutionDefinition> getSolutions() {
		// The first check skips the lock once the list exists. The second check, inside the lock,
		// stops two threads that both saw null from resolving twice.
		if (solutions == null) {
			synchronized (this) {
				if (solutions == null) {
					resolveSolutions();
				}
			}
		}
		return solutions;
	}

	/**
	 * 获取应用定义，应用不存在时返回null
	 */
	public SolutionDefinition getSolution(String solutionName) {
		// Linear scan with a case-sensitive exact match on the name. For example, "CRM" does not
		// match a solution named "crm".
		for (SolutionDefinition solution : getSolutions()) {
			if (solution.getSolutionName().equals(solutionName)) {
				return solution;
			}
		}
		return null;
	}

	public boolean solutionExists(String solutionName) {
		return getSolution(solutionName) != null;
	}
}
