/*
 * Shows a modal dialog that collects a base solution, a plugin space, a plugin name and a label,
 * validates them, and creates the plugin. run builds the shell and stores each editor in a field.
 * The confirm handler buttonOK reads those fields, runs verifySpace and verifyName, checks that
 * the combined name is not already taken, then creates the plugin through the plugin factory and
 * the IDE project manager and notifies JDT listeners. Each failed check shows its own message
 * dialog and stops the flow.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * Parent for every message dialog the validators open; it is assigned in run, so the verify
	 * methods only work after run has built the dialog.
	 */
	private Shell shell;
	private Button buttonConfirm;
	private ComboEditor solutionEditor;
	private StringEditor spaceEditor;
	private StringEditor nameEditor;
	private StringEditor labelEditor;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		this.shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.shell.setText("创建插件");
		this.shell.setLayout(new FormLayout());
		this.shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(220));

		// Pink marks a field whose value failed validation when focus left it; white marks a valid
		// or blank field.
		final Color pink = new Color(display, 255, 218, 185);
		final Color white = new Color(display, 255, 255, 255);
		Color blue = new Color(display, 0, 0, 255);

		// Only solutions whose deployment mode is Package are listed, matching the notice label
		// below that only binary solutions support plugins.
		String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolutions().stream()
				.filter(s -> s.getDeploymentMode() == SolutionDeploymentMode.Package)
				.map(SolutionDefinition::getSolutionName).toArray(String[]::new);

		this.solutionEditor = new ComboEditor(this.shell, "基准应用", binarySolutions);
		// Preselects the first entry; with no Package solutions the combo stays empty and buttonOK
		// rejects the blank solution name.
		if (binarySolutions.length > 0) {
			this.solutionEditor.setValue(binarySolutions[0]);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
		this.solutionEditor.setLayoutData(formData);

		this.spaceEditor = new StringEditor(this.shell, "插件空间");
		this.spaceEditor.setRequired(true);
		this.spaceEditor.setMessage("例：example.erp");
		this.spaceEditor.setToolTipText("仅支持字母和点号(a-zA-Z.)");
		this.spaceEditor.setMaxLength(20);
		this.spaceEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent paramFocusEvent) {
				// The blank check comes first so that leaving an empty field does not call
				// verifySpace and pop a dialog; a non-blank invalid value shows verifySpace's
				// dialog and turns the field pink.
				if (StringUtils.isBlank(spaceEditor.getValue()) || verifySpace()) {
					spaceEditor.setBackground(white);
				} else {
					spaceEditor.setBackground(pink);
				}
			}
			@Override
			public void focusGained(FocusEvent paramFocusEvent) { }
		});
		this.spaceEditor.belowLayoutData(this.solutionEditor, 10, true);

		this.nameEditor = new StringEditor(this.shell, "插件名称");
		this.nameEditor.setRequired(true);
		this.nameEditor.setMessage("例：invent");
		this.nameEditor.setToolTipText("仅支持字母(a-zA-Z)");
		this.nameEditor.setMaxLength(15);
		this.nameEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent paramFocusEvent) {
				if (StringUtils.isBlank(nameEditor.getValue()) || verifyName()) {
					nameEditor.setBackground(white);
				} else {
					nameEditor.setBackground(pink);
				}
			}
			@Override
			public void focusGained(FocusEvent paramFocusEvent) { }
		});
		this.nameEditor.belowLayoutData(this.spaceEditor, 10, true);

		this.labelEditor = new StringEditor(this.shell, "插件标签");
		this.labelEditor.setRequired(true);
		this.labelEditor.setMessage("例：库存管理");
		this.labelEditor.belowLayoutData(this.nameEditor, 10, true);

		Label notifyLabel = new Label(this.shell, 96);
		notifyLabel.setText("提示：只有二进制应用支持创建插件。");
		formData = new FormData();
		// Aligns the notice with the label editor's left edge and places its bottom 20 scaled
		// pixels below that editor's bottom.
		formData.left = new FormAttachment(this.labelEditor, SWTUtils.zoom(0), SWT.LEFT);
		formData.bottom = new FormAttachment(this.labelEditor, SWTUtils.zoom(20), SWT.BOTTOM);
		notifyLabel.setLayoutData(formData);
		notifyLabel.setFont(new Font(display, "楷体", 9, SWT.NORMAL));
		notifyLabel.setForeground(blue);

		this.buttonConfirm = new Button(this.shell, SWT.PUSH);
		this.buttonConfirm.setText("确定");

		// Confirm is 70 by 28 scaled pixels at 20% of the width; Cancel sits 20 pixels to its
		// right with the same bottom edge.
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(20);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		this.buttonConfirm.setLayoutData(formData);
		this.buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> buttonOK()));

		Button buttonCancel = new Button(this.shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(this.buttonConfirm, SWTUtils.zoom(20), SWT.RIGHT);
		formData.bottom = new FormAttachment(this.buttonConfirm, SWTUtils.zoom(0), SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.shell.close()));

		showInScreenCenter(this.shell);
	}

	/**
	 * Checks run in a fixed order: solution, space, name, label, then uniqueness. The verify
	 * methods show their own dialogs, so this method only returns when they fail.
	 */
	private void buttonOK() {
		String solutionName = this.solutionEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}

		String space = this.spaceEditor.getValue();
		if (!verifySpace()) {
			return;
		}

		String name = this.nameEditor.getValue();
		if (!verifyName()) {
			return;
		}

		String label = this.labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "插件标签不允许为空");
			return;
		}

		// For example, space "example.erp" and name "invent" give "example.erp.invent", the key
		// used for both the existence check and creation.
		String pluginFullName = space + "." + name;
		if (ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(pluginFullName)) {
			MessageDialog.openInformation(shell, "提示", "插件名称与现有插件名称冲突");
			return;
		}

		try {
			// The factory step runs before the IDE project step. If the second throws, the first
			// has already completed, and the catch below only logs and reports.
			ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin(solutionName, pluginFullName, label, false, false);
			ObjectContainer.getInstance(IDEProjectManager.class).createSolutionPlugin(solutionName, pluginFullName);
			MessageDialog.openInformation(shell, "提示", String.format("%s插件创建成功", pluginFullName));
			// The dialog closes before the LayerChange notification, so listeners run with the
			// dialog already gone.
			this.shell.close();
			JDTService.getInstance().notifyListeners("LayerChange");
		} catch (Throwable t) {
			log.error(String.format("创建%s.%s插件错误", space, name), t);
			MessageDialog.openError(shell, "提示", String.format("创建%s.%s插件错误", space, name));
		}
	}

	private boolean verifySpace() {
		String space = this.spaceEditor.getValue();
		if (StringUtils.isBlank(space)) {
			MessageDialog.openInformation(shell, "提示", "插件空间不允许为空");
			return false;
		}

		// The pattern must match the whole value and also accepts digits, although the tooltip
		// mentions only letters and dots.
		if (!space.matches("^[0-9a-zA-Z.]+")) {
			MessageDialog.openInformation(shell, "提示", "插件空间不支持字母(a-z,A-Z,0-9)和“.”以外的字符");
			return false;
		}

		if (space.startsWith(".") || space.endsWith(".")) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以“.”开头或以“.”结尾");
			return false;
		}

		if (space.length() < 3) {
			MessageDialog.openInformation(shell, "提示", "插件空间最小长度不允许小于3个字符");
			return false;
		}

		// Uses the raw values of both editors. The editors allow up to 20 and 15 characters, so a
		// 20-character space plus a 6-character name gives 26 and fails.
		if (this.spaceEditor.getValue().length() + this.nameEditor.getValue().length() > 25) {
			MessageDialog.openInformation(shell, "提示", "插件空间+插件名称的总长度不允许超过25字符");
			return false;
		}

		// This check is needed before the split, because a ".." gives an empty part of length 0
		// that the single-character check would miss.
		if (space.indexOf("..") != -1) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以连续多个点号");
			return false;
		}

		String pluginSpaceLower = space.toLowerCase();
		// Lowercasing makes the reserved-word checks case-insensitive; "My.SYS" splits into "my"
		// and "sys" and is rejected.
		String[] spaceParts = pluginSpaceLower.split("\\.");
		for (int i = 0; i < spaceParts.length; i++) {
			// Rejects single-character parts such as the "a" in "a.bc".
			if (spaceParts[i].length() == 1) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分的存在长度小于2");
				return false;
			}
			// Only whole parts are compared, so "sys" is rejected but "system" passes.
			if (spaceParts[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
				return false;
			}
			// This is a substring test, so a part like "mylayersx" is rejected.
			if (spaceParts[i].contains("layers")) {
				MessageDialog.openInformation(shell, "提示", "插件空间以不允许包含layers字符（包含大小写）");
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies the name rules in order: non-blank, letters and digits only, at least 3 characters,
	 * combined length, reserved words, and no "layers".
	 */
	private boolean verifyName() {
		String name = this.nameEditor.getValue();
		if (StringUtils.isBlank(name)) {
			MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
			return false;
		}

		if (!name.matches("^[a-zA-Z0-9]+")) {
			MessageDialog.openInformation(shell, "提示", "插件名称仅支持字母数字(a-z,A-Z,0-9)");
			return false;
		}

		if (name.length() < 3) {
			MessageDialog.openInformation(shell, "提示", "插件名称最小长度不允许小于3个字符");
			return false;
		}

		// Repeats the combined-length check from verifySpace, so the limit is enforced whichever
		// field loses focus.
		if (this.spaceEditor.getValue().length() + this.nameEditor.getValue().length() > 25) {
			MessageDialog.openInformation(shell, "提示", "插件空间+插件名称的总长度不允许超过25字符");
			return false;
		}

		String nameLowerCase = name.toLowerCase();
		// Compares the whole lowercased name, so "App" becomes "app" and is rejected while "apps"
		// passes.
		if (nameLowerCase.matches("sys|obj|iny|ent|app|plg|ext|prj")) {
			MessageDialog.openInformation(shell, "提示", " 插件名称不允许为sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
			return false;
		}

		if (nameLowerCase.contains("layers")) {
			MessageDialog.openInformation(shell, "提示", " 插件名称不允许包含layers字符（包含大小写）");
			return false;
		}

		return true;
	}
}
