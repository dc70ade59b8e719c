/*
 * Stand-in for Subclipse's org.tigris.subversion.subclipse.ui.operations.CleanupOperation (the Subclipse SVN team
 * provider for Eclipse), which no package registry serves. Only what SVNClient uses: the constructor and run(),
 * which cleans up (SVN "cleanup": finishes interrupted operations and releases locks) the working copy of each
 * resource with SVNKit.
 */
package org.tigris.subversion.subclipse.ui.operations;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IWorkbenchPart;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class CleanupOperation {

	private final IResource[] resources;

	public CleanupOperation(IWorkbenchPart part, IResource[] resources) {
		this.resources = resources;
	}

	/**
	 * Cleans up the working copy of each resource that is under SVN; the others are left alone.
	 */
	public void run() throws InvocationTargetException {
		SVNClientManager clientManager = SVNClientManager.newInstance();
		try {
			for (IResource resource : resources) {
				if (resource == null || resource.getLocation() == null) {
					continue;
				}
				File path = resource.getLocation().toFile();
				if (SVNWCUtil.isVersionedDirectory(path)) {
					clientManager.getWCClient().doCleanup(path);
				}
			}
		} catch (SVNException e) {
			throw new InvocationTargetException(e);
		} finally {
			clientManager.dispose();
		}
	}
}
