/*
 * Finds projects in the Eclipse workspace: the layer project under its fixed name, whether a
 * project of a given name exists, and every compilation unit in a Java project's source folders.
 * Each method asks the workspace root or the Java model again on every call and caches nothing.
 * Results therefore follow the workspace as it stands at the time of the call.
 */
package dravedor.gdt.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaProject;

/**
 * 工作空间中的层项目（LayerProject）
 */
public abstract class JavaElementHelp {

	/**
	 * 层项目名
	 */
	private static final String LAYER_PROJECT_NAME = "LayerProject";

	/**
	 * @return 层项目名
	 */
	public static String getName() {
		return LAYER_PROJECT_NAME;
	}

	/**
	 * 工作空间中是否已有该项目
	 */
	public static boolean existProject(String projectName) {
		// getProject returns a handle even for a name that is not in the workspace, so the
		// exists() check is what gives the answer.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists();
	}

	/**
	 * @return 层项目，工作空间中没有或未打开时为 null
	 */
	public static JavaProject getLayerProject() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(LAYER_PROJECT_NAME);
		// A closed project still exists, but it also returns null here, so callers must check for
		// null before they use the result.
		if (!project.exists() || !project.isOpen()) {
			return null;
		}
		// JavaCore.create returns an IJavaProject, and the result is cast to the internal
		// JavaProject type.
		return (JavaProject) JavaCore.create(project);
	}

	/**
	 * 项目各源码目录下的全部编译单元
	 */
	public static List<ICompilationUnit> getCompilationUnits(IJavaProject project) throws JavaModelException {
		List<ICompilationUnit> compilationUnits = new ArrayList<>();
		for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
			// Binary roots such as jars and class folders are skipped, so only units that have
			// source are collected.
			if (root.getKind() != IPackageFragmentRoot.K_SOURCE) {
				continue;
			}
			for (IJavaElement element : root.getChildren()) {
				if (element instanceof IPackageFragment) {
					for (ICompilationUnit unit : ((IPackageFragment) element).getCompilationUnits()) {
						compilationUnits.add(unit);
					}
				}
			}
		}
		// Gives an empty list when the project has no source roots or no packages.
		return compilationUnits;
	}
}
