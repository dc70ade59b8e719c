/*
 * Walks the solutions returned by the container's SolutionDefinitionManager, in the order it
 * returns them, and for each one logs the name and publishes a SolutionLoadedEvent carrying that
 * name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.logging.Logger;

/**
 * 解决方案的加载：服务器启动时逐个加载层链中的解决方案，并推送解决方案加载完成事件
 */
public class SolutionLoaderManager {

	private static Logger log = Logger.getLogger(SolutionLoaderManager.class);

	public void loadSolutions() {
		// Nothing beyond the log line and the event happens per solution, and an empty solution
		// list publishes no event at all.
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			log.info(String.format("加载解决方案：%s", solution.getSolutionName()));
			ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solution.getSolutionName()));
		}
	}
}
