/*
 * Shows a modal dialog for viewing and editing a layer chosen from the current layer and the
 * layers below it. `run` builds an initially read-only form and fills the name combo by walking
 * the lower-layer chain. Each combo change calls `modify_LayerName`, which loads the chosen
 * definition and unlocks the fields, the dependency panel and the confirm button only for Source
 * layers. `buttonOK_Confirm` rechecks the choice, validates the inputs and backs up then deletes
 * the layer's Layer.xml. It then calls `defineLayer` with the edited values, restoring the backup
 * if that call throws, and otherwise re-resolves the layers and closes.
 */
package dravedor.gdt.actions.layer;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.depend.PedestalDependencyComposite;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

public class EditorLayerAction extends WorkbenchWindowActionDelegateAdapter {

    private Shell shell;
    private StringEditor namespaceEditor;
    /**
     * Drives the form: every change to the combo calls `modify_LayerName`, which fills and locks
     * or unlocks the other fields.
     */
    private ComboEditor nameEditor;
    private StringEditor labelEditor;
    private StringEditor versionEditor;
    private StringEditor deploymentModeEditor;
    /**
     * Held as a field so `modify_LayerName` can enable it; it starts disabled until a Source layer
     * is chosen.
     */
    private Button button_Confirm;
    private PedestalDependencyComposite dependencyComposite;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("编辑层");
        shell.setLayout(new FormLayout());
        // A fixed size, unlike the create dialog, because the dependency panel stretches between
        // the mode field and the buttons.
        shell.setSize(SWTUtils.zoom(450), SWTUtils.zoom(400));

        nameEditor = new ComboEditor(shell, "层名称");
        nameEditor.setLabelRatio(15);
        nameEditor.setRequired(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(15));
        formData.left = new FormAttachment(0, SWTUtils.zoom(7));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        nameEditor.setLayoutData(formData);
        nameEditor.addModifyListener(e -> modify_LayerName());

