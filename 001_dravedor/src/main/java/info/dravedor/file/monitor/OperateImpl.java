/*
 * Static workspace helpers built on Eclipse JDT and the IDE. They open a Java element at a caret
 * position, refresh a resource and report which kind was missing, and open a workspace file or a
 * file-system file in an editor. The two project-based openers do their editor work through
 * Display.syncExec, so callers may be on any thread, while openFile(String) calls the workbench
 * directly. Failures become RuntimeException, except that refresh turns a missing resource into a
 * return value.
 */
package info.dravedor.file.monitor;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Extends Operate only to share its type constants.
 */
public class OperateImpl extends Operate {


	/**
	 * 私有的构造函数，使该类不能被实例化
	 */
    private OperateImpl(){    
    }

    /**
     * 打开文件
     * @param projectname 文件所在的项目
     * @param filepath 文件路径（例：com.gdt.a.User.java）
     * @param number 光标所在位置(0表示文件尾部)
     */
    public static void openJFile(String projectname,String filepath,final int number){
    	try{
    		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

    		IJavaModel jModel = JavaCore.create(root);
    		IJavaProject jProject = jModel.getJavaProject(projectname);
    		// Both checks run before findElement, so the caller gets a message that names the
    		// project.
    		if (!jProject.exists()){
    			throw new RuntimeException(projectname+ "项目不存在");
    		}
    		if (!jProject.isOpen()){
    			throw new RuntimeException(projectname+ "项目没有打开");
    		}    		
    		final IJavaElement jElement = jProject.findElement(new Path(filepath));
    		Display.getDefault().syncExec(new Runnable() {  
			      public void run() {  
			    		try {
			    			IEditorPart  jEditorPart = JavaUI.openInEditor(jElement);
							ITextEditor editor = (ITextEditor)jEditorPart;
							// Zero means the end: with a 120-character document the caret goes to
							// offset 119. Any other value is used as an offset from the start,
							// with no check against the document length.
							if (number == 0) {
								IDocumentProvider provider = editor
										.getDocumentProvider();
								IDocument document = provider
										.getDocument(editor.getEditorInput());
								editor
										.selectAndReveal(
												document.getLength() - 1, 0);
							} else {
								editor.selectAndReveal(number, 0);
							}
						} catch (PartInitException e) {
							throw new RuntimeException(e);
						} catch (JavaModelException e) {
							throw new RuntimeException(e);
						}
			      }
    		});  
    	}catch (Exception e) {
    		throw new RuntimeException(e);
		}
		
    }	
    
	/**
	 * 刷新指定资源
	 * 
	 * @param refreshType
	 *            指定刷新类型（“file”表示文件）
	 * @param resourcePath
	 *            指定资源路径
	 * @param projectName
	 *            资源所在项目
	 * @return 成功时为空字符串，否则为不存在的资源类型
	 */
	 public static String refresh(String refreshType, String resourcePath,
			String projectName) {
		// Only CoreException is caught here, so a RuntimeException raised during the refresh
		// passes through unchanged.
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject project = root.getProject(projectName);
			// Unlike OperateFile.refresh, resourcePath is used as given, relative to the project
			// with no src prefix, and the argument order is type, path, then project.
			if (project.exists()) {
				if (Operate.TYPE_PROJECT.equals(refreshType)) {
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} else if (Operate.TYPE_PACKAGE.equals(refreshType)
						|| Operate.TYPE_FOLDER.equals(refreshType)) {
					IFolder floder = project.getFolder(resourcePath);
					if (floder.exists()) {
						floder.refreshLocal(IResource.DEPTH_INFINITE, null);
					} else {
						// Example: TYPE_FOLDER with a missing folder returns "floder", which
						// Refresh turns into its folder-not-found message.
						if (Operate.TYPE_PACKAGE.equals(refreshType)) {
							return Operate.TYPE_PACKAGE;
						} else {
							return Operate.TYPE_FOLDER;
						}
					}
				} else if (Operate.TYPE_PACKAGE_FILE.equals(refreshType)
						|| Operate.TYPE_FOLDER_FILE.equals(refreshType)
						|| Operate.TYPE_FILE.equals(refreshType)) {
					IFile file = project.getFile(resourcePath);

					if (file.exists()) {
						file.refreshLocal(IResource.DEPTH_INFINITE, null);
					} else {
						if (Operate.TYPE_PACKAGE_FILE.equals(refreshType)) {
							return Operate.TYPE_PACKAGE_FILE;
						} else if (Operate.TYPE_FOLDER_FILE
								.equals(refreshType)) {
							return Operate.TYPE_FOLDER_FILE;
						} else {
							return Operate.TYPE_FILE;
						}
					}
				}
			} else {
				// A missing project returns TYPE_PROJECT before any resource is looked up.
				return Operate.TYPE_PROJECT;
			}
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
		// Reached on success, and also when refreshType matches none of the known types, so an
		// unknown type reads as success.
		return "";
	}	
    	
	/**
	 * 在编辑器中打开指定项目下的文件
	 * @param projectname 项目名称
	 * @param filepath 文件路径
	 */
	public static void openFile(final String projectname,String filepath){
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			final IProject project = root.getProject(projectname);
			// Making the handle first is harmless, because getFile only builds a handle and does
			// not need the file to exist.
			final IFile file = project.getFile(filepath);
			if (!project.exists()){
				throw new RuntimeException(projectname+ "项目不存在");
			}
			if (!project.isOpen()){
				throw new RuntimeException(projectname+ "项目没有打开");
			}
			if (!file.exists()){
				throw new RuntimeException(filepath+ "文件不存在");
			}
			
			Display.getDefault().syncExec(new Runnable() {  
			      public void run() {  
			  		// Runs on the UI thread, where the active window and its page are available.
			  		IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					try {
						IDE.openEditor(page, file);
					} catch (PartInitException e) {
						throw new RuntimeException(e);
					}
			      } 
			});  
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
		

	}
	
	public static void openFile(String filePath){
		// A null path throws with "null" in the message. A directory, or a path that does not
		// exist, returns quietly without opening anything.
		if( filePath == null){
		  throw new RuntimeException(filePath+ "不是一个文件");
		}
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(filePath));
		if(fileStore.fetchInfo().isDirectory()||!fileStore.fetchInfo().exists()){
			return;
		}
		// Runs on the calling thread with no syncExec, so the caller must already be on the UI
		// thread; off that thread getActiveWorkbenchWindow returns null.
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		try {
			// Opening through a file-system store works for files outside the workspace as well.
			IDE.openEditorOnFileStore(page, fileStore);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}	
		 
		
	}	    
}
