/*
 * Removes a solution plugin from an application through a modal SWT dialog and a fixed sequence of
 * model, database, project and file clean-up steps. run builds the dialog, lists applications from
 * the `.app` files in the app layer directory, and fills the plugin combo from
 * SolutionPluginDefinitionManager for the selected application, reloading it whenever that
 * selection changes. Confirming calls widgetSelected, which hands both names to recyclePlg.
 * recyclePlg refuses to continue if a source-mode extension promoted a plugin entity, strips
 * plugin nodes from extension files, drops plugin tables, columns and indexes in the dev database,
 * edits `.classpath` and `.project`, removes the user library, deletes plugin files and
 * re-resolves plugin definitions. The widget fields are set by run and read by widgetSelected, so
 * run must come first.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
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
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * 插件销毁
 */
public class RecycleSolutionPlugin extends WorkbenchWindowActionDelegateAdapter {
    
    /**
     * Created anew on each run; closed by Cancel or after a successful removal, and used as the
     * parent of every message dialog.
     */
    private Shell shell;
    /**
     * Kept so widgetSelected can tell, by identity, a Confirm click from other events reaching
     * this listener.
     */
    private Button buttonConfirm;
    /**
     * Read-only list of application names; its text is the appName passed to recyclePlg.
     */
    private Combo solutionNameInput;
    /**
     * Read-only list of plugin names for the selected application; its text is the plgName passed
     * to recyclePlg.
     */
    private Combo solutionPluginNameInput;
        
