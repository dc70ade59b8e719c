/*
 * Shows a modal dialog that proposes a new layer one step above the current layer and, on confirm,
 * creates and defines it. `run` builds the form and picks the proposed name from the current
 * layer's name and deployment mode. It disables the confirm button whenever creation is not
 * allowed. `buttonOK_Confirm` validates the inputs, calls the layer and project creation services,
 * and walks the lower-layer chain to collect dependencies. It then writes the layer definition and
 * notifies `LayerChange` listeners. The shell and editors are fields that `run` sets, so the
 * confirm handler works only after `run` has built them.
 */
package dravedor.gdt.actions.layer;

import core.util.StringUtil;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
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

public class CreateLayerAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Created anew on each `run` call; the confirm handler uses it as the parent of its message
     * dialogs and closes it on success.
     */
    private Shell shell;
    private StringEditor currentLayerEditor;
    private StringEditor namespaceEditor;
    private StringEditor nameEditor;
    private StringEditor labelEditor;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("创建层");
        shell.setLayout(new FormLayout());

        // The current layer decides both the proposed name and whether creation is allowed, in the
        // block after the buttons.
        LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();

        currentLayerEditor = new StringEditor(shell, "当前层");
        currentLayerEditor.setEditable(false);
        currentLayerEditor.setValue(currentLayer.getLayerName());
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(12));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        currentLayerEditor.setLayoutData(formData);

        namespaceEditor = new StringEditor(shell, "层空间");
        namespaceEditor.setMaxLength(50);
        namespaceEditor.forceFocus();
        namespaceEditor.setToolTipText("支持大小写字母、数字、点号");
        namespaceEditor.belowLayoutData(currentLayerEditor, 10, true);
        // Reverts the text to the last valid value when the input is not a dotted alphanumeric name
        namespaceEditor.addModifyListener(new ModifyListener() {

            // The last text that matched the pattern, restored when an edit breaks it; reset to
            // empty when the field goes blank, so clearing the field never brings back old text.
            private String lastText = "";

            @Override
            public void modifyText(ModifyEvent e) {
                String namespace = namespaceEditor.getValue();

                if (StringUtils.isBlank(namespace)) {
                    this.lastText = "";
                    return;
                }

                // Letters and digits separated by dots, where a segment after a dot may be empty,
                // so "com." passes while typing but ".com" or "com-x" is rolled back to the
                // previous valid text.
                if (namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*$") == false) {
                    namespaceEditor.setValue(this.lastText);
                    return;
                }

                this.lastText = namespace;
            }

        });
        // Strips trailing dots once the field loses focus
        namespaceEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
            String namespace = namespaceEditor.getValue();

            // Example: "com.acme.." becomes "com.acme", which keeps the confirmed namespace free
            // of trailing dots.
            while (StringUtils.isNotBlank(namespace) && namespace.endsWith(".")) {
                namespace = namespace.substring(0, namespace.length() - 1);
            }

            namespaceEditor.setValue(namespace);
        }));

        nameEditor = new StringEditor(shell, "层名称");
        // Not editable, so its value comes only from the current-layer mapping below; when no
        // mapping applies it stays blank and the confirm button is disabled.
        nameEditor.setEditable(false);
        nameEditor.belowLayoutData(namespaceEditor, 10, true);

        labelEditor = new StringEditor(shell, "层标签");
        labelEditor.setMaxLength(20);
        labelEditor.belowLayoutData(nameEditor, 10, true);

        // Stays empty unless creation is blocked; whether it has text later decides the window
        // height.
        Label notifyMessage = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
        notifyMessage.setFont(new Font(display, "楷体", 8, SWT.NORMAL));
        notifyMessage.setForeground(new Color(display, 255, 0, 0));
        formData = new FormData();
        formData.left = new FormAttachment(labelEditor, SWTUtils.zoom(0), SWT.LEFT);
        formData.top = new FormAttachment(labelEditor, SWTUtils.zoom(8), SWT.BOTTOM);
        notifyMessage.setLayoutData(formData);

        Button button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(0, SWTUtils.zoom(25));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK_Confirm));

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        // Only Package deployment allows creating: sys proposes obj, obj proposes iny, iny
        // proposes ent. ent, any other name, and any non-Package current layer get a notice and a
        // disabled confirm button. Example: current layer obj gives a proposed name of iny.
        if (currentLayer.getDeploymentMode() == LayerDeploymentMode.Package) {
            if (currentLayer.getLayerName().equals("sys")) {
                nameEditor.setValue("obj");
            } else if (currentLayer.getLayerName().equals("obj")) {
                nameEditor.setValue("iny");
            } else if (currentLayer.getLayerName().equals("iny")) {
                nameEditor.setValue("ent");
            } else if (currentLayer.getLayerName().equals("ent")) {
                notifyMessage.setText(String.format("提示：%s层属于虚拟层，不允许创建", currentLayer.getLayerName()));
                button_Confirm.setEnabled(false);
            } else {
                notifyMessage.setText(String.format("提示：当前环境不允许创建层"));
                button_Confirm.setEnabled(false);
            }
        } else {
            notifyMessage.setText(String.format("提示：当前%s层为源码，无法创建新层", currentLayer.getLayerName()));
            button_Confirm.setEnabled(false);
        }

        // The extra 15 scaled pixels when a notice is shown leave room for the label placed under
        // the label editor.
        if (StringUtil.isBlank(notifyMessage.getText())) {
            shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(215));
        } else {
            shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(230));
        }

        showInScreenCenter(shell);
    }

    /**
     * Checks namespace, name and label in that order, stopping at the first failure with a message
     * and leaving the dialog open for correction.
     */
    private void buttonOK_Confirm(SelectionEvent e) {
        String namespace = namespaceEditor.getValue();
        if (StringUtils.isBlank(namespace)) {
            MessageDialog.openInformation(shell, "提示", "层空间不允许为空");
            return;
        }

        String layerName = nameEditor.getValue();
        if (StringUtils.isBlank(layerName)) {
            MessageDialog.openInformation(shell, "提示", "层名称不允许为空");
            return;
        }

        // Requires exactly three lowercase letters; every name the mapping in `run` proposes
        // passes this check.
        if (layerName.matches("^[a-z]{3}$") == false) {
            MessageDialog.openInformation(shell, "提示", "层名称不符合规范：^[a-z]{3}$");
            return;
        }

        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "层标签不允许为空");
            return;
        }

        try {

            // The two create calls run before the definition is looked up by name; a failure in
            // either jumps to the catch with no later step attempted.
            ObjectContainer.getInstance(LayerService.class).createLayer(namespace, layerName, label, true);

            ObjectContainer.getInstance(IDEProjectManager.class).createLayer(layerName);

            // If this lookup returns null, the next line throws and the catch below reports it.
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
            // Collect a dependency on every layer below the new one
            List<LayerDependency> layerDependencys = new ArrayList<>();
            // Walks down nearest-first until the end marker or a layer that cannot be found.
            // Example: a lower chain iny, obj, sys gives dependencies [iny, obj, sys], each with
            // its namespace, name and version.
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

            // The new layer is always defined at version 1.0.0, with its lower layer taken from
            // the looked-up definition.
            ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDefination.getLayerDir(), layerDefination.getLayerNamespace(),
                    layerDefination.getLayerName(), layerDefination.getLayerLabel(), "1.0.0",
                    layerDefination.getLowerLayer(), layerDependencys);

            MessageDialog.openInformation(shell, "提示", String.format("%s层创建成功", layerName));

            // `openInformation` blocks until the message is dismissed, so listeners are notified
            // only after the user acknowledges success.
            JDTService.getInstance().notifyListeners("LayerChange");

            shell.close();

        } catch (Throwable ex) {
            // Catching Throwable keeps the dialog open on any failure so the user sees the message
            // and can retry. Steps that completed before the failure are not undone here.
            log.error(String.format("创建%s层错误", layerName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }

}
