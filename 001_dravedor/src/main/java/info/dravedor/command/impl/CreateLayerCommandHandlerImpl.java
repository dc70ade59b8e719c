/*
 * Handles CreateLayer by recreating an empty user library named "layer_" plus the layer name. It
 * then ensures the layer project's raw classpath holds a container entry for that library. Any
 * existing library of that name is removed first, so each create leaves it with no entries. The
 * classpath is written through JDT internal classes.
 */
package info.dravedor.command.impl;

import dravedor.gdt.util.JavaElementHelp;

import info.dravedor.command.Command;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.UserLibrary;
import org.eclipse.jdt.internal.core.UserLibraryManager;

public class CreateLayerCommandHandlerImpl extends AbstractCommandHandler {
	@Override
	protected boolean handleInternal(Command command) throws Exception {
		aggregateLayers();
		updateUserLibrary(command.getLayerName());
		return true;
	}

	private void updateUserLibrary(String layerName) {
		log.debug(new StringBuilder("update layer UserLibrary:").append(layerName).toString());
		// For layer "sales" the container is "layer_sales" and the classpath path
		// "org.eclipse.jdt.USER_LIBRARY/layer_sales".
		String containerName = new StringBuilder("layer_").append(layerName).toString();
		UserLibraryManager userLibraryManager = JavaModelManager.getUserLibraryManager();
		UserLibrary userLibrary = userLibraryManager.getUserLibrary(containerName);
		if (userLibrary != null) {
			userLibraryManager.removeUserLibrary(containerName);
		}
		// Zero entries; the false argument marks it as not a system library.
		userLibraryManager.setUserLibrary(containerName, new IClasspathEntry[0], false);
		// 添加库引用
		JavaProject layerProject = JavaElementHelp.getLayerProject();
		try {
			boolean findLibrary = false;
			IClasspathEntry[] rawClasspath = layerProject.getRawClasspath();

			/**
			 * 遍历rawClasspath如果包含有containerName则不执行后续操作
			 */
			for (IClasspathEntry libraryEntry : rawClasspath) {
				if (libraryEntry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
					if (libraryEntry.getPath().toString().equals(new StringBuilder("org.eclipse.jdt.USER_LIBRARY/").append(containerName).toString())) {
						findLibrary = true;
						break;
					}
				}
			}
			/**
			 * 没发现UserLibrary,添加之
			 */
			if (!findLibrary) {
				// One slot longer; existing entries keep their order and the new container entry
				// goes last.
				IClasspathEntry[] rawClasspath2 = new IClasspathEntry[rawClasspath.length + 1];
				System.arraycopy(rawClasspath, 0, rawClasspath2, 0, rawClasspath.length);
				rawClasspath2[rawClasspath.length] = JavaCore.newContainerEntry(Path.fromOSString(new StringBuilder("org.eclipse.jdt.USER_LIBRARY/").append(containerName).toString()));
				JavaModelManager.PerProjectInfo perProjectInfo = layerProject.getPerProjectInfo();
				// Saves and caches the new classpath, keeping the project's current output
				// location.
				perProjectInfo.writeAndCacheClasspath(layerProject, rawClasspath2, perProjectInfo.outputLocation);
			}
		} catch (JavaModelException e) {
			// A classpath read or write failure is only logged; handleInternal still returns true.
			log.error(new StringBuilder("创建层").append(layerName).append("更新用户库异常").toString(), e);
		}
	}
}
