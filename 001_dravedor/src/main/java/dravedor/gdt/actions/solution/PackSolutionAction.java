/*
 * Shows a modal dialog for packing a Source-mode solution into BakProject/<name>.app under the
 * platform base path. run builds the form, lists only Source solutions and preselects the first
 * one with its stored version. The action itself listens to the confirm button, so packing happens
 * in widgetSelected. That method validates the selection and version, turns off Eclipse automatic
 * build while PackSolutionLayer.pack and resolveLayers run, and turns it back on in finally.
 */
package dravedor.gdt.actions.solution;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 打包应用的action
 *
 */
public class PackSolutionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * These fields hold the widgets that widgetSelected reads after run has returned.
     */
    private Shell shell;
    private Button button_Confirm;
    private Combo solutionNameInput;
    private Text versionInput;

    /**
     * 执行action
     */
    public void run(IAction action) {
        // There is no fallback when getCurrent returns null, so run must be called on the UI
        // thread for display to be usable.
        Display display = Display.getCurrent();

        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("打包应用");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(165));

        // Red marks required fields with a star, and blue colours the hint about where output
        // goes.
        Color red = new Color(display, 255, 0, 0);
        Color blue = new Color(display, 0, 0, 255);

        // 应用名称
        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("应用名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(15));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);
        // READ_ONLY allows only the listed names to be chosen; with no selection,
        // getSelectionIndex returns -1, which widgetSelected checks.
        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // Pulled up 5 units from the label's top so the taller combo lines up with the label text.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionNameInput.setLayoutData(formData);
        Label solutionNameStar = new Label(shell, SWT.SHADOW_NONE);
        solutionNameStar.setText("*");
        formData = new FormData();
        // Places the red star just past the label's right edge, slightly lower than the label's
        // top.
        formData.right = new FormAttachment(solutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(3), SWT.TOP);
        solutionNameStar.setLayoutData(formData);
        solutionNameStar.setForeground(red);
        solutionNameStar.setFont(new Font(display, "", 10, SWT.NORMAL));

        // 版本号
        Label versionLabel = new Label(shell, SWT.SHADOW_NONE);
        versionLabel.setText("版本号");
        formData = new FormData();
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
        // Right-aligns the version label with the name label, so both labels end at the same x and
        // the inputs start together.
        formData.right = new FormAttachment(solutionNameLabel, 0, SWT.RIGHT);
        versionLabel.setLayoutData(formData);
        versionInput = new Text(shell, SWT.SINGLE | SWT.BORDER);
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(-3), SWT.TOP);
        // Gives the version field the same horizontal span as the combo above it.
        formData.left = new FormAttachment(solutionNameInput, 0, SWT.LEFT);
        formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        versionInput.setLayoutData(formData);
        Label versionStar = new Label(shell, SWT.SHADOW_NONE);
        versionStar.setText("*");
        formData = new FormData();
        formData.right = new FormAttachment(versionLabel, SWTUtils.zoom(7), SWT.RIGHT);
        formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(3), SWT.TOP);
        versionStar.setLayoutData(formData);
        versionStar.setForeground(red);
        versionStar.setFont(new Font(display, "", 10, SWT.NORMAL));

        // 提示
        Label solutionMsgLabel = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
        solutionMsgLabel.setText("提示:目标存放在当前平台目录的BakProject。");
        formData = new FormData();
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(0), SWT.LEFT);
        // Anchors the hint's bottom 40 units below the version label's top, placing it under the
        // version row.
        formData.bottom = new FormAttachment(versionLabel, SWTUtils.zoom(40), SWT.TOP);
        solutionMsgLabel.setLayoutData(formData);
        solutionMsgLabel.setFont(new Font(display, "楷体", 9, SWT.NORMAL));
        solutionMsgLabel.setForeground(blue);

        // 确定
        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        // The action itself is the listener, so a click on confirm runs widgetSelected below.
        button_Confirm.addSelectionListener(this);
        // 取消
        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }

        });

        // Only Source-mode solutions are offered; binary ones cannot be packed from this dialog.
        List<String> sourceSolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()
                .stream().filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
                .map(solution -> solution.getSolutionName()).collect(Collectors.toList());
        solutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));
        // With no Source solutions the combo stays empty and the version blank, so confirm only
        // reports that a solution must be chosen.
        if (solutionNameInput.getItemCount() > 0) {
            solutionNameInput.select(0);
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                    .getSolution(sourceSolutions.get(0));
            // Prefills the stored version for the first solution; the text stays editable, and the
            // typed value is what gets packed.
            versionInput.setText(solutionDefinition.getSolutionVersion());
        }

        showInScreenCenter(shell);
    }

    /**
     * 事件的处理。
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Covers an empty list or no selection; the blank-name check after it catches an empty
        // item.
        if (solutionNameInput.getSelectionIndex() == -1) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的应用"); //$NON-NLS-1$
            return;
        }
        String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的应用"); //$NON-NLS-1$
            return;
        }
        String version = versionInput.getText();
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "版本号不允许为空"); //$NON-NLS-1$
            return;
        }

        // 检查是否自动构建，如果自动构建则禁用自动构建
        boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
        if (automaticallyBuild)
            EclipsePluginUtils.disableAutomaticallyBuild();

        try {
            PackSolutionLayer packAPP = new PackSolutionLayer(solutionName, version, null);
            // Example: solution "crm" is written to <base>/BakProject/crm.app, the same path the
            // success message shows.
            packAPP.setpackFile(new File(ProjectConstants.getBasePath(), String.format("BakProject/%s.app", solutionName)));
            packAPP.pack();
            // Layers are re-resolved after packing succeeds and before the success dialog appears.
            ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();

            MessageDialog.openInformation(shell,
                    "提示",
                    String.format("打包%s应用成功\n存放路径：BakProject/%s.app", solutionName, solutionName));
            shell.close();
        } catch (Throwable ex) {
            log.error(String.format("打包%s应用错误", solutionName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        } finally {
            // Runs on both success and failure, so a throwing pack cannot leave automatic build
            // turned off.
            if (automaticallyBuild)
                EclipsePluginUtils.enableAutomaticallyBuild();
        }
    }
}
