/*
 * Service facade that passes application and extension creation on to the SolutionFactory and
 * SolutionExtensionFactory. Both are fetched from the object container on each call, and no checks
 * are added here.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;

public class SolutionServiceImpl implements SolutionService {

	@Override
	public void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry) {
		ObjectContainer.getInstance(SolutionFactory.class).createSolution(solutionName, solutionLabel, bindObject, bindIndustry);
	}

	@Override
	public void createSolutionExtension(String solutionName) {
		ObjectContainer.getInstance(SolutionExtensionFactory.class).createSolutionExtension(solutionName);
	}
}
