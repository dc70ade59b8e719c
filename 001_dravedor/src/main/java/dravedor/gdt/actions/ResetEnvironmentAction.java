/*
 * Resets the layer development environment in four phases shown in a progress dialog. It
 * re-resolves the layer definitions, then reconfigures the user library, source directories,
 * compliance and path variable of the LayerProject project. It then refreshes the workspace
 * projects, configures package presentation and resets the configuration. The work runs on a
 * forked thread under a progress dialog that cannot be cancelled. The list of messages from the
 * user library step decides whether the closing dialog is an error or a completion notice.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.core.IDEProjectManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class ResetEnvironmentAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Holds a minimal project descriptor named LayerProject with the JDT Java builder and Java
     * nature; it and the classpath document are built once, in the static block, when the class
     * loads.
     */
    private static Document emptyProjectDoc = DocumentHelper.createDocument();
    private static Document emptyClasspathDoc;

    static {
        Element rootElement = emptyProjectDoc.addElement("projectDescription");
        rootElement.addElement("name").setText("LayerProject");
        rootElement.addElement("comment").setText("");
        rootElement.addElement("projects").setText(System.lineSeparator());
        Element buildCommandElement = rootElement.addElement("buildSpec")
                .addElement("buildCommand");
        buildCommandElement.addElement("name").setText("org.eclipse.jdt.core.javabuilder");
        buildCommandElement.addElement("arguments").setText(System.lineSeparator());
        rootElement.addElement("natures").addElement("nature")
                .setText("org.eclipse.jdt.core.javanature");

        emptyClasspathDoc = DocumentHelper.createDocument();
        Element classpathElement = emptyClasspathDoc.addElement("classpath");
        // The only classpath entry is a container entry (kind con) naming the JDT JRE container
        // for the JavaSE-1.8 execution environment.
        Element jreContainerElement = classpathElement.addElement("classpathentry");
        jreContainerElement.addAttribute("kind", "con");
        jreContainerElement.addAttribute("path",
                "org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-1.8");
    }

    @Override
    public void run(IAction action) {
        try {
            ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
                    Display.getDefault().getActiveShell());
            // fork=true runs the work off the UI thread so the dialog can repaint;
            // cancelable=false gives the user no way to stop the run part way.
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("", 3);
                    monitor.setTaskName("【1/4】正在解析层文件...");
                    monitor.worked(1);
                    ObjectContainer.getInstance(LayerDefinationManager.class)
                            .resolveLayers();
                    monitor.worked(2);

                    monitor.beginTask("", 4);
                    monitor.setTaskName("【2/4】正在重置用户库...");
                    monitor.worked(1);
                    IDEProjectManager eclipseProjectManager = ObjectContainer
                            .getInstance(IDEProjectManager.class);
                    // The returned messages are kept for the final dialog: a non-empty list turns
                    // it into an error, though the remaining steps still run.
                    List<String> results = eclipseProjectManager.configureUserLibrary();
                    monitor.worked(3);

                    monitor.beginTask("", 2);
                    monitor.setTaskName("【3/4】正在重置源码目录...");
                    monitor.worked(1);
                    eclipseProjectManager.configureSourceDir();
                    monitor.worked(1);
                    // Compliance is set on the same LayerProject name that the refresh below uses.
                    eclipseProjectManager.setCompliance("LayerProject");
                    eclipseProjectManager.resetPathVariable();

                    monitor.beginTask("", 3);
                    monitor.worked(2);
                    monitor.setTaskName("【4/4】正在刷新工作空间...");
                    eclipseProjectManager.refreshProject("LayerProject", "DravedorERP");
                    eclipseProjectManager.configPackagePresentation();
                    eclipseProjectManager.resetConfig();
                    monitor.done();
                    //弹出框
                    Display.getDefault().syncExec(()->{
                        if (!results.isEmpty()) {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "提示", String.join("\r\n", results));
                        } else {
                            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "提示", "重置环境完成");
                        }
                    });
                }
            });
        } catch (InvocationTargetException e) {
            // The progress dialog wraps any exception thrown inside the runnable in
            // InvocationTargetException, so the cause's message is the one shown.
            MessageDialog.openError(Display.getDefault().getActiveShell(), "提示",
                    e.getCause().getMessage());
        } catch (InterruptedException e) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "提示", e.getMessage());
        }
    }

}
