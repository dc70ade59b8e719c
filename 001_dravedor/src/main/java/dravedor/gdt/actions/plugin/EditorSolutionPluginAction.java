/*
 * Shows a modal dialog for editing an existing solution plugin and saving its label, version and
 * dependencies. Only solutions deployed as Package are offered. Choosing a solution fills the
 * plugin combo with that solution's plugins. Choosing a plugin fills the label, version and
 * read-only deployment mode fields and hands the plugin to the dependency composite. Editing and
 * saving are enabled only for plugins whose deployment mode is Source. Saving validates the
 * fields, redefines the plugin in its existing directory, and then has the layer and plugin
 * managers resolve again.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.depend.PlgDependencyComposite;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 编辑插件
 */
public class EditorSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Dialog shell, kept in a field so buttonOK can parent its message dialogs on it and close it
     * after a successful save.
     */
    private Shell shell;

    /**
     * Combo of Package-mode solution names; its selection drives the contents of the plugin combo.
     */
    private ComboEditor solutionEditor;
    /**
     * Combo of plugin names for the selected solution; its selection fills the fields beside and
     * below it and the dependency composite.
     */
    private ComboEditor pluginEditor;
    private StringEditor labelEditor;
    private StringEditor versionEditor;
    /**
     * Read-only display of the selected plugin's deployment mode enum name, also quoted in the
     * message shown when saving is refused.
     */
    private StringEditor deploymentModeEditor;
    /**
     * Disabled until a Source-mode plugin is selected.
     */
    private Button buttonOK;

    /**
     * Edits the plugin's dependencies; its getDependencies result is what gets saved.
     */
    private PlgDependencyComposite dependencyComposite;

    @Override
    public void run(IAction action) {

        Display display = Display.getCurrent();
        // Modal over the currently active shell, with only a close trim; every pixel value in this
        // dialog is passed through SWTUtils.zoom.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("编辑插件");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(400));

        solutionEditor = new ComboEditor(shell, "应用名称");
        solutionEditor.setLabelRatio(14);
        solutionEditor.setRequired(true);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionEditor.setLayoutData(formData);
        // Refills the plugin combo from the selected solution and preselects its first plugin; a
        // blank solution, or one with no plugins, leaves the combo empty.
        solutionEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String solutionName = solutionEditor.getValue();
            if (StringUtils.isBlank(solutionName)) {
                pluginEditor.setItems();
                pluginEditor.setValue("");
            } else {
                String[] plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugins(solutionName).stream()
                        .map((plugin) -> plugin.getName())
                        .toArray(String[]::new);
                if (plugins != null && plugins.length != 0) {
                    pluginEditor.setItems(plugins);
                    pluginEditor.setValue(plugins[0]);
                } else {
                    pluginEditor.setItems();
                    pluginEditor.setValue("");
                }
            }
            // Fires the plugin listener by hand so the detail fields follow the new combo
            // contents, including being cleared when the list is empty.
            pluginEditor.notifySelectionListener();
        }));

        pluginEditor = new ComboEditor(shell, "插件名称");
        pluginEditor.setRequired(true);
        pluginEditor.setLabelRatio(30);
        formData = new FormData();
        formData.top = new FormAttachment(solutionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        // The plugin combo takes the left half, and labelEditor sits in the right half aligned to
        // its top.
        formData.right = new FormAttachment(50, SWTUtils.zoom(-10));
        pluginEditor.setLayoutData(formData);
        // A blank plugin name only clears the three text fields; a named plugin is looked up by
        // its name alone, not together with the solution.
        pluginEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String pluginName = pluginEditor.getValue();
            if (StringUtils.isBlank(pluginName)) {
                labelEditor.setValue("");
                versionEditor.setValue("");
                deploymentModeEditor.setValue("");
            } else {
                SolutionPluginDefinition solutionPlugin = ObjectContainer
                        .getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugin(pluginName);
                labelEditor.setValue(solutionPlugin.getLabel());
                versionEditor.setValue(solutionPlugin.getVersion());
                deploymentModeEditor.setValue(solutionPlugin.getDeploymentMode().name());
                // Example: a Source-mode plugin enables both OK and the dependency editor, while
                // any other mode disables both, so the plugin can be viewed but not saved.
                buttonOK.setEnabled(solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source);
                dependencyComposite.setEnabled(solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source);
                // The composite is given the plugin in every mode, so its dependencies are visible
                // even when editing is disabled.
                dependencyComposite.setPlugin(solutionPlugin);
            }
        }));

        labelEditor = new StringEditor(shell, "插件标签");
        labelEditor.setRequired(true);
        labelEditor.setLabelRatio(30);
        formData = new FormData();
        formData.top = new FormAttachment(pluginEditor, 0, SWT.TOP);
        formData.left = new FormAttachment(50, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        labelEditor.setLayoutData(formData);

        versionEditor = new StringEditor(shell, "插件版本");
        versionEditor.setRequired(true);
        versionEditor.setLabelRatio(30);
        versionEditor.belowLayoutData(pluginEditor, 10, true);

        deploymentModeEditor = new StringEditor(shell, "部署模式");
        // The mode can only be viewed here, and since it is not required, validation on save never
        // checks it.
        deploymentModeEditor.setEditable(false);
        deploymentModeEditor.setRequired(false);
        deploymentModeEditor.setLabelRatio(30);
        deploymentModeEditor.belowLayoutData(labelEditor, 10, true);

        buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("确定");
        buttonOK.setEnabled(false);
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // OK's right edge at 45% and Cancel's left edge at 55% centre the pair with a gap between
        // them.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonOK.setLayoutData(formData);
        buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            buttonOK();
        }));

        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        // Cancel aligns its bottom with OK so both buttons sit on one row.
        formData.bottom = new FormAttachment(buttonOK, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            // Closing discards any unsaved edits.
            shell.close();
        }));

        // Created after buttonOK because its FormData attaches its bottom to that button; it fills
        // the space between the mode field and the buttons.
        dependencyComposite = new PlgDependencyComposite(shell, SWT.NONE, false);
        formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.top = new FormAttachment(deploymentModeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.bottom = new FormAttachment(buttonOK, SWTUtils.zoom(-10), SWT.TOP);
        dependencyComposite.setLayoutData(formData);
        // Stays disabled until a Source-mode plugin is selected.
        dependencyComposite.setEnabled(false);

        showInScreenCenter(shell);

        // Only Package-mode solutions are listed; when there are none, both combos stay empty and
        // OK stays disabled.
        String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolutions().stream()
                .filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package)
                .map(solution -> solution.getSolutionName())
                .toArray(String[]::new);
        if (binarySolutions != null && binarySolutions.length > 0) {
            solutionEditor.setItems(binarySolutions);
            solutionEditor.setValue(binarySolutions[0]);
            // Must run after every widget exists, because the listener chain reaches pluginEditor,
            // the text editors, buttonOK and dependencyComposite, which would still be null if
            // this ran earlier.
            solutionEditor.notifySelectionListener();
        }
    }

    /**
     * 确定按钮
     */
    private void buttonOK() {
        // Checks run in field order, and the first blank field stops the save with a message while
        // the dialog stays open.
        String solutionName = solutionEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;
        }
        String pluginName = pluginEditor.getValue();
        if (StringUtils.isBlank(pluginName)) {
            MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
            return;
        }
        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "插件标签不允许为空");
            return;
        }
        String version = versionEditor.getValue();
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "插件版本不允许为空");
            return;
        }

        // Fetches the definition again by name rather than relying on OK being enabled, and
        // refuses any plugin not in Source mode.
        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
                .getInstance(SolutionPluginDefinitionManager.class)
                .getSolutionPlugin(pluginName);

        if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
            MessageDialog.openInformation(shell, "提示", String.format("插件【%s】部署模式%s不允许编辑", pluginName, deploymentModeEditor.getValue()));
            return;
        }

        List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = definationManager.getRootLayer();
        while (layerDefination != null) {
            SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
            layerDependency.setLayerName(layerDefination.getLayerName());
            if ("obj".equals(layerDefination.getLayerName())) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else if ("iny".equals(layerDefination.getLayerName())) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else {
                layerDependency.setNamespace("");
            }
            layerDependency.setLayerVersion(layerDefination.getLayerVersion());
            layerDependencies.add(layerDependency);

            String upperLayer = layerDefination.getUpperLayer();
            if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
                break;
            }
            layerDefination = definationManager.getLayer(upperLayer);
        }
        try {
            // Redefines the plugin under the selected solution, reusing its existing id and plugin
            // directory, with the edited version and label and the composite's dependencies.
            ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(
                    solutionName, solutionPluginDefinition.getId(), pluginName, version, label, dependencyComposite.getDependencies(),
                    new File(solutionPluginDefinition.getSolutionPluginDir()));
            // Layers are resolved before plugins, and the dialog closes only after both calls
            // return without an exception.
            ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
            ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
            MessageDialog.openInformation(shell, "提示", "修改插件完成");
            shell.close();
        } catch (Exception ex) {
            log.error(String.format("修改%s插件错误", pluginName), ex);
            MessageDialog.openError(shell, "提示", String.format("修改%s插件错误：%s", pluginName, ex.getMessage()));
        }
    }
}
