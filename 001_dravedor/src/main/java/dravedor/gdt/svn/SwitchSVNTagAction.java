/*
 * Shows a modal dialog where the user picks a layer, and where needed an application and a plugin,
 * then switches that layer's working-copy directory and its matching LayerProject directory in SVN
 * to either trunk or a chosen tag. run builds the widgets and wires them together: changing the
 * layer refills the application list through setDef, changing the application refills the plugin
 * list through setPlug, and every change re-checks whether the tag-history button may be used. The
 * history button opens SVNTagHistoryDialog on the selection's tags URL, and setVersion puts a
 * version into the read-only version field. buttonOK_Confirm validates the selection, derives two
 * local directories and two target URL paths, runs both switches on a background thread and
 * reports back through the display thread.
 */
package dravedor.gdt.svn;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNInfo;

public class SwitchSVNTagAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * A new shell is created on every run; message boxes from the listeners and from the
	 * background thread's display callbacks all use it as parent.
	 */
	private Shell shell;

	// 层下拉框
	private ComboEditor nameEditor;
	// app下拉框
	private ComboEditor appEditor;
	// plug下拉框
	private ComboEditor plgEditor;
	// 切换类型
	private ComboEditor switchTypeEditor;
	// 切换版本
	private StringEditor switchVersionEditor;

	// 查看SVN标签历史
	private ImageButton svnVersionButton;

	// 进度条
	private ProgressBar progressBar;
	// 切换分支
	private String Trunk = "trunk";
	/**
	 * Literal values offered by the type combo; setSVNButtonsetEditable, buttonOK_Confirm and the
	 * worker thread compare the combo's value against these fields, so changing them changes both
	 * the items and the checks.
	 */
	private String Tag = "tag";

	/**
	 * Builds the whole dialog each time the action fires, probes the SVN working copy, then fills
	 * the layer combo; nothing from a previous run is reused.
	 */
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();

		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("切换分支");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(225));
		
		nameEditor = new ComboEditor(shell, "层");
		nameEditor.setLabelRatio(15);
		nameEditor.setRequired(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(7));
		formData.right=new FormAttachment(100, SWTUtils.zoom(-10));
		nameEditor.setLayoutData(formData);
		// Dependent combos are refilled before the button check, so the check sees the application
		// and plugin values that match the new layer.
		nameEditor.addModifyListener(e1->{
			setDef();
			setSVNButtonsetEditable();
		});
		
		appEditor = new ComboEditor(shell, "应用");
		appEditor.setLabelRatio(15);
		appEditor.setRequired(false);
		appEditor.belowLayoutData(nameEditor, 10,true);
		appEditor.addModifyListener(e1->{
			setPlug();
			setSVNButtonsetEditable();
		});
		plgEditor = new ComboEditor(shell, "插件");
		plgEditor.setLabelRatio(15);
		plgEditor.setRequired(false);
		plgEditor.belowLayoutData(appEditor, 10,true);
		plgEditor.addModifyListener(e1->{
			setSVNButtonsetEditable();
		});
		
		// Created with exactly two items, trunk and tag.
		switchTypeEditor = new ComboEditor(shell, "类型", new String[] { Trunk, Tag });
		switchTypeEditor.setLabelRatio(32);
		switchTypeEditor.setRequired(false);
		// Trunk is set before the selection listener is attached, so this initial value neither
		// clears the version nor runs the button check.
		switchTypeEditor.setValue(Trunk);
		formData = new FormData();
		formData.left = new FormAttachment(plgEditor,0,SWT.LEFT);
		formData.right=new FormAttachment(45);
		formData.top = new FormAttachment(plgEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		switchTypeEditor.setLayoutData(formData);
		// The lambda reads switchVersionEditor when an event fires, not now, so the field being
		// assigned a few lines below is fine; any change of type wipes the previously picked tag
		// version.
		switchTypeEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e1->{
				switchVersionEditor.setValue("");
				setSVNButtonsetEditable();
		}));
		
		switchVersionEditor = new StringEditor(shell, "版本");
		switchVersionEditor.setLabelRatio(32);
		switchVersionEditor.setRequired(false);
		// Read-only: within this class the field gets a value only through setVersion, or is
		// cleared to an empty string.
		switchVersionEditor.setEditable(false);
		switchVersionEditor.rightLayoutData(switchTypeEditor, 5, 100, -25, true);

		svnVersionButton = new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"),
				Images.loadImage("/svn/svn_history.gif"));
		formData = new FormData();
		formData.left = new FormAttachment(switchVersionEditor, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(switchVersionEditor, 0, SWT.TOP);
		formData.bottom = new FormAttachment(switchVersionEditor, 0, SWT.BOTTOM);
		// Starts disabled because the type starts as trunk; setSVNButtonsetEditable enables it
		// later.
		svnVersionButton.setEnabled(false);
		svnVersionButton.setLayoutData(formData);
		svnVersionButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));
		
		
		Label notifyMessage = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
		notifyMessage.setFont(new Font(display, "楷体", 8, SWT.NORMAL));
		notifyMessage.setForeground(new Color(display, 255, 0, 0));
		formData = new FormData();
		formData.left = new FormAttachment(switchTypeEditor, SWTUtils.zoom(10), SWT.LEFT);
		formData.top = new FormAttachment(switchTypeEditor, SWTUtils.zoom(8), SWT.BOTTOM);
		notifyMessage.setLayoutData(formData);
		
		
		
		// Indeterminate bar in the bottom five scaled pixels, hidden until buttonOK_Confirm starts
		// a switch.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left=new FormAttachment(0);
		formData.right=new FormAttachment(100);
		formData.top=new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom=new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);
		
		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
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
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e1->shell.close()));
		
		// 尽早通知是否未连接到SVN
		try {
			SVNClient svnUtils = SVNClient.get();
			File workcopy = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");
			svnUtils.getSVNInfo(workcopy);
			notifyMessage.setVisible(false);
		} catch (SVNException | FileNotFoundException e) {
			notifyMessage.setText("提示：当前项目未连接至svn");
			notifyMessage.setVisible(true);
			button_Confirm.setEnabled(false);
		}

		showInScreenCenter(shell);
		
		// Only layers the user may edit are offered; with exactly one, it is preselected and
		// setDef is called so the application list is ready at once.
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		List<String> array = layerService.getCanEditLayerList();
		String[] item = array.toArray(new String[array.size()]);
		nameEditor.setItems(item);
		
		if(item.length==1){
			nameEditor.setValue( item[0]);
			setDef();
		}
	}

	/**
	 * Refills the application and plugin combos for the chosen layer, then looks up the layer's
	 * tag folders in SVN. For app and ext a single candidate is auto-selected; for plg the first
	 * candidate is selected whenever any exist.
	 */
	private void setDef() {
		String layerName=nameEditor.getValue();
		// The app layer has applications but no plugins, so the plugin combo is cleared and
		// locked; a single auto-selected application also runs setPlug.
		if (layerName.equals("app")){
			plgEditor.setItems();
			plgEditor.setItems();
			plgEditor.setEditable(false);
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			List<String> array = layerService.getCanEditSolutionList();
			String[] item = array.toArray(new String[array.size()]);
			
			appEditor.setEditable(true);
			appEditor.setItems(item);
			
			if(item.length==1){
				appEditor.setValue( item[0]);
				setPlug();
			}
			
		}else if (layerName.equals("ext")){
			plgEditor.setItems();
			plgEditor.setItems();
			plgEditor.setEditable(false);
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			List<String> array = layerService.getCanEditExtensionList();
			String[] item = array.toArray(new String[array.size()]);
			appEditor.setEditable(true);
			appEditor.setItems(item);
			if(item.length==1){
				appEditor.setValue( item[0]);
			}
		}else if(layerName.equals("plg")){
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			List<String> array = layerService.getSolutionListForSourcePlugin();
			String[] item = array.toArray(new String[array.size()]);
			appEditor.setEditable(true);
			appEditor.setItems(item);
			if(item.length>0){
				appEditor.setValue( item[0]);
				setPlug();
			}
		}else {
			// With no layer chosen, every dependent field is emptied and the method returns before
			// any SVN lookup.
			if (StringUtils.isBlank(layerName)){
				appEditor.setEditable(false);
				plgEditor.setEditable(false);
				appEditor.setItems();
				plgEditor.setItems();
				switchVersionEditor.setValue("");
				return ;
			}else{
				appEditor.setItems();
				appEditor.setEditable(false);
				plgEditor.setItems();
				plgEditor.setEditable(false);
			}
		}
		// For a layer named X this reads layers/X in the working copy, lists the children of the
		// repository's /tags/X and puts trunk first, so two tag folders give an array of three;
		// SVN or missing-file errors are ignored, so picking a layer never shows an error.
		File dravedorDir = FrameworkEnvironment.getDravedorDir();
		File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
		
		SVNClient svnUtils = SVNClient.get();
		try{
			SVNInfo svnInfo = svnUtils.getSVNInfo(layer);
			SVNURL rootURL = svnInfo.getRepositoryRootURL();
			SVNURL layerURL = rootURL.appendPath( "/tags/" + layerName, false);
			Collection<SVNDirEntry> verionDirs = svnUtils.getChildFile(layerURL);
			String[] tagVersions = verionDirs.stream().map(e1->e1.getName()).toArray(i->new String[i]);
			String[] allVersions = new String[tagVersions.length+1];
			allVersions[0] = Trunk;
			System.arraycopy(tagVersions, 0, allVersions, 1, tagVersions.length);
		}catch(SVNException|FileNotFoundException e1){	}
	}

	// 获取插件
	private void setPlug() {
		String layerName=nameEditor.getValue();
		if (layerName.equals("plg")){
			plgEditor.setEditable(true);
			plgEditor.setItems();
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			List<String> plugs = layerService.getCanEditSolutionPluginList(appEditor.getValue());
			plgEditor.setItems(plugs.toArray(new String[plugs.size()]));
			if(plugs.size()>0){
				plgEditor.setValue( plugs.get(0));
			}
		}else{
			plgEditor.setEditable(false);
			plgEditor.setItems();
		}
	}

	/**
	 * Enables the history button only in tag mode and only when the layer's required
	 * sub-selections are filled: application for app and ext, application and plugin for plg.
	 */
	private void setSVNButtonsetEditable() {
		// This tests whether "trunk" ends with the combo value: true for "trunk" and also for an
		// empty value, false for "tag".
		if (Trunk.endsWith(switchTypeEditor.getValue())){
			svnVersionButton.setEnabled(false);
			return;
		}else{
			String layerName=nameEditor.getValue();
			if ("app".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					svnVersionButton.setEnabled(false);
					return;
				}
			}else if ("plg".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					svnVersionButton.setEnabled(false);
					return;
				}
				String plgName = plgEditor.getValue();
				if (StringUtils.isBlank(plgName)){
					svnVersionButton.setEnabled(false);
					return;
				}
			}else if ("ext".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					svnVersionButton.setEnabled(false);
					return;
				}
			}
		}
		// Any other layer name, including a blank one, reaches here and enables the button;
		// openSVNHistory itself returns early on a blank layer.
		svnVersionButton.setEnabled(true);
	}

	/**
	 * Builds the repository URL of the selection's tags folder and opens the tag history dialog on
	 * it; returns silently if a required selection is blank.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String layerName=nameEditor.getValue();
		if (StringUtils.isBlank(layerName)){
			return ;
		}
		File dravedorDir = FrameworkEnvironment.getDravedorDir();
		SVNClient svnUtils = SVNClient.get();
		SVNURL layerURL = null;
		try {
			if ("app".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					return ;
				}
				File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/app/" + appName);
				// The app branch asks SVNClient for the root URL directly, while the other
				// branches take it from the SVNInfo of the local directory; all of them start from
				// the selected local layer directory.
				SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);
				layerURL = rootURL.appendPath("/tags/app/" + appName, false);
			}else if ("plg".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					return ;
				}
				String plgName = plgEditor.getValue();
				if (StringUtils.isBlank(plgName)){
					return ;
				}
				File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/plg/" + appName+"/"+plgName);
				SVNInfo svnInfo = svnUtils.getSVNInfo(layer);
				SVNURL rootURL = svnInfo.getRepositoryRootURL();
				// For application A and plugin P this yields the repository root plus
				// /tags/plg/A/P.
				layerURL = rootURL.appendPath("/tags/plg/" + appName+"/"+plgName, false);
			}else if ("ext".equals(layerName)) {
				String appName = appEditor.getValue();
				if (StringUtils.isBlank(appName)){
					return ;
				}
				File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/ext/" + appName);
				SVNInfo svnInfo = svnUtils.getSVNInfo(layer);
				SVNURL rootURL = svnInfo.getRepositoryRootURL();
				layerURL = rootURL.appendPath("/tags/ext/" + appName, false);
			}else{
				File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
				SVNInfo svnInfo = svnUtils.getSVNInfo(layer);
				SVNURL rootURL = svnInfo.getRepositoryRootURL();
				layerURL = rootURL.appendPath( "/tags/" + layerName, false);
			}
			// The dialog is given this action instance; setVersion is the protected method that
			// fills the read-only version field.
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL, this);
			historyDialog.open();
		}catch(SVNException | FileNotFoundException e1){
			// Unreadable working-copy info is shown to the user as the exception message; the
			// dialog is not opened.
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
		}
	}

	/**
	 * Writes the chosen tag into the version field that buttonOK_Confirm later reads as the switch
	 * target.
	 */
	protected void setVersion(String version) {
		switchVersionEditor.setValue(version);
	}

	/**
	 * Validates the selection, computes the local layer directory, its LayerProject directory and
	 * the URL paths to switch each of them to, then performs both switches on a worker thread.
	 */
	private void buttonOK_Confirm(SelectionEvent e) {
		String layerName=nameEditor.getValue();
		String appName = appEditor.getValue();
		String plgName= plgEditor.getValue();
		String type = switchTypeEditor.getValue();
		String targetVersion = switchVersionEditor.getValue();
		// The tag-version check runs before the layer check, so in tag mode with nothing chosen
		// the user is asked for a version first.
		if(Tag.equals(type)&&StringUtils.isBlank(targetVersion)){
			MessageDialog.openInformation(shell, "提示", "请选择需要切换的版本");
			return;
		}
		
		File dravedorDir = FrameworkEnvironment.getDravedorDir();
		File layer=null;//本地层
		File layerProject=null;//层工程
		String appendPath_layer="";//需要切换的
		String appendPath_layerProject="";//需要切换的
		if (StringUtils.isBlank(layerName)){
			MessageDialog.openInformation(shell, "提示", "请选择需要切换的层");
			return;
		}
			if ("app".equals(layerName)) {
				if (StringUtils.isBlank(appName)){
					MessageDialog.openInformation(shell, "提示", "请选择需要切换的应用");
					return ;
				}
				 layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/app/" + appName);
				 layerProject = new File(dravedorDir, "Project/Server/LayerProject/app_" + appName);
				// 层
				 if (Tag.equals(type)) {
						appendPath_layer = String.format("/tags/app/%s/%s/Server/DravedorERP/WEB-INF/layers/app/%s",
								appName, targetVersion, appName);
						appendPath_layerProject = String.format("/tags/app/%s/%s/Server/LayerProject/app_%s", 
								appName, targetVersion, appName);
					} else {
						appendPath_layer =  appName ;
						appendPath_layerProject ="/app_" + appName;
					}
			}else if ("plg".equals(layerName)) {
				if (StringUtils.isBlank(appName)||StringUtils.isBlank(plgName)){
					MessageDialog.openInformation(shell, "提示", "请选择需要切换的插件");
					return ;
				}
				 layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/plg/" + appName+"/"+plgName);
				 // The plugin's project directory is named by the plugin alone, while its layer
				 // directory is nested under the application.
				 layerProject = new File(dravedorDir, "Project/Server/LayerProject/plg_" + plgName);
				if (Tag.equals(type)) {
					appendPath_layer = String.format("/tags/plg/%s/%s/%s/Server/DravedorERP/WEB-INF/layers/plg/%s/%s",
							appName,plgName,targetVersion, appName,plgName);
					appendPath_layerProject = String.format("/tags/plg/%s/%s/%s/Server/LayerProject/plg_%s", 
							appName,plgName,targetVersion,  plgName);
				} else {
					appendPath_layer = plgName ;
					appendPath_layerProject ="/plg_" + plgName;
				}
			}else if ("ext".equals(layerName)) {
				if (StringUtils.isBlank(appName)){
					MessageDialog.openInformation(shell, "提示", "请选择需要切换的扩展");
					return ;
				}
				 layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/ext/" + appName);
				 layerProject = new File(dravedorDir, "Project/Server/LayerProject/ext_" + appName);
				// 层
				if (Tag.equals(type)) {
					appendPath_layer = String.format("/tags/ext/%s/%s/Server/DravedorERP/WEB-INF/layers/ext/%s",
							appName, targetVersion, appName);
					appendPath_layerProject = String.format("/tags/ext/%s/%s/Server/LayerProject/ext_%s", 
							appName, targetVersion, appName);
				} else {
					appendPath_layer = appName ;
					appendPath_layerProject ="/ext_" + appName;
				}
			}else{
				 // Layers other than app, plg and ext use layers/<name> and a layer_<name> project
				 // directory, with the same tag and trunk rules.
				 layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
				 layerProject = new File(dravedorDir, "Project/Server/LayerProject/layer_" + layerName);
				// 层
				if (Tag.equals(type)) {
					appendPath_layer = String.format("/tags/%s/%s/Server/DravedorERP/WEB-INF/layers/%s",
							layerName, targetVersion, layerName);
					appendPath_layerProject = String.format("/tags/%s/%s/Server/LayerProject/layer_%s", 
							layerName, targetVersion, layerName);
				} else {
					appendPath_layer = "/"+layerName ;
					appendPath_layerProject ="/layer_" + layerName;
				}
			}
		// The bar is shown on the UI thread before the worker starts, and the worker's callbacks
		// hide it again.
		progressBar.setVisible(true);
			// Effectively final copies so the anonymous Runnable can capture them; the originals
			// are reassigned in the branches above.
			File layer_final=layer;
			File layerProject_final=layerProject;
			String appendPath_layer_final=appendPath_layer;
			String appendPath_layerProject_final=appendPath_layerProject;
			// SVN calls run off the display thread so the dialog keeps painting while the switch
			// is in progress.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SVNClient svnUtils = SVNClient.get();
					try {
					// 层SVNURL
						SVNURL switch_layer_URL=null;
						SVNURL switch_layerProject_URL=null;
						// Trunk targets come from the parent directories' current URLs via getURL;
						// tag targets use the layer directory's repository root for both the layer
						// path and the project path.
						if(type.equals(Trunk)){
							SVNURL layer_rootURL = svnUtils.getSVNInfo(layer_final.getParentFile()).getURL();
							 switch_layer_URL = layer_rootURL.appendPath(appendPath_layer_final, false);
							// 层工程
							SVNURL layerProject_rootURL = svnUtils.getSVNInfo(layerProject_final.getParentFile()).getURL();
							 switch_layerProject_URL = layerProject_rootURL.appendPath(appendPath_layerProject_final, false);
						}else{
							SVNURL rootURL = svnUtils.getRepositoryRootURL(layer_final);
							 switch_layer_URL = rootURL.appendPath(appendPath_layer_final, false);
							// 层工程
							 switch_layerProject_URL = rootURL.appendPath(appendPath_layerProject_final, false);
						}
						// The layer is switched before its project; if the first switch throws,
						// the second is never attempted, and if the second throws, the layer stays
						// switched.
						svnUtils.switchTags(layer_final, switch_layer_URL);
						svnUtils.switchTags(layerProject_final, switch_layerProject_URL);
					} catch (FileNotFoundException | SVNException e1) {
						// SWT widgets may only be touched on the display thread, so the worker
						// hands the UI work to syncExec and waits until it has run.
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisible(false);
								log.error(e1);
								MessageDialog.openInformation(shell, "提示",
										"切换分支时出现异常:" + e1.getMessage());
							}
						});
						// Returning here keeps the success message below from appearing after an
						// error.
						return;
					}
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisible(false);
							MessageDialog.openInformation(shell, "提示", "分支切换完成");
						}
					});
				}
			}).start();
		
	}
}
