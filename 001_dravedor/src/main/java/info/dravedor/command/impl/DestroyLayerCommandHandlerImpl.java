/*
 * Handles DestroyLayer by undoing what CreateLayer sets up. It removes the layer's "layer_" user
 * library if one exists. It then drops the matching container entry from the layer project's raw
 * classpath. Classpath read or write failures are only logged, and the command still returns true.
 */
package info.dravedor.command.impl;

import dravedor.gdt.util.JavaElementHelp;

import info.dravedor.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.UserLibrary;
import org.eclipse.jdt.internal.core.UserLibraryManager;

public class DestroyLayerCommandHandlerImpl extends AbstractCommandHandler {

	@Override
	public boolean handleInternal(Command command) throws Exception {
		aggregateLayers();

		updateUserLibrary(command.getLayerName());
		return true;
	}

	private void updateUserLibrary(String layerName) {
		String containerName = new StringBuilder("layer_").append(layerName).toString();
		UserLibraryManager userLibraryManager = JavaModelManager.getUserLibraryManager();
		UserLibrary userLibrary = userLibraryManager.getUserLibrary(containerName);
		if (userLibrary != null) {
			userLibraryManager.removeUserLibrary(containerName);
		}
		// 移除库引用
		JavaProject layerProject = JavaElementHelp.getLayerProject();
		try {
			IClasspathEntry[] rawClasspath = layerProject.getRawClasspath();
			// Only the first matching container entry is removed; the loop breaks right after
			// writing.
			for (int i = 0; i < rawClasspath.length; i++) {
				if (rawClasspath[i].getEntryKind() == IClasspathEntry.CPE_CONTAINER) {

					if (rawClasspath[i].getPath().toString().equals(new StringBuilder("org.eclipse.jdt.USER_LIBRARY/").append(containerName).toString())) {
						// Copies every entry except index i, keeping order; entries [A, L, B] with
						// L at i=1 become [A, B].
						List<IClasspathEntry> newClasspathEntry = new ArrayList<IClasspathEntry>();
						for (int j = 0; j < rawClasspath.length; j++) {
							if (j != i) {
								newClasspathEntry.add(rawClasspath[j]);
							}
						}
						JavaModelManager.PerProjectInfo perProjectInfo = layerProject.getPerProjectInfo();
						// Saved with the project's current output location, the same way
						// CreateLayer writes it.
						perProjectInfo.writeAndCacheClasspath(layerProject, newClasspathEntry.toArray(new IClasspathEntry[newClasspathEntry.size()]), perProjectInfo.outputLocation);
						break;
					}
				}
			}
		} catch (JavaModelException e) {
			log.error(new StringBuilder("销毁层").append(layerName).append("更新用户库异常").toString(), e);
		}
	}

}
