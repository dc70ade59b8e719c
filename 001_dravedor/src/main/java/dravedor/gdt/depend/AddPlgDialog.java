/*
 * Shows a modal dialog for adding a dependency on a plugin of a packaged solution, at a chosen
 * version. open() calls createContent() and then dispatches events until the shell is disposed,
 * returning the dependency field. Choosing a solution fills the plugin combo from
 * SolutionPluginDefinitionManager, and a change of plugin prefills the three version fields
 * through VersionParser. The confirm handler reads the solution, plugin and version fields back
 * into a SolutionPluginDependency.
 */
package dravedor.gdt.depend;

import static dravedor.gdt.util.SWTUtils.zoom;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import org.apache.commons.lang3.StringUtils;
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

public class AddPlgDialog {
	private Shell shell;
	private Shell parentShell;
	/**
	 * Null until the confirm handler succeeds; open() returns it once the shell is disposed.
	 */
	private Dependency dependency;
	
	public AddPlgDialog(Shell parentShell) {
		this.parentShell = parentShell;
	}

	/**
	 * Builds a fresh shell on each call and wires every listener; open() must call it before
	 * showing the shell.
	 */
	private void createContent() {
		shell = new Shell(parentShell, SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		shell.setText("添加依赖");
		shell.setLayout(new FormLayout());
		
		// center the dialog on the primary monitor
		shell.setSize(zoom(300), zoom(250));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the 300 by 250 shell on the primary monitor: x = bounds.x + (bounds.width -
		// rect.width) / 2, and likewise for y.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		// Both combos start empty; the solution list is filled below, and the plugin list only
		// after a solution is selected.
		ComboEditor solutionIdEditor = new ComboEditor(shell, "应用编号", false, new String[] {});
		solutionIdEditor.setLabelRatio(25);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, zoom(5));
		formData.left = new FormAttachment(0, zoom(5));
		formData.right = new FormAttachment(100, zoom(-15));
		solutionIdEditor.setLayoutData(formData);
		
		ComboEditor pluginEditor = new ComboEditor(shell, "插件编号", false,new String[] {});
		pluginEditor.setRequired(true);
		pluginEditor.setLabelRatio(25);
		pluginEditor.belowLayoutData(solutionIdEditor, 12, true);
		
		// only packaged solutions can be depended on
		String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()
				.stream().filter(i -> i.getDeploymentMode() == SolutionDeploymentMode.Package).map(i -> i.getSolutionName()).toArray(i -> new String[i]);
		if(binarySolutions != null && binarySolutions.length > 0) {
			solutionIdEditor.setItems(binarySolutions);
		}
		// Reacts to selection: a blank solution clears both the plugin items and the value;
		// otherwise the plugin items are replaced only when the solution has plugins, and the
		// value is cleared when it has none.
		solutionIdEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e ->{
			String solutionName = solutionIdEditor.getValue();
			if(StringUtils.isBlank(solutionName)) {
				pluginEditor.setItems();
				pluginEditor.setValue("");
			}
			else {
				String[] plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName)
						.stream().map(i ->  i.getName()).toArray(i -> new String[i]);
				
				if(plugins == null || plugins.length == 0) {
					pluginEditor.setValue("");
				}
				else {
					pluginEditor.setItems(plugins);
				}
			}
		}));
		
		StringEditor majorVersion = new StringEditor(shell, "主版本");
		majorVersion.setLabelRatio(25);
		majorVersion.belowLayoutData(pluginEditor, 12, true);
		
		StringEditor minorVersion = new StringEditor(shell, "次版本");
		minorVersion.setLabelRatio(25);
		minorVersion.belowLayoutData(majorVersion, 12, true);
		minorVersion.setRequired(false);
		
		StringEditor patchVersion = new StringEditor(shell,"修订版本");
		patchVersion.setLabelRatio(25);
		patchVersion.belowLayoutData(minorVersion, 12, true);
		patchVersion.setRequired(false);
		
		// The version prefill looks the plugin up by name alone; a name the manager does not know,
		// such as an empty one, returns early and leaves the version fields as they were.
		pluginEditor.addModifyListener(e -> {
			String pluginId = pluginEditor.getValue();
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginId);
			if(solutionPlugin == null) {
				return;
			}
			
			VersionParser versionParser = new VersionParser(solutionPlugin.getVersion());
			majorVersion.setValue(versionParser.getMajor());
			minorVersion.setValue(versionParser.getMinor());
			patchVersion.setValue(versionParser.getPatch());
		});
		
		// version fields accept digits only
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				Text text = (Text)e.getSource();
				// The text as it would read after the edit must match \d*, so typing "." after "3"
				// is refused while deleting all text is allowed.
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
		// The solution and plugin values are passed as they stand; any exception from
		// SolutionPluginDependency is shown and keeps the dialog open, otherwise the shell closes
		// and open() returns.
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			try {
				String solutionId = solutionIdEditor.getValue();
				String pluginId = pluginEditor.getValue();
				dependency = new SolutionPluginDependency(solutionId, pluginId,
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
		// Cancel closes without touching dependency, so open() returns whatever the field holds,
		// null if confirm never succeeded.
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
	}
	
	/**
	 * Blocks the caller by reading and dispatching events, sleeping when idle, until the shell is
	 * disposed by confirm, cancel or the close box.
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
