/*
 * Shows a small dialog that lists the known solutions and, when confirmed, removes the chosen one
 * from the designer workspace, its files and the development database. run builds the shell and
 * fills the combo, and registers this object as the confirm button's listener. widgetSelected then
 * calls recycleApp, which refuses to proceed while plugins or an extension depend on the solution.
 * Otherwise it edits project metadata, removes the user library, deletes sources and files, drops
 * the solution's tables and re-resolves solutions. The shell, combo and confirm-button fields are
 * set by run and read by widgetSelected, so run must come first.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Replaced on every run call; both buttons close it, the confirm button only after a
     * successful removal.
     */
    private Shell shell;
    /**
     * Read-only combo whose text is the solution name handed to recycleApp.
     */
    private Combo solutionNameInput;
    private Button button_Confirm;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // A new shell is created on each invocation, parented to the currently active shell, and
        // overwrites the previous field values.
        this.shell = new Shell(display.getActiveShell(), 65600);
        this.shell.setText("销毁应用");
        this.shell.setLayout(new FormLayout());
        this.shell.setSize(SWTUtils.zoom(250), SWTUtils.zoom(115));

        Label solutionNameLabel = new Label(this.shell, 32);
        solutionNameLabel.setText("应用编号");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        solutionNameLabel.setLayoutData(formData);

        this.solutionNameInput = new Combo(this.shell, 8);
        List<String> packageSolutions = new ArrayList<String>();
        // Items are the solution names in the order getSolutions returns them, and the first is
        // preselected so confirm has a value by default.
        List<SolutionDefinition> solutions = (ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolutions();
        for (SolutionDefinition solutionDefinition : solutions) {
            packageSolutions.add(solutionDefinition.getSolutionName());
        }
        this.solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
        if (this.solutionNameInput.getItemCount() > 0) {
            this.solutionNameInput.select(0);
        }
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), 128);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), 131072);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        this.solutionNameInput.setLayoutData(formData);

        this.button_Confirm = new Button(this.shell, 8);
        this.button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(0, SWTUtils.zoom(25));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        this.button_Confirm.setLayoutData(formData);
        // This object is the listener, so widgetSelected compares e.widget against the confirm
        // button before acting.
        this.button_Confirm.addSelectionListener(this);
        // With no solutions the combo text is blank, so confirm starts disabled and nothing in
        // this dialog enables it again.
        if (StringUtils.isBlank(this.solutionNameInput.getText())) {
            this.button_Confirm.setTouchEnabled(false);
            this.button_Confirm.setEnabled(false);
        }
        Button button_Cancel = new Button(this.shell, 8);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
        // Aligns the cancel button's bottom edge with the confirm button's bottom edge.
        formData.bottom = new FormAttachment(this.button_Confirm, 0, 1024);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                RecycleSolutionAction.this.shell.close();
            }
        });
        showInScreenCenter(this.shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Selection events from any other widget reach this method too and are ignored.
        if (this.button_Confirm == e.widget) {
            String appName = this.solutionNameInput.getText();
            // Blank names are rejected here as well, independent of the button's enabled state.
            if (StringUtils.isBlank(appName)) {
                MessageDialog.openInformation(this.shell, "提示", "请选择要销毁的应用");
                return;
            }
            // Any Throwable from recycleApp is logged and shown, and the shell stays open. Steps
            // that finished before the failure are not undone.
            try {
                recycleApp(appName);
                MessageDialog.openInformation(this.shell, "提示", String.format("已成功销毁应用【%s】", new Object[]{appName}));
                this.shell.close();
                // Listeners are told about the layer change only after a successful removal and
                // after the dialog has closed.
                JDTService.getInstance().notifyListeners("LayerChange");
            } catch (Throwable ex) {
                log.error(String.format("销毁应用%s错误", new Object[]{appName}), ex);
                MessageDialog.openError(this.shell, "提示", ex.getMessage());
            }
        }
    }

    /**
     * Dependency checks run before any file or database change, so a rejected solution is left
     * untouched. The later steps run strictly in sequence, and the first exception stops the rest.
     */
    private void recycleApp(String appName) throws Exception {
        List<SolutionPluginDefinition> pluginDefinitions = (ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)).getSolutionPlugins(appName);
        String[] pluginNames = pluginDefinitions.stream().map(plugin -> {
            return plugin.getName();
        }).toArray(i -> {
            return new String[i];
        });
        // For example, dependent plugins named a and b produce a message ending in "a,b".
        if (pluginNames.length > 0) {
            throw new RuntimeException(String.format("销毁的应用存在依赖的插件%s", new Object[]{String.join(",", pluginNames)}));
        }
        SolutionExtensionDefinition solutionExtension = (ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)).getSolutionExtension(appName);
        if (solutionExtension != null) {
            throw new RuntimeException("销毁的应用存在依赖的扩展");
        }

        SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
        // The parent of the solution's source root holds the .classpath and .project files edited
        // below.
        File sourceRoot = solutionLocator.getSolutionSourceRootDir(appName).getParentFile();
        File _classpathFile = new File(sourceRoot, ".classpath");
        Document classpathDocument = FileUtils.readFileToDocument(_classpathFile);
        Element rootElement = classpathDocument.getRootElement();

        List<Element> childElements = rootElement.elements();
        String pathValue = "";
        for (Element childElement : childElements) {
            pathValue = childElement.attribute("path").getStringValue();
            // For appName crm, this drops entries whose path is exactly "app_crm" or contains
            // "USER_LIBRARY/app_crm".
            if (pathValue.equals(new StringBuilder("app").append("_").append(appName).toString()) || pathValue.contains(String.format("%s/%s_%s", new Object[]{"USER_LIBRARY", "app", appName}))) {
                rootElement.remove(childElement);
            }
        }
        FileUtils.writeDocumentToFile(_classpathFile, classpathDocument);

        File _projectFile = new File(sourceRoot, ".project");
        Document projectDocument = FileUtils.readFileToDocument(_projectFile);
        // Selects the link element named app_<appName>_classes and removes it from
        // linkedResources.
        Element linkEl = (Element) projectDocument.selectSingleNode(String.format("//link[name='%s_%s_classes']", new Object[]{"app", appName}));
        Element linkedResourcesEl = (Element) projectDocument.selectSingleNode("//linkedResources");
        linkedResourcesEl.remove(linkEl);
        FileUtils.writeDocumentToFile(_projectFile, projectDocument);
        // syncExec runs the workspace refresh on the UI thread and waits for it, so the edited
        // files are refreshed before the user library is removed.
        Display.getDefault().syncExec(() -> {
            refreshLayerProject(new String[]{"LayerProject"});
        });

        UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
        // Removes the user library with the same app_<appName> name as the classpath entry dropped
        // above.
        manager.removeUserLibrary(new StringBuilder("app").append("_").append(appName).toString());

        // The source directory is deleted only after the metadata pointing at it has been
        // rewritten.
        File _javaDir = solutionLocator.getSolutionSourceRootDir(appName);
        if (_javaDir.exists()) {
            FileUtils.deleteDirectory(_javaDir);
        }
        SolutionDefinition solution = (ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolution(appName);
        // Table names come from entity file names minus ".xml", so the file crm.order.xml yields
        // crm.order.
        Map<String, File> tableFileMap = solution.getEntityFiles(EntityType.Table);
        Database database = getDatabase();
        String tableName = "";
        for (Map.Entry<String, File> entry : tableFileMap.entrySet()) {
            tableName = entry.getValue().getName().replace(".xml", "");
            // only tables owned by this application are dropped
            if (!tableName.contains(".") || !tableName.startsWith(appName)) {
                continue;
            }
            // Converts the dotted entity name to its database name, for example crm.sales.order
            // becomes crm_sales$order.
            tableName = getNodeDBName(tableName);
            database.dropTable(tableName);
        }
        File layerFile = solutionLocator.getSolutionRootDir(appName);
        File appFile = solutionLocator.getSolutionFile(appName);

        // Deletes the solution root directory and the solution file, throws if either survives,
        // and then refreshes the workspace.
        recycleRefreshDeleteFile(new File[]{layerFile, appFile});
        // The provided_lib folder lies under the Dravedor directory rather than the solution root.
        // An IOException here is ignored, so resolveSolutions still runs afterward.
        File solutionProvidedLib = new File(
                ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir()
                , String.format("Project/Server/LayerProject/provided_lib/%s/%s", "app", appName));
        if (solutionProvidedLib.exists()) {
            try {
                if (solutionProvidedLib.exists()) {
                    FileUtils.deleteDirectory(solutionProvidedLib);
                }
            } catch (IOException ex) {
            }
        }
        (ObjectContainer.getInstance(SolutionDefinitionManager.class)).resolveSolutions();
    }

    /**
     * Reads the dev_data_area property from DataArea.xml to pick the configuration file. For
     * example, the value dev selects dataArea.dev.xml. It then takes the hibernate connection URL,
     * username and password from its session-factory element.
     */
    private Database getDatabase() {
        File containerDir = (ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir();
        String devDataArea = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml"))
                .getRootElement().selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
        Document dataAreaConfigurationDocument = FileUtils.readFileToDocument(
                new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", new Object[]{devDataArea})));
        Element dataAreaConfigurationElement = dataAreaConfigurationDocument.getRootElement();
        Element sessionFactoryElement = (Element) dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");

        String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", new Object[]{"hibernate.connection.url"})).getText();
        String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", new Object[]{"hibernate.connection.username"})).getText();
        String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", new Object[]{"hibernate.connection.password"})).getText();

        // The ignore patterns from DesignerServer are passed through unchanged to the database
        // factory.
        return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
    }

    /**
     * A null array does nothing. Each project's refresh failure is caught on its own, so one
     * failing project does not stop the rest.
     */
    private void refreshLayerProject(String... projectNames) {
        if (projectNames != null) {
            for (String projectName : projectNames) {
                try {
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                    IProject project = root.getProject(projectName);
                    project.refreshLocal(2, null);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Each existing file or directory is deleted once. If it still exists afterward, an
     * IOException with its path aborts the remaining files. After the loop the method sleeps two
     * seconds, even when nothing was deleted, then refreshes LayerProject and DravedorERP on the
     * UI thread.
     */
    private void recycleRefreshDeleteFile(File... layerFiles) throws Exception {
        for (File file : layerFiles) {
            while (file.exists()) {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                } else {
                    file.delete();
                }
                if (file.exists()) {
                    throw new IOException(String.format("无法删除文件%s", new Object[]{file.getAbsolutePath()}));
                }
            }
        }
        TimeUnit.SECONDS.sleep(2L);
        Display.getDefault().syncExec(() -> {
            refreshLayerProject(new String[]{"LayerProject", "DravedorERP"});
        });
    }

    /**
     * Every dot except the last becomes an underscore, and the last becomes "$". So a.b.c gives
     * a_b$c, a.b gives a$b, and a name without dots is returned unchanged.
     */
    private String getNodeDBName(String nodeName) {
        if (nodeName.contains(".")) {
            int lastIndexOf = nodeName.lastIndexOf(".");
            return new StringBuilder(nodeName.substring(0, lastIndexOf).replace(".", "_")).append("$").append(nodeName.substring(lastIndexOf + 1)).toString();
        }
        return nodeName;
    }
}