        namespaceEditor = new StringEditor(shell, "层空间");
        namespaceEditor.setLabelRatio(30);
        namespaceEditor.setEditable(false);
        formData = new FormData();
        formData.top = new FormAttachment(nameEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(50, SWTUtils.zoom(-10));
        namespaceEditor.setLayoutData(formData);

        labelEditor = new StringEditor(shell, "层标签");
        labelEditor.setLabelRatio(30);
        labelEditor.setEditable(false);
        formData = new FormData();
        formData.top = new FormAttachment(nameEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.left = new FormAttachment(50, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        labelEditor.setLayoutData(formData);

        versionEditor = new StringEditor(shell, "版本号");
        versionEditor.setLabelRatio(30);
        versionEditor.setEditable(false);
        versionEditor.setRequired(false);
        formData = new FormData();
        versionEditor.belowLayoutData(namespaceEditor, 10, true);

        deploymentModeEditor = new StringEditor(shell, "部署模式");
        deploymentModeEditor.setLabelRatio(30);
        deploymentModeEditor.setEditable(false);
        deploymentModeEditor.setRequired(false);
        deploymentModeEditor.belowLayoutData(labelEditor, 10, true);

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        button_Confirm.setEnabled(false);
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(0, SWTUtils.zoom(20));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        // List the current layer and every layer below it, except app, plg and ext
        List<String> layerList = new ArrayList<>();
        // Starts at the current layer and stops at the end marker or when `getLayer` returns null.
        // app, plg and ext are left out of the list, but the walk still continues through them to
        // the layers below. Example: current layer ent above iny, obj and sys gives items [ent,
        // iny, obj, sys].
        LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
        while (layer != null) {
            if ("app".equals(layer.getLayerName()) == false
                    && "plg".equals(layer.getLayerName()) == false
                    && "ext".equals(layer.getLayerName()) == false) {
                layerList.add(layer.getLayerName());
            }

            if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
                break;
            }

            layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
        }

        nameEditor.setItems(layerList.toArray(new String[layerList.size()]));

        // Disabled until `modify_LayerName` finds a Source layer; it is anchored between the
        // deployment-mode field and the buttons so it takes the remaining height.
        dependencyComposite = new PedestalDependencyComposite(shell, SWT.NONE, false);
        formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(5));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
        formData.top = new FormAttachment(deploymentModeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.bottom = new FormAttachment(button_Confirm, SWTUtils.zoom(-10), SWT.TOP);
        dependencyComposite.setLayoutData(formData);
        dependencyComposite.setEnabled(false);

        showInScreenCenter(shell);
    }

    /**
     * A blank selection clears the namespace, label and version fields and returns before any
     * lookup.
     */
    private void modify_LayerName() {
        String layerName = this.nameEditor.getValue();
        if (StringUtils.isBlank(layerName)) {
            namespaceEditor.setValue("");
            labelEditor.setValue("");
            versionEditor.setValue("");
            return;
        }

        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Names come from the combo items built in `run`, so the lookup targets a layer found on
        // the chain walk.
        LayerDefination layerDefination = definationManager.getLayer(layerName);
        LayerDeploymentMode deploymentMode = layerDefination.getDeploymentMode();

        namespaceEditor.setValue(layerDefination.getLayerNamespace());
        labelEditor.setValue(layerDefination.getLayerLabel());
        versionEditor.setValue(layerDefination.getLayerVersion());
        // Every mode other than Source is shown as binary.
        deploymentModeEditor.setValue(deploymentMode == LayerDeploymentMode.Source ? "源码" : "二进制");
        // Only source layers may be edited
        namespaceEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);
        labelEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);
        versionEditor.setEditable(deploymentMode == LayerDeploymentMode.Source);
        button_Confirm.setEnabled(deploymentMode == LayerDeploymentMode.Source);
        dependencyComposite.setEnabled(deploymentMode == LayerDeploymentMode.Source);
        // The pedestal is set whatever the mode, after the enabled state has been applied.
        dependencyComposite.setPedestal(layerDefination);
    }

    /**
     * Returns without a message on a blank selection or a non-Source layer, because the button is
     * meant to be usable only for Source layers. It then checks namespace, label and version in
     * turn, each with a message.
     */
    private void buttonOK_Confirm(SelectionEvent e) {
        String name = nameEditor.getValue();
        if (StringUtils.isBlank(name)) {
            return;
        }

        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = definationManager.getLayer(name);
        if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
            return;
        }

        String namespace = namespaceEditor.getValue();
        if (StringUtils.isBlank(namespace)) {
            MessageDialog.openInformation(shell, "提示", "层空间不允许为空");
            return;
        }

        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "层标签不允许为空");
            return;
        }

        String version = versionEditor.getValue();
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
            return;
        }

        // For example, name iny resolves to
        // Project/Server/DravedorERP/WEB-INF/layers/iny/model/Layer.xml under the base path.
        File layerXML = new File(ProjectConstants.getBasePath(), String.format("Project/Server/DravedorERP/WEB-INF/layers/%s/model/Layer.xml", name));
        byte[] layerXMLBackup = null;
        // If reading fails, the method returns before the delete, leaving the file untouched.
        // Otherwise the bytes are kept and the file is removed before `defineLayer` runs.
        if (layerXML.exists()) {
            try {
                layerXMLBackup = Files.readAllBytes(layerXML.toPath());
            } catch (IOException e1) {
                MessageDialog.openError(shell, "提示", e1.getMessage());
                return;
            }
            FileUtils.deleteQuietly(layerXML);
        }
        List<LayerDependency> layerDependencys = new ArrayList<>();
        String lowerLayer = layerDefination.getLowerLayer();
        if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) == false) {
            LayerDefination lowerLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
            while (lowerLayerDefination != null) {
                LayerDependency layerDependency = new LayerDependency(lowerLayerDefination.getLayerNamespace(),
                        lowerLayerDefination.getLayerName(), lowerLayerDefination.getLayerVersion());
                layerDependencys.add(layerDependency);
                lowerLayer = lowerLayerDefination.getLowerLayer();

                if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
                    break;
                }

                lowerLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
            }
        }
        try {
            // Writes the edited namespace, label and version together with the dependencies
            // currently in the composite, targeting the layer's own directory.
            ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDefination.getLayerName(), namespace,
                    label, version, layerDefination.getLowerLayer(), dependencyComposite.getDependencies(),
                    new File(layerDefination.getLayerDir()));
        } catch (Exception e1) {
            // The backup is written back only if a file existed before. A failed restore is
            // ignored so the user still sees the error from `defineLayer`.
            if (layerXMLBackup != null) {
                try {
                    Files.write(layerXML.toPath(), layerXMLBackup);
                } catch (IOException e2) {
                    // keep reporting the original error below
                }
            }
            MessageDialog.openError(shell, "提示", e1.getMessage());
            return;
        }
        // Reached only when `defineLayer` returned normally; every failure path above returns
        // first with the dialog still open.
        ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
        MessageDialog.openInformation(shell, "提示", "修改成功");
        shell.close();
    }

}
