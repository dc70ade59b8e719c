/*
 * Shows a modal dialog in which the user picks the framework or an available layer as a
 * dependency, sets its version, and gets it back as a Dependency. open() builds the widgets
 * through createContent(), then runs its own event loop until the shell is disposed, and returns
 * the dependency field. The combo's modify listener prefills major, minor and patch from the
 * chosen entry's version through VersionParser. The confirm handler reads the same fields back
 * into a FrameworkDependency or LayerDependency, so both handlers rely on the combo entries' text
 * staying in step with the checks on it.
 */
package dravedor.gdt.depend;

import static dravedor.gdt.util.SWTUtils.zoom;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.gdt.actions.JDTPluginInfo;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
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

public class AddPedestalDialog {
	private Shell shell;
	private Shell parentShell;
	/**
	 * Result handed back by open(); it stays null unless the confirm handler builds a dependency
	 * without throwing.
	 */
	private Dependency dependency;
	
	public AddPedestalDialog(Shell parentShell) {
		this.parentShell = parentShell;
	}

	/**
	 * Must run before the shell is shown, as open() does; each call makes a new application-modal
	 * Shell owned by parentShell.
	 */
	private void createContent() {
		shell = new Shell(parentShell, SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		shell.setText("添加依赖");
		shell.setLayout(new FormLayout());
		
		// center the dialog on the primary monitor
		shell.setSize(zoom(300), zoom(220));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centring arithmetic: on a monitor at x 0 and 1920 wide, a shell 300 wide lands at x
		// (1920 - 300) / 2 = 810; the primary monitor is used even if the parent sits on another
		// one.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		// Entries are matched later by exact text for the framework entry and by prefix for the
		// layer entries, because the layer entries carry their namespace in parentheses.
		List<String> items = new ArrayList<String>();
		items.add("框架版本");
		
		// The object-layer entry is offered only when the manager returns a layer, which is what
		// lets the listeners below dereference objLayer without a null check.
		LayerDefination objLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("obj");
		if(objLayer != null) {
			items.add(String.format("对象层（%s）", objLayer.getLayerNamespace()));
		}
		
		final LayerDefination finalInyLayer;
		LayerDefination inyLayer = null;
		// The "iny" layer is checked with layerExists before getLayer, and its entry is added only
		// when a layer actually comes back.
		if(ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("iny")) {
			inyLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("iny");
			if(inyLayer != null) {
				items.add(String.format("行业层（%s）", inyLayer.getLayerNamespace()));
			}
		}
		// inyLayer is assigned twice, so it is not effectively final and the lambdas cannot
		// capture it; they use this copy instead.
		finalInyLayer = inyLayer;
		ComboEditor dependType = new ComboEditor(shell, "依赖名称");
		dependType.setItems(items.toArray(new String[] {}));
		dependType.setLabelRatio(25);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, zoom(5));
		formData.left = new FormAttachment(0, zoom(5));
		formData.right = new FormAttachment(100, zoom(-15));
		dependType.setLayoutData(formData);
		
		StringEditor majorVersion = new StringEditor(shell, "主版本");
		majorVersion.setLabelRatio(25);
		majorVersion.belowLayoutData(dependType, 12, true);
		
		StringEditor minorVersion = new StringEditor(shell, "次版本");
		minorVersion.setLabelRatio(25);
		minorVersion.belowLayoutData(majorVersion, 12, true);
		minorVersion.setRequired(false);
		
		StringEditor patchVersion = new StringEditor(shell,"修订版本");
		patchVersion.setLabelRatio(25);
		patchVersion.belowLayoutData(minorVersion, 12, true);
		patchVersion.setRequired(false);
		
		// Picking an entry prefills major, minor and patch from that entry's version string: the
		// server version from JDTPluginInfo for the framework, or the layer's own version; the
		// user may still edit the fields afterwards.
		dependType.addModifyListener(e ->{
			String type = dependType.getValue();
			if(type.equals("框架版本")) {
				String serverVersion = JDTPluginInfo.getServerVersion();
				VersionParser versionParser = new VersionParser(serverVersion);
				majorVersion.setValue(versionParser.getMajor());
				minorVersion.setValue(versionParser.getMinor());
				patchVersion.setValue(versionParser.getPatch());
				
			}
			else if(type.startsWith("对象层")) {
				String layerVersion = objLayer.getLayerVersion();
				
				VersionParser versionParser = new VersionParser(layerVersion);
				majorVersion.setValue(versionParser.getMajor());
				minorVersion.setValue(versionParser.getMinor());
				patchVersion.setValue(versionParser.getPatch());
			}
			else if(type.startsWith("行业层")) {
				String layerVersion = finalInyLayer.getLayerVersion();
				
				VersionParser versionParser = new VersionParser(layerVersion);
				majorVersion.setValue(versionParser.getMajor());
				minorVersion.setValue(versionParser.getMinor());
				patchVersion.setValue(versionParser.getPatch());
			}
		});
		
		// version fields accept digits only
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// The cast assumes this listener is only attached to Text widgets, which is what
				// the version editors deliver here.
				Text text = (Text)e.getSource();
				// Rebuilds the text as it would read after the edit: "12" with "a" typed at 2
				// gives "12a", which fails the pattern and is refused, while a deletion has e.text
				// "" and gives "1", which passes.
				String newText = text.getText().substring(0, e.start) + e.text + text.getText().substring(e.end);
				// An empty result matches \d*, so a field can be cleared entirely.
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
		button_Confirm.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Any exception while building the dependency, including one from the Dependency
				// constructors, is shown in an error box and the dialog stays open for correction.
				try {
					String type = dependType.getValue();
					if(type.equals("框架版本")) {
						dependency = new FrameworkDependency(
								majorVersion.getValue(), minorVersion.getValue(), patchVersion.getValue());
					}
					else if(type.startsWith("对象层")) {
						dependency = new LayerDependency("obj",
								objLayer.getLayerNamespace(), majorVersion.getValue(), minorVersion.getValue(), patchVersion.getValue());
					}
					else if(type.startsWith("行业层")) {
						dependency = new LayerDependency("iny",
								finalInyLayer.getLayerNamespace(), majorVersion.getValue(), minorVersion.getValue(), patchVersion.getValue());
					}
					else {
						// No recognised entry is selected, so nothing is stored and the dialog
						// stays open.
						return;
					}
				}catch(Exception ex) {
					MessageDialog.openError(shell, "提示", ex.getMessage());
					return;
				}
				
				// Closing disposes the shell, which ends the loop in open() and makes it return
				// the stored dependency.
				shell.close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
		});
		
		Button buttonCancel = new Button(shell,SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(zoom(70), zoom(28));
		formData.left = new FormAttachment(55);
		// Cancel is aligned to the bottom edge of confirm; confirm ends at 45% and cancel starts
		// at 55% of the width, leaving a centred gap.
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
		});
	}
	
	/**
	 * Blocks the caller by dispatching events, sleeping when idle, until the shell is disposed by
	 * confirm, cancel or the close box; it returns null if no dependency was built.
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
