/*
 * Shows a modal dialog for editing an existing solution's label, version and dependencies, then
 * redefines the solution and re-resolves layers and solutions. run builds the form and fills the
 * name combo from SolutionDefinitionManager. Picking a name loads that definition into the fields,
 * and the confirm button and dependency panel are enabled only for Source deployment mode.
 * buttonOK reads the fields back and validates them, then walks the layer chain and passes the
 * values, the dependency panel's dependencies and the stored id and directory to
 * SolutionDefiner.defineSolution.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.depend.AppDependencyComposite;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 修改应用的action
 *
 */
public class EditorSolutionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Kept as a field so the selection listener and buttonOK, which run after run returns, can
     * open dialogs on it and close it.
     */
    private Shell shell;
    /**
     * The editors and dependency panel are fields for the same reason: run creates them, and later
     * UI events read and update them.
     */
    private ComboEditor solutionNameEditor;
    private StringEditor labelEditor;
    private StringEditor versionEditor;
    private StringEditor deploymentModeEditor;
    private AppDependencyComposite dependencyComposite;

    /**
     * 执行action
     */
    public void run(IAction action) {
        // Display.getCurrent returns null when the calling thread has no display, so a new Display
        // is created in that case.
        Display display = Display.getCurrent();
        if (display == null)
            display = new Display();

        // Parented to the currently active shell and application-modal, so the workbench is
        // blocked until this dialog closes.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("编辑应用");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(400));

        // 应用名称及标签输入
        int labelRatio = 30;
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(labelRatio);
        // Lists every known solution whatever its deployment mode; a non-Source one can be chosen,
        // but it then leaves confirm disabled.
        String[] solutionNames = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
                .map(definition -> definition.getSolutionName()).toArray(i -> new String[i]);
        solutionNameEditor.setItems(solutionNames);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(5));
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        // The name editor takes the left half (0%+5 to 50%-15) and the label editor the right half
        // (50%+5 to 100%-15), so both sit on the first row.
        formData.right = new FormAttachment(50, SWTUtils.zoom(-15));
        solutionNameEditor.setLayoutData(formData);
        // 应用标签输入
        labelEditor = new StringEditor(shell, "应用标签");
        labelEditor.setLabelRatio(labelRatio);
        formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(5));
        formData.left = new FormAttachment(50, SWTUtils.zoom(5));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
        labelEditor.setLayoutData(formData);
        // 应用版本输入
        versionEditor = new StringEditor(shell, "应用版本");
        versionEditor.setLabelRatio(labelRatio);
        versionEditor.belowLayoutData(solutionNameEditor, 12, true);
        // 应用部署模式
        deploymentModeEditor = new StringEditor(shell, "部署模式");
        // Read-only display of the mode text set by the name listener; it is not required because
        // the user never types it.
        deploymentModeEditor.setEditable(false);
        deploymentModeEditor.setRequired(false);
        deploymentModeEditor.setLabelRatio(labelRatio);
        deploymentModeEditor.belowLayoutData(labelEditor, 12, true);

        // 确定按钮
        Button button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        // Starts disabled; only the name listener enables it, once a Source solution has been
        // loaded.
        button_Confirm.setEnabled(false);
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Confirm's right edge is at 45% and cancel's left edge is at 55%, leaving a 10% gap
        // centred on the dialog.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
        // 取消按钮
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
        // 依赖的应用
        dependencyComposite = new AppDependencyComposite(shell, SWT.NONE, false);
        formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.top = new FormAttachment(deploymentModeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        // Stretches the dependency panel over all vertical space between the deployment-mode row
        // and the buttons, so it grows with the dialog.
        formData.bottom = new FormAttachment(button_Confirm, SWTUtils.zoom(-10), SWT.TOP);
        dependencyComposite.setLayoutData(formData);
        dependencyComposite.setEnabled(false);

        showInScreenCenter(shell);

        // 应用名称改变
        solutionNameEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // 如果名称为空，清空其它输入数据，并将确定按钮及依赖的应用设为不可用
            String solutionName = solutionNameEditor.getValue();
            // A blank name clears every field and disables confirm and dependencies, so nothing
            // from a previous selection can be submitted.
            if (StringUtils.isBlank(solutionName)) {
                labelEditor.setValue("");
                versionEditor.setValue("");
                deploymentModeEditor.setValue("");

                button_Confirm.setEnabled(false);
                dependencyComposite.setEnabled(false);

                return;
            }

            // 加载应用定义
            SolutionDefinition solutionDefinition = ObjectContainer
                    .getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            // 如果应用定义未找到
            if (solutionDefinition == null) {
                // 提示应用定义管理器不存在此应用
                MessageDialog.openWarning(shell, "提示", String.format("应用%s无效，应用定义管理器不存在此应用", solutionName)); //$NON-NLS-2$

                // The fields keep whatever the previous selection loaded; only the controls that
                // submit are disabled.
                button_Confirm.setEnabled(false);
                dependencyComposite.setEnabled(false);

                return;
            }

            labelEditor.setValue(solutionDefinition.getSolutionLabel());
            versionEditor.setValue(solutionDefinition.getSolutionVersion());
            SolutionDeploymentMode deploymentMode = solutionDefinition.getDeploymentMode();
            // Any mode other than Source is shown with the binary label.
            deploymentModeEditor.setValue(deploymentMode == SolutionDeploymentMode.Source ? "源码" : "二进制");
            // Example: for a Binary solution the label and version are shown read-only, and
            // confirm and the dependency panel stay disabled, so it can be viewed but not changed.
            labelEditor.setEditable(deploymentMode == SolutionDeploymentMode.Source);
            versionEditor.setEditable(deploymentMode == SolutionDeploymentMode.Source);

            button_Confirm.setEnabled(deploymentMode == SolutionDeploymentMode.Source);
            dependencyComposite.setEnabled(deploymentMode == SolutionDeploymentMode.Source);

            // Hands the loaded definition to the panel whose getDependencies result buttonOK later
            // submits.
            dependencyComposite.setSolution(solutionDefinition);
        }));
    }

    /**
     * 确定按钮
     */
    private void buttonOK(SelectionEvent e) {
        // 应用名称
        String solutionName = solutionNameEditor.getValue();
        // Checks run in the order name, label, version; the first blank one stops with an
        // information dialog and leaves the dialog open.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;
        }
        // Looked up again by name here, because the id and directory passed to defineSolution come
        // from the stored definition.
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolution(solutionName);
        //标签
        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "应用标签不允许为空");
            return;
        }
        // 应用版本
        String version = versionEditor.getValue();
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "应用版本不允许为空");
            return;
        }

        // 获取分层信息
        boolean bindObject = false;
        boolean bindIndustry = false;
        List<SolutionLayerDependency> layerDependencies = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer
                .getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = definationManager.getRootLayer();
        // Walks from the root layer upward, adding one entry per layer. It stops when the upper
        // name is blank or the sentinel, or when getLayer returns null. Example: root "obj" with
        // upper "iny", whose upper is the sentinel, gives two entries.
        while (layerDefination != null) {
            // 设置分层依赖信息
            SolutionLayerDependency layerDependency = new SolutionLayerDependency();
            layerDependency.setLayerName(layerDefination.getLayerName());
            // 如果为对象层且应用要绑定，设置命名空间
            if ("obj".equals(layerDefination.getLayerName()) && bindObject)
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            // 如果为行业分层且应用要绑定，设置命名空间
            else if ("iny".equals(layerDefination.getLayerName())
                    && bindIndustry)
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            else
                layerDependency.setNamespace("");
            layerDependency.setLayerVersion(layerDefination.getLayerVersion());
            layerDependencies.add(layerDependency);

            // 获取上一级分层的分层定义
            String upperLayer = layerDefination.getUpperLayer();
            if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer))
                break;
            layerDefination = definationManager.getLayer(upperLayer);
        }

        // Defines the solution, then resolves layers, then solutions. Any Throwable is logged and
        // shown with its message, and the shell stays open so the user can retry.
        try {
            // 获取依赖
            List<Dependency> dependencies = dependencyComposite.getDependencies();
            // 定义应用
            ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(
                    solutionDefinition.getSolutionId(),
                    solutionName,
                    label,
                    version,
                    dependencies,
                    new File(solutionDefinition.getSolutionDir())
            );
            // 解决分层
            ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
            // 解决应用
            ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();

            // 提示
            MessageDialog.openInformation(shell, "提示", "修改应用完成");

            // The shell is closed only after defining and both resolve calls have succeeded.
            shell.close();
        } catch (Throwable ex) {
            log.error(String.format("修改%s应用错误", solutionName), ex);
            MessageDialog.openError(shell, "提示", String.format("修改%s应用错误：%s", solutionName, ex.getMessage()));
        }
    }

}