    @Override
    public void run(IAction action) {
        final Display display = Display.getCurrent();
        // APPLICATION_MODAL blocks input to other windows of the application while the dialog is
        // open; CLOSE gives it only a close button in the title bar.
        this.shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        this.shell.setText("销毁插件");
        FormLayout layout = new FormLayout();
        this.shell.setLayout(layout);
        this.shell.setSize(SWTUtils.zoom(250), SWTUtils.zoom(160));
        
        Color red = new Color(display, 255, 0, 0);
        File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
        // Each `.app` file directly inside this directory is offered as an application name.
        File appLayerFile = new File(dravedorDirFile,"/Project/Server/DravedorERP/WEB-INF/layers/app");

        Label solutionNameLabel = new Label(this.shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("应用名称");
        FormData formData = new FormData(); {
            formData.top = new FormAttachment(0, SWTUtils.zoom(20));
            formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        }
        solutionNameLabel.setLayoutData(formData);

        this.solutionNameInput = new Combo(this.shell, SWT.READ_ONLY);
        List<String> packageSolutions = new ArrayList<String>();        
        File[] solutionList = appLayerFile.listFiles();
        String solutionFileName = "";
        for (File solutionFile:solutionList) {
            solutionFileName = solutionFile.getName();
            // Only the last extension is cut, so "a.b.app" lists as "a.b" and names without ".app"
            // are ignored.
            if(solutionFileName.endsWith(".app")) {
                solutionFileName = solutionFileName.substring(0, solutionFileName.lastIndexOf("."));
                packageSolutions.add(solutionFileName);
            }
        }
        // Names appear in the order listFiles returns them, which java.io.File does not define.
        this.solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()])); 
        // Preselecting the first application lets the plugin combo be filled right below, before
        // any user choice.
        if (this.solutionNameInput.getItemCount() > 0) {
            this.solutionNameInput.select(0);
        }
        formData = new FormData(); {
            formData.height = SWTUtils.zoom(18);
            // Top is tied to the label's top with a negative offset so the taller combo lines up
            // with the label text.
            formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
            formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
            formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        }
        this.solutionNameInput.setLayoutData(formData);

        Label solutionPluginNameLabel = new Label(this.shell, SWT.SHADOW_NONE);
        solutionPluginNameLabel.setText("插件名称");
        formData = new FormData(); {
            // Placed a fixed gap below the first label and aligned with its left edge, so both
            // rows form one column.
            formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
            formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
        }
        solutionPluginNameLabel.setLayoutData(formData);

        this.solutionPluginNameInput = new Combo(this.shell, SWT.READ_ONLY);
        formData = new FormData(); {
            formData.height = SWTUtils.zoom(18);
            formData.top = new FormAttachment(solutionPluginNameLabel, -5, SWT.TOP);
            formData.left = new FormAttachment(solutionPluginNameLabel, 8, SWT.RIGHT);
            // Right edge follows the application combo, giving both combos the same right margin.
            formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        }
        this.solutionPluginNameInput.setLayoutData(formData); 

        String solutionName = solutionNameInput.getText();
        // Initial plugin list for the preselected application, mapped to names below.
        List<SolutionPluginDefinition> pluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        String[] pluginNames = pluginDefinitions.stream().map(plugin -> plugin.getName()).toArray(String[]::new);
        this.solutionPluginNameInput.setItems(pluginNames);        
        if (this.solutionPluginNameInput.getItemCount() > 0) {
            this.solutionPluginNameInput.select(0);
        }
        // Fires on every change of the application text; the plugin list is rebuilt each time so
        // no plugin of the previous application stays selectable.
        solutionNameInput.addModifyListener(e -> {
            String[] sourcePlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionNameInput.getText()).stream().map(plugin -> plugin.getName()).toArray(String[]::new);
            if (sourcePlugins == null || sourcePlugins.length == 0) {
                // With no plugins the list is emptied and nothing is selected, so Confirm then
                // hits the blank-name check.
                solutionPluginNameInput.setItems(new String[0]);
            } else {
                solutionPluginNameInput.setItems(sourcePlugins);
                if (solutionPluginNameInput.getItemCount() > 0) {
                    solutionPluginNameInput.select(0);
                }
            }
        });
        
        this.buttonConfirm = new Button(this.shell, SWT.PUSH);
        this.buttonConfirm.setText("确定");
        // FormData(width, height); Confirm ends at 45% of the width and Cancel starts at 55%, so
        // the pair sits centred with a gap.
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28)); {
            formData.right = new FormAttachment(45);
            formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        }
        this.buttonConfirm.setLayoutData(formData);
        // This instance is the listener, so Confirm is handled in widgetSelected.
        this.buttonConfirm.addSelectionListener(this);

        final Button buttonCancel = new Button(this.shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28)); {
            formData.left = new FormAttachment(55);
            // Bottom is tied to Confirm's bottom so the two buttons stay on one line.
            formData.bottom = new FormAttachment(this.buttonConfirm, 0, SWT.BOTTOM);
        }
        buttonCancel.setLayoutData(formData);      
        
        buttonCancel.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                RecycleSolutionPlugin.this.shell.close();
            }
        });
        showInScreenCenter(this.shell);
    }

    
    /**
     * Runs recyclePlg on the calling thread; on success it reports, closes the dialog and then
     * sends "LayerChange" to JDTService listeners. Any Throwable is logged and shown, and the
     * dialog stays open, with steps already done before the failure left in effect.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (this.buttonConfirm == e.widget) {
            String appName = solutionNameInput.getText();
            String plgName = solutionPluginNameInput.getText();
            // Both names are required; a blank one only shows an error and leaves the dialog open.
            if (StringUtils.isBlank(appName) || StringUtils.isBlank(plgName)) {
                MessageDialog.openError(this.shell, "提示", "请选择要销毁的插件");
                return;
            }            
            try {                
                recyclePlg(appName, plgName);
                MessageDialog.openInformation(this.shell, "提示", String.format("已成功销毁插件【%s】", plgName));
                this.shell.close();
                JDTService.getInstance().notifyListeners("LayerChange");
            } catch (Throwable ex) {
                log.error(String.format("销毁应用%s错误", appName), ex);
                MessageDialog.openError(this.shell, "提示", ex.getMessage());
            }
        }
    }

    /**
     * Maps a dotted node name to its database name: every dot before the last becomes "_", the
     * last becomes "$". For "crm.ext.Order", lastIndexOf gives 7, the prefix "crm.ext" becomes
     * "crm_ext", and the result is "crm_ext$Order"; a name with no dot is returned unchanged.
     */
    private String getNodeDBName(String nodeName) {
        if (nodeName.contains(".")) {
            int lastIndexOf = nodeName.lastIndexOf(".");
            String prex = nodeName.substring(0,lastIndexOf).replace(".", "_");
            return prex + "$" + nodeName.substring(lastIndexOf+1);
        }

        return nodeName;

    }

    /**
     * The plugin is looked up by plgName alone; appName only locates its source, model and library
     * directories. Steps run in order, and an exception stops the remaining ones.
     */
    private void recyclePlg(String appName, String plgName) throws Exception {
        SolutionPluginDefinition solutionPlugin = 
            ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(plgName);
        SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionPlugin.getSolutionName());
        // The promotion check runs over every entity type in its own loop before combineEntity
        // runs, so a promoted node stops the removal before any extension file is rewritten.
        if(solutionExtension != null && solutionExtension.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Source)) {
            for(EntityType type : EntityType.values()) {
                checkPromote(solutionPlugin.getName(), solutionExtension.getEntityDocumentMap(type));
            }
            for(EntityType type : EntityType.values()) {
                combineEntity(solutionPlugin.getName(), solutionExtension.getEntityFiles(type));
            }
        }


        //删除字段和索引
        Map<String, File> tableFileMap = solutionPlugin.getSolutionEntityFiles(EntityType.Table);
        // Connects to the dev data area database described by the container configuration.
        Database database = getDatabase();
        String tableName = "";
        for (Map.Entry<String, File> entry : tableFileMap.entrySet() ) {
            String xmlContent = FileUtils.readFileToString(entry.getValue());
            EntityNode entityNode = EntityNode.parse(xmlContent);
            tableName = getNodeDBName(entityNode.getName());
            // A table created in the plugin layer is dropped whole; for a table created in the app
            // layer only the plugin's columns and index items are undone.
            if ("plg".equals(entityNode.getCreatedLayer())) {
                database.dropTable(tableName);
            } else if ("app".equals(entityNode.getCreatedLayer())) {
                List<GOTNode> tableFields = entityNode.selectNodes("./TableFields/TableField");
                Table table = database.readerTable(tableName);
                for (GOTNode tableField : tableFields) {
                    // Fields the plugin did not modify are left alone.
                    if (!tableField.getModifiedLayer().equals("plg")){
                        continue;
                    }
                    // Column name: the plugin name with dots made "_", then "$", then the field
                    // name minus the plugin prefix and one separator. For plgName "a.b" and field
                    // "a.b.qty", substring(4) gives "qty" and the column is "a_b$qty".
                    String tableFieldName = plgName.replace(".", "_") + "$" + tableField.getName().substring(plgName.length() + 1);
                    TableField field = table.getTableFieldByName(tableFieldName);
                    // A field created in the app layer is kept even when the plugin modified it,
                    // so only plugin-created columns are dropped.
                    if (tableField.getCreatedLayer().equals("app")) {
                        continue;
                    }
                    // Columns missing from the table model or the database are skipped instead of
                    // dropped.
                    if (field == null || !database.exitColumn(field)) {
                        continue;
                    }
                    database.dropColumn(field);
                }


                // An index with any item modified by the plugin is dropped, then rebuilt from only
                // the items both created and modified in the app layer; if there are none, it
                // stays dropped.
                List<GOTNode> tableIndexs = entityNode.selectNodes("./TableIndexes/TableIndex");
                for (GOTNode tableIndex : tableIndexs) {
                    List<GOTNode> tableIndexItems = tableIndex.selectNodes("./TableIndexItem[@modifiedLayer = 'plg']");
                    if (tableIndexItems.isEmpty()) {
                        continue;
                    }
                    TableIndex index = table.getTableIndexByName(getNodeDBName(tableIndex.getName()));
                    if (index == null || !database.exitIndex(index)) {
                        continue;
                    }
                    database.dropIndex(index);
                    tableIndexItems = tableIndex.selectNodes("./TableIndexItem[@createdLayer ='app' and @modifiedLayer = 'app']");
                    if (tableIndexItems.isEmpty()) {
                        continue;
                    }
                    // The rebuilt index copies id, name, primary-key flag, table and uniqueness
                    // from the dropped one, so only its field list changes.
                    TableIndex clone = new TableIndex();
                    clone.setIndexId(index.getIndexId());
                    clone.setIndexName(index.getIndexName());
                    clone.setPrimarykey(index.isPrimarykey());
                    clone.setTableId(index.getTableId());
                    clone.setTableName(index.getTableName());
                    clone.setUnique(index.isUnique());
                    for (GOTNode tableIndexItem : tableIndexItems){
                        clone.addIndexField(tableIndexItem.getName());
                    }
                    database.createIndex(clone);
                }

            }
        }
        // Tables from the plugin's own entity files, named after the file: "crm.Lead.xml" becomes
        // "crm$Lead". Each is dropped only if it still exists, because the loop above may already
        // have dropped it.
        Map<String, File> pluginTables = solutionPlugin.getEntityFiles(EntityType.Table);
        for (String tableId : pluginTables.keySet()) {
            File file = pluginTables.get(tableId);
            tableName = getNodeDBName(file.getName().replace(".xml",""));
            if (database.exitTable(tableName))
                database.dropTable(tableName);
        }
        
        SolutionPluginLocator pluginLocator = 
            ObjectContainer.getInstance(SolutionPluginLocator.class);
        // The `.classpath` and `.project` files sit in the parent of the plugin source root.
        File sourceRoot = pluginLocator.getSolutionPluginSourceRootDir(appName, plgName).getParentFile();
        File classpathFile = new File(sourceRoot,".classpath");
        Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
        Element rootElement = classpathDocument.getRootElement();
        List<Element> childElements = rootElement.elements();
        String pathValue = "";
        for (Element childElement : childElements) {
            pathValue = childElement.attribute("path").getStringValue();
            // Removes the entry named "plg_<plugin>" and any user-library entry for that plugin,
            // leaving other plugins' entries in place.
            if(pathValue.equals("plg_"+plgName) || pathValue.contains(String.format("USER_LIBRARY/plg_%s", plgName))) {
                rootElement.remove(childElement);
            }
        }
        FileUtils.writeDocumentToFile(classpathFile, classpathDocument);
        File projectFile = new File(sourceRoot,".project");
        Document projectDocument = FileUtils.readFileToDocument(projectFile);
        // The linked folder "plg_<plugin>_classes" is removed from the project's linkedResources.
        Element linkEl = (Element)projectDocument.selectSingleNode(String.format("//link[name='plg_%s_classes']",plgName));
        Element linkedResourcesEl =  (Element)projectDocument.selectSingleNode("//linkedResources");
        linkedResourcesEl.remove(linkEl);
        FileUtils.writeDocumentToFile(projectFile, projectDocument);
        // Runs the refresh on the display thread and waits for it, so the workspace picks up the
        // edited project files before the user library is removed.
        Display.getDefault().syncExec(() -> {
        	refreshLayerProject("LayerProject");
        });
        
        
        UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
        // Removes the JDT user library matching the classpath entry removed above.
        manager.removeUserLibrary("plg_"+plgName);

        // The plugin source directory is deleted only if it is present.
        File javaDir = pluginLocator.getSolutionPluginSourceRootDir(appName, plgName);
        if (javaDir.exists()){
            FileUtils.deleteDirectory(javaDir);
        }
        File layerFile = pluginLocator.getSolutionPluginModelDir(appName, plgName).getParentFile();
        File plgFile = new File(FrameworkEnvironment.getDravedorDir(),String.format("/Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s.plugin",appName, plgName));
        // Deletes the model directory's parent and the `.plugin` descriptor, failing if either
        // cannot be removed.
        recycleRefreshDeleteFile(layerFile, plgFile);
        File providedLib = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s/%s/%s", "plg", appName,plgName));
        if (providedLib.exists()) {
            // Failures here are ignored, so leftover provided libraries do not stop the final
            // re-resolve.
            try {
                FileUtils.deleteDirectory(providedLib);
            } catch (IOException e) {
            }
        }
        // Plugin definitions are re-resolved only after the files are gone.
        ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
    }
    /**
     * Checks each extension entity's XML text; a root created in the plugin layer whose id starts
     * with plgName + "." means the extension promoted a plugin entity, and the removal must not go
     * on. The "." suffix makes "crm" match "crm.Lead" but not "crmx.Lead".
     */
    private void checkPromote(String plgName,Map<String, String> extMaps) {
        for(String entityId : extMaps.keySet()) {

            try {
                Element extEle = DocumentHelper.parseText(extMaps.get(entityId)).getRootElement();
                if("plg".equals(extEle.attributeValue("createdLayer"))) {
                    if (extEle.attributeValue("id").startsWith(plgName+".")){
                        throw new RuntimeException(String.format("扩展提升了【%s】,请回滚后再进行销毁",extEle.attributeValue("name")));
                    }
                }
            } catch (DocumentException e) {
                // Unparsable XML also aborts the removal, naming the entity id.
                throw new RuntimeException(String.format("解析实体节点%s时出现异常",entityId));
            }

        }
    }
    /**
     * Detaches from each extension file every element created in the plugin layer whose id starts
     * with plgName + "." and rewrites the file only when something was removed. A failure on one
     * file is logged and the next file is still processed.
     */
    private void combineEntity(String plgName, Map<String, File> extMaps) {

        for(String entityId : extMaps.keySet()) {
            boolean modify = false;
            try {
                Element extEle = FileUtils.readFileToDocument(extMaps.get(entityId)).getRootElement();
                // Entities created by the extension layer itself are skipped whole.
                if ("ext".equals(extEle.attributeValue("createdLayer"))) {
                    continue;
                }
                // The XPath starts at the document root, so it finds matches at any depth, root
                // included.
                List<Element> nodes = extEle.selectNodes("//*[@createdLayer='plg']");
                for (Element node : nodes) {
                    if (node.attributeValue("id") == null)
                        continue;
                    if(node.attributeValue("id").startsWith(plgName+".")) {
                        // The root element has no parent, so only nested matches are detached.
                        if(node.getParent() != null) {
                            node.getParent().remove(node);
                            modify = true;
                        }
                    }
                }
                if(modify) {
                    FileUtils.writeDocumentToFile(extMaps.get(entityId), extEle.getDocument());
                }
            } catch (Exception e) {
                log.error("拟合ext提升节点时出现异常",e);
            }
        }

    }

    /**
     * Two-step lookup: DataArea.xml names the dev data area, and that area's file
     * dataArea.<name>.xml supplies the hibernate connection URL, user and password. The database
     * is created with DesignerServer.db_ignoreRegexs.
     */
    private Database getDatabase() {
        File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
        
        File dataAreaConfigurationFile = new File(containerDir,"/WEB-INF/config/DataArea.xml");
        Element documentElement = 
            FileUtils.readFileToDocument(dataAreaConfigurationFile).getRootElement();
        String devDataArea = 
            documentElement.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
        
        File dataAreaFile = new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
        Element dataAreaConfigurationElement = 
            FileUtils.readFileToDocument(dataAreaFile).getRootElement();
        Element sessionFactoryElement = (Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
        String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
        String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
        String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();

        return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword,DesignerServer.db_ignoreRegexs);
    }

    /**
     * Refreshes each named workspace project to full depth; a failure on one project is swallowed
     * and the others are still refreshed, and a null array does nothing.
     */
    private void refreshLayerProject(String... projectNames) {
        if (projectNames != null) {
            for (String projectName : projectNames) {
                try {
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                    IProject project = root.getProject(projectName);
                    project.refreshLocal(IProject.DEPTH_INFINITE, null);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Deletes each file or directory and throws at once if it still exists after one attempt, so
     * the loop body runs at most once per file. Then it waits two seconds before refreshing
     * LayerProject and DravedorERP on the display thread.
     */
    private void recycleRefreshDeleteFile(File... layerFiles) throws Exception{
        for (File file : layerFiles) {
            while (file.exists()) {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                } else {
                    file.delete();
                }
                if (file.exists()) {
                    throw new IOException(String.format("无法删除文件%s", file.getAbsolutePath()));
                }
            }
        }
        // The calling thread sleeps two seconds before the workspace refresh.
        TimeUnit.SECONDS.sleep(2);
        Display.getDefault().syncExec(() -> {
            refreshLayerProject("LayerProject","DravedorERP");
        });
    }





}
