/*
 * Reads and switches the workspace's automatic build flag. Both switches go through
 * setAutomaticallyBuild, which writes the workspace description only when the value actually
 * changes.
 */
package dravedor.gdt.util;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Eclipse 工作空间设置
 */
public abstract class EclipsePluginUtils {

	/**
	 * 工作空间是否自动构建（Project > Build Automatically）
	 */
	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().isAutoBuilding();
	}

	/**
	 * 关闭自动构建
	 */
	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	/**
	 * 打开自动构建
	 */
	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getDescription returns a copy, so the change takes effect only once it is passed back to
		// setDescription.
		IWorkspaceDescription description = workspace.getDescription();
		if (description.isAutoBuilding() == autoBuilding) {
			return;
		}
		description.setAutoBuilding(autoBuilding);
		try {
			workspace.setDescription(description);
		} catch (CoreException e) {
			// Failure is rethrown unchecked, with a message naming the direction of the switch.
			throw new IllegalStateException(autoBuilding ? "打开自动构建错误" : "关闭自动构建错误", e);
		}
	}
}
