/*
 * Caches the list of resolved extensions behind a volatile field. The first call to
 * getSolutionExtensions resolves it using double-checked locking, resolveSolutionExtensions
 * replaces it outright, and lookups scan the list linearly by solution name.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.Collections;
import java.util.List;

/**
 * 应用扩展定义管理：应用扩展的根目录（{@link SolutionExtensionLocator#getSolutionExtensionsRoot()}）下解析出的扩展，首次使用时解析
 */
public class SolutionExtensionDefinitionManager {

	private volatile List<SolutionExtensionDefinition> solutionExtensions;

	/**
	 * 重新解析应用扩展
	 */
	public synchronized void resolveSolutionExtensions() {
		// The new list is wrapped as unmodifiable and assigned in one step, so readers see either
		// the old list or the new one, never a half-built one.
		solutionExtensions = Collections.unmodifiableList(ObjectContainer.getInstance(SolutionExtensionResolver.class)
				.resolveSolutionExtensions(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot()));
	}

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		if (solutionExtensions == null) {
			synchronized (this) {
				if (solutionExtensions == null) {
					// resolveSolutionExtensions is itself synchronized on this object. Because
					// Java monitors are reentrant, calling it inside this block does not deadlock.
					resolveSolutionExtensions();
				}
			}
		}
		return solutionExtensions;
	}

	/**
	 * 获取应用的扩展，应用不存在扩展时返回null
	 */
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		for (SolutionExtensionDefinition solutionExtension : getSolutionExtensions()) {
			// If two extensions name the same solution, the first one in list order wins.
			if (solutionExtension.getSolutionName().equals(solutionName)) {
				return solutionExtension;
			}
		}
		return null;
	}

	public boolean solutionExtensionExists(String solutionName) {
		return getSolutionExtension(solutionName) != null;
	}
}
