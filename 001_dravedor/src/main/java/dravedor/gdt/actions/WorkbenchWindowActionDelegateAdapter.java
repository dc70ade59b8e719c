/*
 * Base class for workbench menu actions that also acts as an SWT selection listener. Every
 * callback is an empty default. Subclasses get a log4j logger named after their own class, and a
 * helper that opens a shell centred on its screen.
 */
package dravedor.gdt.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 菜单动作的基类：默认空实现，子类只写 run 及所需的事件
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	protected Logger log = Logger.getLogger(getClass());

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * 窗口在其所在屏幕居中并打开
	 */
	protected void showInScreenCenter(Shell shell) {
		// A child shell is centred on its parent's monitor, and a top-level shell uses the
		// display's primary monitor.
		Monitor monitor = shell.getParent() != null ? shell.getParent().getMonitor() : shell.getDisplay().getPrimaryMonitor();
		Rectangle screen = monitor.getClientArea();
		Rectangle bounds = shell.getBounds();
		// For example, a 1920x1040 client area at 0,0 with a 600x400 shell gives location 660,320.
		// The shell's size must be set before this call.
		shell.setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
		shell.open();
	}
}
