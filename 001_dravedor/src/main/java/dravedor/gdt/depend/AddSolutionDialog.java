/*
 * Shows a modal dialog for adding a dependency on a solution at a chosen version, and returns it
 * as a SolutionDependency. open() builds the widgets with createContent() and dispatches events
 * until the shell is disposed, then returns the dependency field. The solution combo lists every
 * solution the SolutionDefinitionManager returns. Changing the selection prefills major, minor and
 * patch from that solution's version through VersionParser, and the confirm handler reads those
 * fields back.
 */
package dravedor.gdt.depend;

import static dravedor.gdt.util.SWTUtils.zoom;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddSolutionDialog {
	private Shell shell;
	private Shell parentShell;
	/**
	 * Shared between the confirm handler and open(); it stays null unless confirm succeeds.
	 */
	private Dependency dependency;
	
	public AddSolutionDialog(Shell parentShell) {
		this.parentShell = parentShell;
	}

	/**
	 * Must run before the shell opens; a new Shell is built on each call.
	 */
	private void createContent() {
		shell = new Shell(parentShell, SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		shell.setText("添加依赖");
		shell.setLayout(new FormLayout());
		
		// center the dialog on the primary monitor
		shell.setSize(zoom(300), zoom(220));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres on the primary monitor: a monitor 1920 wide and a shell 300 wide give x = 810.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		List<String> items = new ArrayList<String>();
		
		// All solutions are listed, whatever their deployment mode, in the order the manager
		// returns them.
		List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
		for(SolutionDefinition solution : solutions) {
			items.add(solution.getSolutionName());
		}
		
		ComboEditor solutionIdEditor = new ComboEditor(shell, "应用编号", false, new String[] {});
		solutionIdEditor.setItems(items.toArray(new String[] {}));
		solutionIdEditor.setLabelRatio(25);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, zoom(5));
		formData.left = new FormAttachment(0, zoom(5));
		formData.right = new FormAttachment(100, zoom(-15));
		solutionIdEditor.setLayoutData(formData);
		
		
		StringEditor majorVersion = new StringEditor(shell, "主版本");
		majorVersion.setLabelRatio(25);
		majorVersion.belowLayoutData(solutionIdEditor, 12, true);
		
		StringEditor minorVersion = new StringEditor(shell, "次版本");
		minorVersion.setLabelRatio(25);
		minorVersion.belowLayoutData(majorVersion, 12, true);
		minorVersion.setRequired(false);
		
		StringEditor patchVersion = new StringEditor(shell,"修订版本");
		patchVersion.setLabelRatio(25);
		patchVersion.belowLayoutData(minorVersion, 12, true);
		patchVersion.setRequired(false);
		
		// Runs on each modification of the combo value; a name for which the manager returns no
		// definition returns early and leaves the version fields untouched.
		solutionIdEditor.addModifyListener(e -> {
			String solutionId = solutionIdEditor.getValue();
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionId);
			if(solutionDefinition == null) {
				return;
			}
			
			VersionParser versionParser = new VersionParser(solutionDefinition.getSolutionVersion());
			majorVersion.setValue(versionParser.getMajor());
			minorVersion.setValue(versionParser.getMinor());
			patchVersion.setValue(versionParser.getPatch());
		});
		
		// version fields accept digits only
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Text text = (Text)e.getSource();
				// Checks the text the edit would produce: inserting "x" into "10" gives "10x",
				// which is refused, while digits and deletions pass, and an empty field is
				// allowed.
				String newText = text.getText().substring(0, e.start) + e.text + text.getText().substring(e.end);
				if(!newText.matches("^\\d*$")) {
					e.doit = false;
				}
			}
		};
		majorVersion.addVerifyListener(verifyListener);
		minorVersion.addVerifyListener(verifyListener);
		patchVersion.addVerifyListener(verifyListener);
		
		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		
		formData = new FormData(zoom(70), zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, zoom(-10));
		button_Confirm.setLayoutData(formData);
		// Any exception while building the SolutionDependency is reported and keeps the dialog
		// open for correction; on success the shell closes, ending the loop in open().
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			try {
				String solutionId = solutionIdEditor.getValue();
				dependency = new SolutionDependency(solutionId, 
						majorVersion.getValue(), minorVersion.getValue(), patchVersion.getValue());
				
			}catch(Exception ex) {
				MessageDialog.openError(shell, "提示", ex.getMessage());
				return;
			}
			
			shell.close();
		}));
		
		Button buttonCancel = new Button(shell,SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(zoom(70), zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
	}
	
	/**
	 * Blocks the caller until the shell is disposed by confirm, cancel or the close box, and
	 * returns null if confirm never succeeded.
	 */
	public Dependency open() {
		this.createContent();
		shell.open();
		Display display = shell.getDisplay();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return dependency;
	}
}
