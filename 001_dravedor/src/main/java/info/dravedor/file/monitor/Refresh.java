/*
 * Workbench action that refreshes the whole workspace project named TestProject through
 * OperateImpl.refresh and shows the outcome in an information dialog. init stores the window whose
 * shell owns the dialog, so it has to run before run.
 */
package info.dravedor.file.monitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class Refresh implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	
    public void run(IAction action) {
    	System.out.println("执行刷新操作");
    	// TYPE_PROJECT refreshes the project itself, so the null resource path is never read.
    	String result = OperateImpl.refresh(Operate.TYPE_PROJECT, null, "TestProject");
    	// An empty result means success; any other result names the kind of resource that was
    	// missing and picks the matching message.
    	if("".equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新成功");    		
    	}else if(Operate.TYPE_FILE.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，文件不存在");    		
    	}else if(Operate.TYPE_FOLDER.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，文件夹不存在");    		
    	}else if(Operate.TYPE_FOLDER_FILE.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，文件夹里不存在刷新的文件");    		
    	}else if(Operate.TYPE_PACKAGE.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，包不存在");    		
    	}else if(Operate.TYPE_PACKAGE_FILE.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，包里不存在刷新的文件");    		
    	}else if(Operate.TYPE_PROJECT.equals(result)){
    		MessageDialog.openInformation(window.getShell(), "提示",
    		"刷新失败，项目不存在");    		
    	}
    	
    }
    /**
     * The only state is the window reference, so selection changes and dispose need no handling.
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }


    @Override
    public void dispose() {
    }

    @Override
    public void init(IWorkbenchWindow window) {
    	this.window=window;
    }
}
