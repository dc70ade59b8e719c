/*
 * Registers up to three project folders under the Dravedor directory as workspace projects, then
 * has the project manager set up source folders and the user library. Each folder that exists is
 * passed to importProject. That method skips names already in the workspace, writes a minimal
 * .project file when none exists, and creates and opens the project at that external location.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.JavaElementHelp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportProject implements IWorkbenchWindowActionDelegate {

	private static Logger log = Logger.getLogger(ImportProject.class);

	public ImportProject() {
	}

	@Override
	public void run(IAction action) {
		// All paths are relative to the Project folder inside the directory given by the
		// environment, e.g. Project/Server/LayerProject.
		File projectDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class)
				.getDravedorDir(), "Project");
		File projectPath = new File(projectDir, "Client");
		// A missing folder is skipped silently and the other folders are still tried.
		if (projectPath.exists()) {
			importProject(projectPath, "Client");
		}
		projectPath = new File(projectDir, "Server/DravedorERP");
		if (projectPath.exists()) {
			importProject(projectPath, "DravedorERP");
		}
		projectPath = new File(projectDir, "Server/LayerProject");
		if (projectPath.exists()) {
			importProject(projectPath, "LayerProject");
		}
		// Configuration runs after all three attempts, even when no folder was imported.
		ObjectContainer.getInstance(IDEProjectManager.class).configureSourceDir();
		ObjectContainer.getInstance(IDEProjectManager.class).configureUserLibrary();
		// The success notice appears in every case; a failed import has already shown its own
		// error dialog.
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "提示", "导入成功");
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * @param projectPath
	 * @param projectName
	 */
	private void importProject(File projectPath, String projectName) {
		try {
			// An existing project with this name is left untouched, so running the action again
			// does not fail on create.
			if (JavaElementHelp.existProject(projectName)) {
				return;
			}
			if (!projectPath.exists())
				projectPath.mkdirs();
			File projectDescription = new File(projectPath, ".project");
			// An existing .project file is kept; the generated one only names the project and has
			// empty comment, projects, buildSpec and natures elements.
			if (!projectDescription.exists()) {
				Document document = DocumentHelper.createDocument();
				Element projectDescriptionElement = document.addElement("projectDescription");
				projectDescriptionElement.addElement("name").setText(projectName);
				projectDescriptionElement.addElement("comment");
				projectDescriptionElement.addElement("projects");
				projectDescriptionElement.addElement("buildSpec"); 
				projectDescriptionElement.addElement("natures");
				FileUtils.write(projectDescription, document.asXML(), "UTF-8");
			}
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject(projectName);
			IProjectDescription description = workspace.newProjectDescription(projectName);
			// The location points at the folder outside the workspace, so the files stay where
			// they are.
			description.setLocation(Path.fromOSString(projectPath.getAbsolutePath()));
			project.create(description, null);
			// Opening with background refresh returns without waiting for the folder contents to
			// be scanned.
			project.open(IProject.BACKGROUND_REFRESH, null);
		} catch (Exception e) {
			// Errors are caught per project, so one failure does not stop the remaining imports.
			log.error("导入失败:" + projectPath.getAbsolutePath(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "错误提示", "导入失败：" + projectPath.getName());
		}
	}

}
