/*
 * Shows an error window for a failed Ant build, built from an AntBuildFailException. open() builds
 * the widgets through createContent and then runs its own event loop, so it returns only once the
 * window is disposed. The window starts short, with an error icon, a one-line summary picked from
 * the exception's flags and two buttons. The detail button toggles a hidden text area holding the
 * exception message and resizes the window height to match.
 */
package dravedor.gdt.ant.ui;

import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AntBuildResultDialog {
	private Shell parentShell;
	private Shell shell;
	private AntBuildFailException buildFailure;
	
	public AntBuildResultDialog(Shell parentShell, AntBuildFailException buildFailure){
		this.buildFailure = buildFailure;
		this.parentShell = parentShell;
	}
	
	public void open() {
		// createContent must run first because it assigns the shell field used by the rest of this
		// method.
		createContent();
		shell.open();
		Display display = shell.getDisplay();
		// Blocks the caller, dispatching events until the shell is disposed by the confirm button
		// or the window's close control.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
	
	protected void createContent() {
		// Each call makes a new child shell of parentShell and overwrites the shell field, so it
		// is meant to run once per dialog.
		shell = new Shell(parentShell, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		shell.setText("打包错误");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(130));

		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		// Bounds are read after setSize, so the centring uses the starting size.
		Rectangle rect = shell.getBounds();
		// Centres on the primary monitor, not the parent: a monitor at x=0 that is 1920 wide and a
		// 480-wide shell give x = (1920 - 480) / 2 = 720; y is found the same way.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		Label imageLabel = new Label(shell, SWT.NONE);
		Image image = Display.getCurrent().getSystemImage(SWT.ICON_ERROR);
		image.setBackground(imageLabel.getBackground());
		imageLabel.setImage(image);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		imageLabel.setLayoutData(formData);

		Label label = new Label(shell, SWT.CENTER);
		// The reference-error flag is checked before the compile-error flag, so the reference
		// message wins when both are set; with neither set the unknown-error message is used.
		if(this.buildFailure.isRef_Error()){
			label.setText(String.format("编译%s时出现异常: 存在错误的引用", this.buildFailure.getLayerInfo()));
		}else if(this.buildFailure.isCompile_Error()){
			label.setText(String.format("编译%s时出现异常: 存在编译报错", this.buildFailure.getLayerInfo()));
		}else{
			label.setText(String.format("编译%s时出现异常: 存在未知错误", this.buildFailure.getLayerInfo()));
		}
		formData = new FormData();
		formData.left = new FormAttachment(imageLabel, SWTUtils.zoom(10), SWT.RIGHT);
		formData.top = new FormAttachment(0, SWTUtils.zoom(26));
		label.setLayoutData(formData);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, true));
		formData = new FormData();
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.top = new FormAttachment(label, SWTUtils.zoom(10), SWT.BOTTOM);
		buttonComposite.setLayoutData(formData);

		final Button confirm = new Button(buttonComposite, SWT.PUSH);
		confirm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		confirm.setText(" 确认 ");

		final Button detail = new Button(buttonComposite, SWT.PUSH);
		detail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detail.setText(" 详情>> ");

		// The detail area is attached below the buttons and to the shell's edges from the start,
		// but stays hidden until the detail button shows it.
		final Text multiLineText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		formData = new FormData();
		formData.top = new FormAttachment(buttonComposite, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		multiLineText.setLayoutData(formData);
		multiLineText.setVisible(false);
		multiLineText.setText(buildFailure.getMessage());

		confirm.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		detail.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Hiding restores the starting height of zoom(130) and showing raises it to
				// zoom(400) to make room for the text; the current width is kept either way.
				if (multiLineText.isVisible()) {
					multiLineText.setVisible(false);
					detail.setText("详情>>");
					shell.setSize(shell.getBounds().width, SWTUtils.zoom(130));
				} else {
					multiLineText.setVisible(true);
					detail.setText("<<隐藏");
					shell.setSize(shell.getBounds().width, SWTUtils.zoom(400));
				}
			}
		});
	}
}
