/*
 * Shows a modal dialog for installing a plugin into one of the solutions deployed in Package mode,
 * then deploys it on a worker thread. The user either picks a local .plugin archive, whose
 * embedded ApplicationPlugin.xml supplies the name and version, or picks a plugin and version
 * through the market dialogs, after which downloadPluginFile fetches the archive into a temp
 * folder. doDeploy then refuses duplicates, checks the archive and its references, and copies it
 * into the server's plg layer folder. After that it merges the plugin into a Source-mode
 * extension, runs the IDE project step, and lastly createTable adds tables, columns and indexes
 * inside one database transaction. On the worker thread every UI access goes through
 * Display.syncExec or asyncExec.
 */
package dravedor.gdt.actions.plugin;

import com.alibaba.fastjson.JSONObject;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.PluginMarket;
import dravedor.gdt.market.PluginVersion;
import dravedor.gdt.ui.NodeRelationErrorDialog;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.DeployReferenceCheck;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * The shell and widget fields are shared by run, switchType, resetAll and the OK handler, so run
 * must have built them before any of the others is used.
 */
public class DeploySolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

    private static Logger log = Logger.getLogger(DeploySolutionPluginAction.class);
    
    /**
     * Created anew on each run; it is also the parent of every message box opened during
     * deployment.
     */
    private Shell shell;
    
    /**
     * Holds the path of the chosen local archive; its modify listener first clears the name and
     * version, then unpacks and checks the archive.
     */
    private StringEditor solutionPluginFileEditor;
    
    /**
     * Lists the Package-mode solutions; its value is handed to the market picker and must match
     * the solutionName inside a local archive.
     */
    private ComboEditor solutionNameEditor;
    
    /**
     * Read-only name taken from a local archive; in offline mode this is the name doDeploy
     * installs under.
     */
    private StringEditor solutionPluginNameEditor;
    
    /**
     * Online mode only: the text shows the market plugin name and the widget data carries the
     * market appPluginId, which versionBrowse reads and which is passed on to downloadPluginFile.
     */
    private StringEditor pluginIdEditor;
    
    /**
     * Online mode only: the version picked in the PluginVersion dialog, sent to the download as
     * versionId.
     */
    private StringEditor pluginVersionEditor;
    
    private StringEditor solutionPluginVersionEditor;
    
    /**
     * officeButton and onlineButton work as a radio pair; each stores a Boolean in its widget data
     * with exactly one true, and that flag, not the image, decides the mode.
     */
    private ImageButton officeButton;
    
    private ImageButton onlineButton;
    
    private Button versionBrowse;
    
    private Button browse;
    
    /**
     * Hidden except while a deployment is running.
     */
    private ProgressBar progressBar;
    
    /**
     * Builds the whole dialog each time the action runs; nothing is kept between runs except what
     * the fields are reassigned to here.
     */
    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // APPLICATION_MODAL blocks the rest of the workbench while the dialog is open; this and
        // every later size and offset go through SWTUtils.zoom.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("安装插件");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(250));
        
        Label l_deployTypeLabel = new Label(shell,SWT.NONE);
        l_deployTypeLabel.setText("安装类型");
        FormData fd  = new FormData();
        fd.top = new FormAttachment(0,SWTUtils.zoom(10));
        fd.left = new FormAttachment(0,SWTUtils.zoom(22));
        l_deployTypeLabel.setLayoutData(fd);
        
        officeButton = new ImageButton(shell, Images.loadImage("/select/select_ON.png"),
                Images.loadImage("/select/select_ON.png"));
        fd =  new FormData();
        fd.top = new FormAttachment(l_deployTypeLabel,0,SWT.TOP);
        fd.left = new FormAttachment(l_deployTypeLabel,SWTUtils.zoom(6),SWT.RIGHT);
        // Offline via officeButton is the starting mode: this flag starts true and onlineButton's
        // starts false, matching the ON and off images.
        officeButton.setData(true);
        officeButton.setLayoutData(fd);
        officeButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each click toggles the mode whichever button is hit: with officeButton true and
                // onlineButton false, clicking here makes onlineButton true and officeButton
                // false, and a second click restores the first pair; switchType then redraws from
                // the flags.
                boolean select = (boolean) officeButton.getData();
                onlineButton.setData(select);
                officeButton.setData(!select);
                switchType();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        // drop the hover listeners so the radio image is not swapped on mouse enter/exit
        Listener[] l = officeButton.getListeners(SWT.MouseExit);
        for (Listener listener : l) {
            officeButton.removeListener(SWT.MouseExit, listener);
        }
        l =officeButton.getListeners(SWT.MouseEnter);
        for (Listener listener : l) {
            officeButton.removeListener(SWT.MouseEnter, listener);
        }
        
        Label l_officeLabel = new Label(shell,SWT.NONE);
        l_officeLabel.setText("离线");
        fd= new FormData();
        fd.top = new FormAttachment(officeButton,SWTUtils.zoom(1), SWT.TOP);
        fd.left = new FormAttachment(officeButton,SWTUtils.zoom(5),SWT.RIGHT);
        l_officeLabel.setLayoutData(fd);
        
        onlineButton = new ImageButton(shell, Images.loadImage("/select/select_off.png"),
                Images.loadImage("/select/select_off.png"));
        fd =  new FormData();
        fd.top = new FormAttachment(officeButton,0,SWT.TOP);
        fd.left = new FormAttachment(l_officeLabel,SWTUtils.zoom(26),SWT.RIGHT);
        onlineButton.setData(false);
        onlineButton.setLayoutData(fd);
        onlineButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Mirror of the officeButton handler: clicking while onlineButton is false makes
                // it true and officeButton false; clicking while it is already true flips back to
                // officeButton.
                boolean select = (boolean) onlineButton.getData();
                officeButton.setData(select);
                onlineButton.setData(!select);
                switchType();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        // Same hover removal as on officeButton, so the images change only through switchType.
        Listener[] ls = onlineButton.getListeners(SWT.MouseExit);
        for (Listener listener : ls) {
            onlineButton.removeListener(SWT.MouseExit, listener);
        }
        ls =onlineButton.getListeners(SWT.MouseEnter);
        for (Listener listener : ls) {
            onlineButton.removeListener(SWT.MouseEnter, listener);
        }
        
        Label l_onlineLabel = new Label(shell,SWT.NONE);
        l_onlineLabel.setText("在线");
        fd= new FormData();
        fd.top = new FormAttachment(onlineButton,SWTUtils.zoom(2), SWT.TOP);
        fd.left = new FormAttachment(onlineButton,SWTUtils.zoom(5), SWT.RIGHT);
        l_onlineLabel.setLayoutData(fd);
        
        
        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setWidth(SWTUtils.zoom(182));
        fd = new FormData();
        fd.top = new FormAttachment(l_deployTypeLabel, SWTUtils.zoom(15), SWT.BOTTOM);
        fd.left = new FormAttachment(0, SWTUtils.zoom(16));
        solutionNameEditor.setLayoutData(fd);
        solutionNameEditor.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // A chosen file is cleared whenever the solution changes because the file listener
                // checks the archive against the selected solution; browsing is enabled only while
                // a solution is set.
                solutionPluginFileEditor.setValue("");
                if (StringUtils.isBlank(solutionNameEditor.getValue())) {
                    browse.setEnabled(false);
                } else {
                    browse.setEnabled(true);;
                }
            }
        });
        
        // Tooltip-only icon; it has no selection listener.
        ImageButton help = new ImageButton(shell, Images.loadImage("info.png"), Images.loadImage("info.png"));
        help.setToolTipText("只有二进制的应用可以安装插件");
        fd = new FormData();
        fd.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(3), SWT.TOP);
        fd.left = new FormAttachment(solutionNameEditor, SWTUtils.zoom(5), SWT.RIGHT);
        help.setLayoutData(fd);
        
        // Placed on the same anchor as solutionPluginFileEditor; switchType keeps exactly one of
        // the two visible.
        pluginIdEditor = new StringEditor(shell, "插件名称");
        pluginIdEditor.setWidth(SWTUtils.zoom(200));
        pluginIdEditor.setEditable(false);
        pluginIdEditor.setVisible(false);
        fd = new FormData();
        fd.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(15));
        fd.left = new FormAttachment(solutionNameEditor, SWTUtils.zoom(-2), SWT.LEFT);
        pluginIdEditor.setLayoutData(fd);
        pluginIdEditor.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // A different plugin makes any earlier version stale, so the version is cleared,
                // and versionBrowse is enabled only while a plugin is set.
                pluginVersionEditor.setValue("");
                if (StringUtils.isBlank(pluginIdEditor.getValue())) {
                    versionBrowse.setEnabled(false);
                } else {
                    versionBrowse.setEnabled(true);;
                }
            }
        });
        
        solutionPluginFileEditor = new StringEditor(shell, "插件文件");
        solutionPluginFileEditor.setWidth(SWTUtils.zoom(200));
        solutionPluginFileEditor.setEditable(false);
        fd = new FormData();
        fd.top = new FormAttachment(solutionNameEditor,  SWTUtils.zoom(15));
        fd.left = new FormAttachment(solutionNameEditor, SWTUtils.zoom(-2), SWT.LEFT);
        solutionPluginFileEditor.setLayoutData(fd);
        solutionPluginFileEditor.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Clearing first means a failed or mismatched archive leaves no stale name or
                // version behind.
                solutionPluginNameEditor.setValue("");
                solutionPluginVersionEditor.setValue("");
                
                
                // An empty path, for example after resetAll or a solution change, just leaves the
                // fields cleared.
                if (StringUtils.isBlank(solutionPluginFileEditor.getValue())) {
                    return ;
                }
                File solutionFile = new File(solutionPluginFileEditor.getValue());
                // The archive is unpacked into a fresh temporary folder that the finally block
                // deletes on every path.
                File tempDir = FileUtils.mkTempDir();
                try {
                    ZipUtils.unZipFiles(solutionFile, tempDir);
                    // Takes the first .got file under model; if the folder or such a file is
                    // missing, this lookup throws and the catch below reports a format error.
                    File solutionGOTPackageFile = new File(tempDir, "/model").listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".got");
                        }
                    })[0];
                    try(ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile);){
                        // The descriptor is read from inside the .got package, whereas
                        // checkPluginFile looks for it at the top of the .plugin archive.
                        ZipEntry entry = gotZIPFile.getEntry("ApplicationPlugin.xml");
                        try(InputStream inputStream = gotZIPFile.getInputStream(entry);){
                            Document document = DocumentHelper.parseText(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
                            String solutionName = document.getRootElement().elementText("solutionName");
                            // The plugin must target the selected solution; an archive whose
                            // solutionName names another solution has its path cleared and the
                            // message shows that other solution's name.
                            if (solutionNameEditor.getValue().equals(solutionName)) {
                                String solutionPluginName = document.getRootElement().elementText("name");
                                solutionPluginNameEditor.setValue(solutionPluginName);
                                solutionPluginVersionEditor.setValue(document.getRootElement().elementText("version"));
                            } else {
                                solutionPluginFileEditor.setValue("");
                                MessageDialog.openInformation(shell, "提示", String.format("上传文件为【%s】的插件, 与当前选择应用不符", solutionName));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while unpacking or parsing is logged and shown as a format
                    // error, with the name and version left cleared.
                    log.warn("插件文件格式错误", e);
                    MessageDialog.openInformation(shell, "提示", "插件文件格式错误");
                }finally {
                    try {
                        // Failures while deleting the temp folder are ignored, so they cannot
                        // replace the result already shown.
                        FileUtils.deleteDirectory(tempDir);
                    } catch (IOException e) {  
                    }
                }
            }
        });
        
        
        // One button serves both modes, a market picker online and a file chooser offline; it
        // starts disabled and is enabled once a solution is selected.
        browse = new Button(shell,SWT.PUSH) ; 
        browse.setText("浏览..."); 
        browse.setFocus(); 
        browse.setEnabled(false);
        browse.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {
                
                // The picker is given the selected solution name; when it returns null the fields
                // stay unchanged.
                if ((boolean) onlineButton.getData()) {
                    PluginMarket dialog = new PluginMarket(solutionNameEditor.getValue(), null);
                    Map<String, String> data = dialog.open();
                    if (data != null) {
                        // The display name goes into the text and the market id into the widget
                        // data, where versionBrowse and the OK handler read it.
                        pluginIdEditor.setValue(data.get("plgName"));
                        pluginIdEditor.setData(data.get("appPluginId"));
                    }
                } else {
                    FileDialog dialog = new FileDialog(shell);
                    dialog.setFilterExtensions(new String[]{"*.plugin"});
                    dialog.setText("插件文件");
                    String path = dialog.open();
                    
                    // Only an existing regular file is accepted; its full path also becomes the
                    // tooltip so long paths can be read.
                    if (StringUtils.isNotBlank(path)) {
                        File solutionFile = new File(path);
                        if (solutionFile.exists() && solutionFile.isFile()) {
                            solutionPluginFileEditor.setValue(path);
                            solutionPluginFileEditor.setToolTipText(solutionPluginFileEditor.getValue());
                        } else {
                            MessageDialog.openInformation(shell, "提示", "无效的插件文件");
                        }
                    }
                }
            }  
        });
        
        fd = new FormData();
        fd.width = SWTUtils.zoom(60);
        fd.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(-3), SWT.TOP);
        fd.left = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(5));
        browse.setLayoutData(fd); 
        
        pluginVersionEditor = new StringEditor(shell, "插件版本");
        pluginVersionEditor.setEditable(false);
        pluginVersionEditor.setVisible(false);
        pluginVersionEditor.setWidth(SWTUtils.zoom(200));
        fd = new FormData();
        fd.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(15));
        fd.left = new FormAttachment(solutionPluginFileEditor, 0, SWT.LEFT);
        pluginVersionEditor.setLayoutData(fd);
        
        // Does something only in online mode, the only mode where switchType makes it visible.
        versionBrowse = new Button(shell,SWT.PUSH) ; 
        versionBrowse.setText("浏览..."); 
        versionBrowse.setFocus(); 
        versionBrowse.setEnabled(false);
        versionBrowse.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {
                
                if ((boolean) onlineButton.getData()) {
                    // The id comes from the widget data set by the market picker, not from the
                    // displayed name.
                    PluginVersion pluginVersion = new PluginVersion(((String)pluginIdEditor.getData()));
                    Map<String, String> data = pluginVersion.open();
                    if (data != null) {
                        pluginVersionEditor.setValue(data.get("version"));
                    }
                }
            }  
        });
        fd = new FormData();
        fd.width = SWTUtils.zoom(60);
        fd.top = new FormAttachment(pluginVersionEditor, SWTUtils.zoom(-3), SWT.TOP);
        fd.left = new FormAttachment(pluginVersionEditor, SWTUtils.zoom(5));
        versionBrowse.setVisible(false);
        versionBrowse.setLayoutData(fd); 
        
        // Visible in both modes but filled only from a local archive.
        solutionPluginNameEditor = new StringEditor(shell, "插件名称");
        solutionPluginNameEditor.setEditable(false);
        solutionPluginNameEditor.setWidth(SWTUtils.zoom(200));
        fd = new FormData();
        fd.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(15));
        fd.left = new FormAttachment(solutionPluginFileEditor, 0, SWT.LEFT);
        solutionPluginNameEditor.setLayoutData(fd);
        
        solutionPluginVersionEditor = new StringEditor(shell, "插件版本");
        solutionPluginVersionEditor.setWidth(SWTUtils.zoom(200));
        solutionPluginVersionEditor.setEditable(false);
        fd = new FormData();
        fd.top = new FormAttachment(solutionPluginNameEditor, SWTUtils.zoom(15));
        fd.left = new FormAttachment(solutionPluginNameEditor, 0, SWT.LEFT);
        solutionPluginVersionEditor.setLayoutData(fd);
        
        // OK is wired to this action's own widgetSelected, which validates the inputs and starts
        // deployment.
        Button ok = new Button(shell,SWT.PUSH) ; 
        ok.setText("确定"); 
        fd = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
        // Anchored 10 pixels above the bottom edge; Cancel aligns its top to this button.
        fd.bottom = new FormAttachment(100, -10);
        fd.left = new FormAttachment(SWTUtils.zoom(20));
        ok.setLayoutData(fd); 
        ok.addSelectionListener(this);
        
        Button cancel = new Button(shell,SWT.PUSH) ; 
        cancel.setText("取消"); 
        fd  = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
        fd.top = new FormAttachment(ok, 0, SWT.TOP);
        fd.left = new FormAttachment(ok, SWTUtils.zoom(40));
        cancel.setLayoutData(fd); 
        cancel.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }  
        });
        
        
        // Indeterminate style, so it only shows that work is running; it spans the full width in a
        // thin strip at the bottom.
        progressBar = new ProgressBar(shell, SWT.INDETERMINATE | SWT.HORIZONTAL);
        fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(100, SWTUtils.zoom(-5));
        fd.bottom = new FormAttachment(100);
        progressBar.setLayoutData(fd);
        progressBar.setVisible(false);
        
        
        // Only solutions in Package deployment mode are offered. Filling the combo waits until
        // every widget its modify listener touches exists; the first solution is preselected, and
        // with none the combo stays empty and browse stays disabled.
        String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolutions()
                .stream()
                .filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package)
                .map(solution -> solution.getSolutionName())
                .toArray(size -> new String[size]);
        
        if (binarySolutions != null && binarySolutions.length != 0) {
            solutionNameEditor.setItems(binarySolutions);
            solutionNameEditor.setValue(binarySolutions[0]);
            browse.setEnabled(true);
        } else {
            solutionNameEditor.setItems();
            solutionNameEditor.setValue("");
        }
        
        showInScreenCenter(shell);
    }
    
    /**
     * Applies the mode held in the buttons' data flags: swaps the radio images, shows the online
     * or offline fields and resizes the shell, 220 high online and 250 offline. Entering online
     * mode only warns, without blocking, when MarketUtil.isAvailable is false.
     */
    private void switchType() {
        if ((boolean) onlineButton.getData()) {
            onlineButton.setImage(Images.loadImage("/select/select_ON.png"));
            officeButton.setImage(Images.loadImage("/select/select_off.png"));
            
            solutionPluginFileEditor.setVisible(false);
            solutionPluginVersionEditor.setVisible(false);
            
            pluginIdEditor.setVisible(true);
            pluginVersionEditor.setVisible(true);
            versionBrowse.setVisible(true);
            
            shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(220));
            
            if (!MarketUtil.isAvailable()) {
                MessageDialog.openWarning(shell, "提示", "应用市场账号信息未设置或设置错误，无法进行在线安装");
            }
        } else {
            officeButton.setImage(Images.loadImage("/select/select_ON.png"));
            onlineButton.setImage(Images.loadImage("/select/select_off.png"));
            
            solutionPluginFileEditor.setVisible(true);
            solutionPluginVersionEditor.setVisible(true);
            
            pluginIdEditor.setVisible(false);
            pluginVersionEditor.setVisible(false);
            versionBrowse.setVisible(false);
            
            shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(250));
        }
    }

    /**
     * Handles OK. Every widget value is read here on the UI thread, since SWT widgets may only be
     * touched from it; the worker thread below uses these captured locals and wraps each UI update
     * in syncExec.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        boolean online = (boolean) onlineButton.getData();
        String solutionName = solutionNameEditor.getValue();
        File solutionPluginFile = new File(solutionPluginFileEditor.getValue());
        // Online, the installed name is the market display name, and the id and version come from
        // the pickers; offline, pluginId and version are not used.
        String solutionPluginName = online ? pluginIdEditor.getValue() : solutionPluginNameEditor.getValue();
        String pluginId = online ? (String) pluginIdEditor.getData() : "";
        String version = online ? pluginVersionEditor.getValue() : ""; 
        
        // Checks run in order and stop at the first failure: solution name, plugin name, then the
        // file's existence offline or a chosen version online.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openError(shell, "提示", "应用名称为空");
            return;
        }
        
        if (StringUtils.isBlank(solutionPluginName)) {
            MessageDialog.openError(shell, "提示", "未选择插件文件");
            return;
        }
        
        if(!online){
            if(!solutionPluginFile.exists()){
                MessageDialog.openError(shell, "提示", "插件文件不存在");
                return;
            }
        } else {
            if (StringUtils.isBlank(version)) {
                MessageDialog.openError(shell, "提示", "未选中插件版本");
                return;
            }
        }
        
        
        // Deployment, including any download, runs off the UI thread so the dialog stays
        // responsive; the bar is shown first and hidden again on each return path below.
        new Thread(() -> {
            boolean deploy = false;
            Display.getDefault().syncExec(() -> {
                //显示进度条
                progressBar.setVisible(true);
            });
            
            if (online) {
                File pluginFile = null;
                try{
                    // An exception here, such as a non-zero errcode from the market, is shown with
                    // its message; a null result means the market answered with a status other
                    // than 200.
                    pluginFile = downloadPluginFile(solutionPluginName, pluginId, version);
                }catch(Exception e1){
                    String msg = e1.getMessage();
                    Display.getDefault().syncExec(() -> {
                        progressBar.setVisible(false);
                        MessageDialog.openError(
                                shell,
                                "下载失败", 
                                new StringBuilder("获取应用的源包文件失败:").append(msg).toString());
                    });
                    return;
                }
                
                if(pluginFile == null){
                    Display.getDefault().syncExec(() -> {
                        progressBar.setVisible(false);
                        MessageDialog.openError(shell, "下载失败", "获取插件的源包文件失败");
                    });
                    return ;
                }
                // The downloaded temp file is named after solutionPluginName with a .plugin
                // suffix, which is what checkPluginFile requires.
                deploy = doDeploy(solutionName, solutionPluginName, pluginFile, progressBar, shell);
            } else {
                deploy = doDeploy(solutionName, solutionPluginName, solutionPluginFile, progressBar, shell);
            }
            
            if (deploy) {
                // On success the user either continues, which clears the plugin inputs for another
                // install, or closes the dialog.
                Display.getDefault().syncExec(() -> {
                    progressBar.setVisible(false);
                    //弹窗提示结束
                    boolean confirm = MessageDialog.openConfirm(shell, "提示", "插件部署完成，是否继续安装？");
                    if (confirm) {
                        resetAll();
                    } else {
                        shell.close();
                    }
                });
            } else {
                // Every false return from doDeploy has already shown its own message, so only the
                // bar is hidden here.
                Display.getDefault().syncExec(() -> {
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }
    
    /**
     * Throws a RuntimeException whose message the caller shows, checking in order that the file
     * exists, that its name ends in .plugin, and that it opens as a ZIP with ApplicationPlugin.xml
     * at its root; true is returned only when all pass.
     */
    private static boolean checkPluginFile(File solutionPluginFile) {
        if (!solutionPluginFile.exists()) {
            throw new RuntimeException("插件文件不存在");
        }
        
        if (!solutionPluginFile.getName().endsWith(".plugin")) {
            throw new RuntimeException("无效的插件文件格式");
        }
        
        // A file that is not a valid ZIP raises an IOException here, reported as a parse failure
        // with the cause kept.
        try(ZipFile zipFile = new ZipFile(solutionPluginFile);){
            ZipEntry entry = zipFile.getEntry("ApplicationPlugin.xml");
            if (entry == null) {
                throw new RuntimeException("插件文件版本不兼容，缺少ApplicationPlugin.xml文件");
            }
        } catch (IOException e) {
            throw new RuntimeException("解析插件文件时出现异常",  e);
        }
        
        return true;        
    }

    /**
     * Installs one plugin and returns whether it succeeded, showing each failure itself through
     * the given shell after hiding progressBar. Every dialog goes through Display.syncExec or
     * asyncExec, so it can run on a worker thread.
     */
    public static boolean doDeploy(String solutionName, String solutionPluginName, File solutionPluginFile,
            ProgressBar progressBar, Shell shell) {
        // An existing archive at layers/plg/<solution>/<plugin>.plugin counts as installed, so the
        // same name cannot be installed twice for one solution.
        if (pluginExit(solutionName, solutionPluginName)) {
            Display.getDefault().syncExec(() -> {
                progressBar.setVisible(false);
                MessageDialog.openError(shell, "提示", "插件已部署，不允许重复安装");
            });
            return false;
        }
        
        try {
            checkPluginFile(solutionPluginFile);
        } catch (Exception e) {
            Display.getDefault().syncExec(() -> {
                progressBar.setVisible(false);
                MessageDialog.openError(shell, "提示", e.getMessage());
            });
            return false;
        }
        
        // For solution Sales and plugin Ext1 this gives .../WEB-INF/layers/plg/Sales/Ext1.plugin,
        // the same file pluginExit checks.
        File targetSolutionPluginFile = new File(
                FrameworkEnvironment.getDravedorDir(),
                
                String.format(
                        "Project/Server/DravedorERP/WEB-INF/layers/%s/%s/%s", 
                        "plg",
                        solutionName,
                        new StringBuilder(String.valueOf(solutionPluginName)).append(".plugin").toString()));
        try {
            // Reference errors open NodeRelationErrorDialog via asyncExec and stop the deploy
            // before anything is copied; the caller hides the bar on the false return.
            List<RelationError> checkRelations = new DeployReferenceCheck().checkPlugin(solutionPluginFile, solutionName);
            if (!checkRelations.isEmpty()) {
                Display.getDefault().asyncExec(new Runnable() {
                    
                    @Override
                    public void run() {
                        NodeRelationErrorDialog dialog =  new NodeRelationErrorDialog(shell, "存在错误的节点引用", checkRelations);
                        dialog.open();
                    }
                });
                return false;
            }
            // Every later step runs with the archive already in place, so if one of them throws,
            // the file stays and a later attempt is refused by pluginExit.
            FileUtils.copyFile(solutionPluginFile, targetSolutionPluginFile);
            
            SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(solutionName); 
            // Only a Source-mode extension is merged, once for each EntityType, with the plugin's
            // entities combined into the extension's copies.
            if (solutionExtension != null && solutionExtension.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Source)) {
                SolutionPluginResolver pluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
                SolutionPluginDefinition defination = pluginResolver.resolveSolutionPlugin(solutionPluginFile);
                for (EntityType type : EntityType.values()) {
                    combineEntity(type, defination, solutionExtension);
                }
            }
         
            // 插件拷贝后执行创建插件字段逻辑
            ObjectContainer.getInstance(IDEProjectManager.class).deploymentSolutionPlugin(solutionName, solutionPluginName);
            // 创建物理表
            createTable(solutionName, solutionPluginName);
        } catch (Exception ex) {
            // Any failure from the checks, copy, merge, IDE step or createTable is logged and
            // shown with its message.
            log.error("插件部署错误", ex);
            Display.getDefault().syncExec(() -> {
                progressBar.setVisible(false);
                MessageDialog.openError(shell, "提示", "插件部署错误：" + ex.getMessage());
            });
            return false;
        } 
        return true;
        
    }
    
    /**
     * Builds a data dictionary from the Enum and DataType files of the lower layers, the solution
     * and the plugin's own model. It then reads the tables and, in one transaction, creates the
     * plugin's missing tables and adds plugin-created columns and indexes to the solution's
     * existing tables; any error rolls back and is rethrown as a RuntimeException naming the
     * plugin.
     */
    private static void createTable(String solutionName, String solutionPluginName) {
        LocalDatadictionary datadictionary = new LocalDatadictionary();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        // Walks upward from the root layer and stops before the layer named app, at a null layer,
        // or after a layer whose upper layer is blank or the no-more-layer sentinel; with root
        // whose upper layer is sys and sys whose upper layer is app, only root and sys are
        // collected.
        while(layerDefination != null && !"app".equals(layerDefination.getLayerName())){
            datadictionary.addEntityFiles(EntityType.Enum, layerDefination.getEntityFiles(EntityType.Enum));
            datadictionary.addEntityFiles(EntityType.DataType, layerDefination.getEntityFiles(EntityType.DataType));
            String upperLayer = layerDefination.getUpperLayer(); 
            if(StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)){
                break;
            }
            layerDefination = layerDefinationManager.getLayer(upperLayer);
        }
        
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
        datadictionary.addEntityFiles(EntityType.Enum, solutionDefinition.getEntityFiles(EntityType.Enum));
        datadictionary.addEntityFiles(EntityType.DataType, solutionDefinition.getEntityFiles(EntityType.DataType));
        
        
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        // The plugin is looked up by name, its got/datadictionary folder is added, and
        // entityTables maps each Table entity id to the XML used below for field and index nodes.
        SolutionPluginDefinition solutionPlugin = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
        File datadictionaryPath = new File(solutionPlugin.getPluginModelDir(), "/got/datadictionary");
        datadictionary.addDatadictionary(datadictionaryPath);
        
        Map<String, String> entityTables = solutionPlugin.getSolutionEntityDocuments(EntityType.Table);
        
        Database database = null; 
        try {
            // Everything created below is committed together at the end.
            database = DatabaseFactory.createDatabaseByDevDataArea(Collections.EMPTY_LIST);
            database.beginTransaction();
            
            Collection<Table> tables = datadictionary.readerTables();
            for(Table table : tables){
                /*
                 * 1: 插件文件中存在的实体 并且在物理表中不存在 则创建物理表
                 * 2：插件文件中存在的实体 并且在物理表中存在 则补充物理字段
                 */
                String tableId = table.getTableId();
                // Table ids are split at the last dot, so Ext1.Order has prefix Ext1. A prefix
                // equal to the plugin name with no physical table gets a new table; a prefix equal
                // to the solution name with an existing table gets only plugin-created fields and
                // indexes; any other table is left alone.
                if(tableId.contains(".") && solutionPluginName.equals(tableId.substring(0, tableId.lastIndexOf("."))) 
                        && !database.exitTable(table.getDBTableName())){
                    // 创建物理表
                    database.createTable(table);
                }else if(tableId.contains(".") && solutionName.equals(tableId.substring(0, tableId.lastIndexOf(".")))
                        && database.exitTable(table.getDBTableName())){
                    // 存在物理表 则只创建字段 和 索引
                    String xml = entityTables.get(tableId);
                    EntityNode entityNode = EntityNode.parse(xml);
                    // 查找新增的字段 
                    List<GOTNode> tableFields = entityNode.selectNodes("./TableFields/TableField[@createdLayer='plg']");
                    // Only nodes whose createdLayer is plg are added, so fields the table already
                    // had are not created again.
                    for(GOTNode tableField : tableFields){
                        TableField gotField = table.getTableFieldById(tableField.getId());
                        // A Component field gets one column per array item instead of one column
                        // for the field itself.
                        if(gotField.getDataType() == GOTDataType.Component){
                            List<TableField.ArrayItem> gotArrayItems = gotField.getArrayItems();
                            for(TableField.ArrayItem gotArrayItem : gotArrayItems){
                                // An item whose getFirstArrayItem result is non-null is created
                                // with a null second argument; otherwise createColumn receives the
                                // field that table.getFirstTableField returns for the component.
                                TableField.ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);
                                if(firstArrayItem != null){
                                    database.createColumn(gotArrayItem, (TableField.ArrayItem) null);
                                }else{
                                    TableField firstTableField = table.getFirstTableField(gotField);
                                    if(firstTableField != null && database.exitColumn(firstTableField)){
                                        database.createColumn(gotArrayItem, firstTableField);
                                    }else{
                                        database.createColumn(gotArrayItem, firstTableField);
                                    }
                                }
                            }
                        }else{
                            // Plain fields go to createColumn together with the field
                            // getFirstTableField returns, which may be null.
                            TableField firstTableField = table.getFirstTableField(gotField);
                            if(firstTableField != null && database.exitColumn(firstTableField)){
                                database.createColumn(gotField, firstTableField);
                            }else{
                                database.createColumn(gotField, firstTableField);
                            }
                        }
                    }
                    // 创建索引
                    List<GOTNode> indexs = entityNode.selectNodes("./TableIndexes/TableIndex[@createdLayer='plg']");
                    // Each plugin-created index is found on the parsed table by its node id and
                    // then created.
                    for(GOTNode index : indexs){
                        database.createIndex(table.getTableIndexById(index.getId()));
                    }
                }
            }
            // Committed only after every table is processed, so any failure reaches the rollback
            // before anything is committed.
            database.commitTransaction();
        } catch (Exception ex) {
            try {
                // Rollback and close errors are swallowed so the original exception is the one
                // logged and rethrown.
                database.rollbackTransaction();
            } catch (Exception e1) {
            }
            log.error(String.format("%s数据库创建错误", solutionPluginName), ex);
            throw new RuntimeException(String.format("%s数据库创建错误", solutionPluginName), ex);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Clears every plugin input for the next install but keeps the selected solution and mode; the
     * enabled state of the browse buttons is left as it is.
     */
    private void resetAll(){
        this.solutionPluginFileEditor.setValue("");
        this.solutionPluginNameEditor.setValue("");
        this.pluginIdEditor.setValue("");
        this.pluginVersionEditor.setValue("");
        this.solutionPluginVersionEditor.setValue("");  
    }
    
    /**
     * For one entity type, merges each plugin entity into the extension entity with the same id
     * and skips ids the extension lacks. SolutionEntityCombiner folds the plugin element into the
     * extension element, which is marked modifiedLayer ext and written back to the file found
     * through its name attribute. The first failure stops the loop and is rethrown, while entities
     * already written keep their changes.
     */
    private static void combineEntity(EntityType type, SolutionPluginDefinition plgDefination, SolutionExtensionDefinition solutionExtension) {
        Map<String, String> plgMaps = plgDefination.getSolutionEntityDocuments(type);
        Map<String, String> extMaps = solutionExtension.getEntityDocumentMap(type);
        for (String entityId : plgMaps.keySet()) {
            if (!extMaps.containsKey(entityId)) {
                continue;
            }

            try {
                Element plgEle = DocumentHelper.parseText(plgMaps.get(entityId)).getRootElement();
                Element extEle = DocumentHelper.parseText(extMaps.get(entityId)).getRootElement();
                String entityName = extEle.attributeValue("name");
                File entityFile = solutionExtension.getEntityFile(type, entityName);
                ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(extEle, plgEle);
                extEle.addAttribute("modifiedLayer", "ext");
                FileUtils.writeDocumentToFile(entityFile, extEle.getDocument());
            } catch (Exception e) {
                throw new RuntimeException("拟合ext提升节点时出现异常",  e);
            }
        }
    }
    
    /**
     * Asks the market for a download link, then streams the file into a new temp folder as
     * <pluginName>.plugin and returns it. The market cookie is sent on both requests. A non-200
     * reply returns null, a non-zero errcode throws with the market's errmsg, and I/O errors are
     * logged and rethrown wrapped.
     */
    public static File downloadPluginFile(String pluginName, String pluginId, String versionId) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
            String baseUrl = MarketUtil.baseUrl;
            String cookie = MarketUtil.getCookie();
            
            HttpPost httpPost = new HttpPost(String.format("%s/plugin/download/version?pluginId=%s&versionId=%s", baseUrl, pluginId, versionId));
            httpPost.addHeader("Cookie", cookie);
            try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String filename = new StringBuilder(String.valueOf(pluginName)).append(".plugin").toString();
                    HttpEntity entity = response.getEntity();
                    JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                    if (responseResult.getInteger("errcode") != 0) {
                        throw new RuntimeException(responseResult.getString("errmsg"));
                    }
                    
                    // The JSON content field holds the URL of the archive itself, fetched with a
                    // plain URLConnection.
                    URL url = new URL(responseResult.getString("content"));
                    URLConnection conn = url.openConnection();
                    conn.addRequestProperty("Cookie", cookie);
                   
                    // A random UUID folder gives each call its own directory, so files with the
                    // same plugin name do not overwrite each other.
                    File tempDirectory = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
                    tempDirectory.mkdirs();
                    File solutionPluginFile = new File(tempDirectory, filename);
                    solutionPluginFile.createNewFile();
                    try (InputStream is = conn.getInputStream();
                            FileOutputStream pluginFileOut = new FileOutputStream(solutionPluginFile);) {
                        IOUtils.copy(is, pluginFileOut);
                    }
                    return solutionPluginFile;
                }
            }
        } catch (IOException e) {
            log.error("下载源包时发生错误", e);
            throw new RuntimeException("下载源包时发生错误", e);
        }
        return null;
    }
    
    /**
     * Reports a plugin as installed when its copied archive exists; java.io.File resolves the
     * leading slash under the parent directory, so this is the same file doDeploy copies to.
     */
    private static boolean pluginExit(String solutionName, String pluginName) {
        File plgFile = new File(FrameworkEnvironment.getDravedorDir(),
                String.format("/Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s.plugin", solutionName, pluginName));
        return plgFile.exists();
    }
}
