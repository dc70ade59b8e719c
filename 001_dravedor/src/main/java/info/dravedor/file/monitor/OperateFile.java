/*
 * Opens and refreshes resources in the Eclipse workspace. open finds a Java element through the
 * JDT model of the named project, then, on the SWT UI thread, opens it in an editor and places the
 * caret. refresh reloads a project, folder or file from disk according to a type string. Both
 * methods wrap any exception in a RuntimeException. The type constants here have the same values
 * as those in Operate, which refresh compares against.
 */
package info.dravedor.file.monitor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class OperateFile {
	/**类文件*/
	public static final String TYPE_FILE = "file";
	
	/**文件夹*/
	public static final String TYPE_FOLDER = "floder";
	
	/**包*/
	public static final String TYPE_PACKAGE = "package";
	
	/**包文件*/
	public static final String TYPE_PACKAGE_FILE = "packagefile";
	
	/**文件夹文件*/
	public static final String TYPE_FOLDER_FILE = "floderfile";
	
	/**项目*/
	public static final String TYPE_PROJECT = "project";

	/**
	 * 打开指定文件
	 * @param projectName 项目名称
	 * @param path 路径（例：com.gdt.a.User.java）
	 * @param index 偏移位（正数表示文件顶部，负数表示距离尾部）
	 */
	public static void open(final String projectName, String path, final int index){
		try{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IJavaModel jModel = JavaCore.create(root);
			IJavaProject jProject = jModel.getJavaProject(projectName);
			// findElement resolves a path relative to the project's classpath; the element is
			// final so that the UI runnable can use it.
			final IJavaElement jElement = jProject.findElement(new Path(path));
			
			  // syncExec blocks the caller until the runnable has finished. An exception thrown
			  // inside it comes back to the caller through syncExec and is then wrapped again by
			  // the outer catch.
			  Display.getDefault().syncExec(new Runnable() {  
			      public void run() {  
			    	  try{
    	    			IEditorPart  jEditorPart = JavaUI.openInEditor(jElement);
    					ITextEditor editor = (ITextEditor)jEditorPart;
    					// A negative index counts back from the end: with a 500-character
    					// document, index -10 puts the caret at offset 490. Zero or a positive
    					// index is an offset from the start.
    					if(index <0){
    						IDocumentProvider provider = editor.getDocumentProvider();
    						IDocument document = provider.getDocument(editor
    								.getEditorInput());
    						editor.selectAndReveal(document.getLength() + index, 0);
    					}else{	
    						editor.selectAndReveal(index, 0);
    					}
			    	  }catch (Exception e) {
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
	 * @param projectName
	 *            资源所在项目
	 * @param path
	 *            指定资源路径
	 */
	public static void refresh(String refreshType, String projectName,
			String path) {
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject project = root.getProject(projectName);
			// A missing project is skipped without notice, because this method has no result
			// through which to report it.
			if (project.exists()) {
				if (Operate.TYPE_PROJECT.equals(refreshType)) {
					// DEPTH_INFINITE reloads the resource and all its descendants, and the null
					// monitor means no progress reporting.
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} else if (Operate.TYPE_PACKAGE.equals(refreshType)) {
					// Package and package-file paths are taken relative to the project's src
					// folder, so path "com/a/User.java" becomes "src/com/a/User.java". Folder and
					// folder-file paths are relative to the project root.
					IFolder floder = project.getFolder("src/" + path);
					if (floder.exists()) {
						floder.refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				} else if (Operate.TYPE_FOLDER.equals(refreshType)) {
					IFolder floder = project.getFolder(path);
					if (floder.exists()) {
						floder.refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				} else if (Operate.TYPE_PACKAGE_FILE.equals(refreshType)) {
					IFile file = project.getFile("src/" + path);
					if (file.exists()) {
						file.refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				} else if (Operate.TYPE_FOLDER_FILE.equals(refreshType)) {
					IFile file = project.getFile(path);
					if (file.exists()) {
						file.refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				} else if (Operate.TYPE_FILE.equals(refreshType)) {

				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
}
