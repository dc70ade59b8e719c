/*
 * Shows a small modal dialog for creating an extension of an application whose deployment mode is
 * Package. run builds the shell with a read-only combo of those applications plus confirm and
 * cancel buttons. It registers this action as the confirm button's selection listener, so
 * widgetSelected does the work. widgetSelected rejects a blank name, a Source application, or one
 * that already has a Source plugin. It then creates the extension through SolutionService and
 * IDEProjectManager and notifies JDT listeners of a layer change. Failures are logged and shown
 * while the dialog stays open.
 */
package dravedor.gdt.actions.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

public class CreateExtensionAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Shell, confirm button and combo are fields because widgetSelected runs later, from the
     * button event, and must read the combo and parent or close dialogs on this shell.
     */
    private Shell shell;
    private Button buttonConfirm;
    private Combo solutionNameInput;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // up; every pixel size here passes through SWTUtils.zoom.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("创建扩展");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(260), SWTUtils.zoom(135));

        Color red = new Color(display, 255, 0, 0);
        Color blue = new Color(display, 0, 0, 255);

        //解决方案名称输入框标签
        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("应用名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);

        //解决方案名称输入框
        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        List<String> packageSolutions = new ArrayList<>();
        List<SolutionDefinition> solutions = ObjectContainer
                .getInstance(SolutionDefinitionManager.class).getSolutions();
        // Only Package-mode solutions are offered, so Source applications never appear in the
        // list; their order follows the manager's list.
        for (SolutionDefinition solutionDefinition : solutions) {
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
                continue;
            }
            packageSolutions.add(solutionDefinition.getSolutionName());            
        }
        solutionNameInput.setItems(
                packageSolutions.toArray(new String[packageSolutions.size()]));
        // With no Package solutions the combo stays empty and unselected, and a read-only combo
        // then reports empty text, which the blank check in widgetSelected catches.
        if(solutionNameInput.getItemCount() > 0) {
            solutionNameInput.select(0);
        }
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // The combo's top sits 5 units above the label's top and its left 8 units past the label's
        // right, and it stretches to 10 units short of the shell's right edge.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5),SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionNameInput.setLayoutData(formData);
        
        //解决方案名称星号
        Label solutionNameStar = new Label(shell, SWT.SHADOW_NONE);
        solutionNameStar.setText("*");
        formData = new FormData();
        // The red star is placed by its right edge, 7 units past the label's right, so it trails
        // the label text.
        formData.right = new FormAttachment(solutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(3), SWT.TOP);
        solutionNameStar.setLayoutData(formData);
        solutionNameStar.setForeground(red);
        solutionNameStar.setFont(new Font(display, "", 10, SWT.NONE));
        
        //解决方案提示标签
        Label solutionMsgLabel = new Label(shell, SWT.SHADOW_NONE | SWT.WRAP);
        solutionMsgLabel.setText("提示：只有二进制应用支持创建扩展。");
        formData = new FormData();
        // The hint is anchored to the combo: its left edge is 57 units left of the combo's left
        // edge and its bottom is 46 units below the combo's top.
        formData.left = new FormAttachment(solutionNameInput, SWTUtils.zoom(-57), SWT.LEFT);   
        formData.bottom = new FormAttachment(solutionNameInput, SWTUtils.zoom(46), SWT.TOP);
        solutionMsgLabel.setLayoutData(formData);
        solutionMsgLabel.setFont(new Font(display, "楷体", 9, SWT.NONE));
        solutionMsgLabel.setForeground(blue);

        //确定按钮
        buttonConfirm = new Button(shell, SWT.PUSH);
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Confirm's right edge sits at 45% of the width and cancel's left edge at 55%, leaving a
        // centred gap of a tenth of the width; cancel aligns its bottom to confirm's.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);
        // this is the listener, so a click calls widgetSelected below.
        buttonConfirm.addSelectionListener(this);
        
        //取消按钮
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }

        });

        showInScreenCenter(shell);
    }

    public void widgetSelected(SelectionEvent e) {        
        String solutionName = solutionNameInput.getText();
        if(StringUtils.isBlank(solutionName)){
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;            
        }
        
        // The solution is looked up by the combo text, which, once the blank case is excluded, can
        // only be one of the listed Package names.
        SolutionDefinition solution = (
                ObjectContainer
                        .getInstance(SolutionDefinitionManager.class)).getSolution(solutionName);
        if (solution.getDeploymentMode() == SolutionDeploymentMode.Source) {
            MessageDialog.openInformation(shell, "提示",
                    String.format("应用【%s】是源码，无法创建扩展", solutionName));
            return;
        }
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
                .getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        // Any plugin with Source deployment mode blocks creation, but only the first one found is
        // named in the message.
        Optional<SolutionPluginDefinition> optional = solutionPlugins.stream()
                .filter((p) -> p.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                .findFirst();
        if(optional.isPresent()) {
            MessageDialog.openInformation(shell, "提示",
                    String.format("当前应用已有源码插件【%s】，无法创建扩展", optional.get().getName()));
            return;
        }
        try {
            // The solution-side extension is created before the IDE project; if either throws, the
            // catch below reports it and the shell is not closed.
            ObjectContainer.getInstance(SolutionService.class).createSolutionExtension(solutionName);
            ObjectContainer.getInstance(IDEProjectManager.class)
                    .createExtension(solutionName);
            MessageDialog.openInformation(shell, "提示", String.format("%s扩展创建成功", solutionName));
            shell.close();
            // Listeners get LayerChange only on success, after the shell has closed.
            JDTService.getInstance().notifyListeners("LayerChange");
        } catch (Throwable ex) {
            log.error(String.format("创建%s扩展错误", solutionName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }

}
