/*
 * Builds a modal dialog that renames a plugin of an application, then passes the rename to
 * AdjustNameService along with a database built from the development data-area configuration. run
 * lays out three combos filled from the layers/app and layers/plg directories: applications come
 * from ".app" files, source plugins from subdirectories that hold a "model" entry, and candidate
 * new names from ".plugin" entries. Picking another application refills both plugin lists, and
 * plugin-name text is stripped of bad characters and coloured pink when it breaks the naming
 * rules. The confirm button routes to widgetSelected, which revalidates, checks the new name
 * against registered plugin definitions, runs the rename and re-resolves layers. run must come
 * before widgetSelected, because it creates the widgets the fields hold.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.services.AdjustNameService;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

/**
 * Serves as both the workbench action and the selection listener of its own confirm button, so run
 * and widgetSelected share the widget fields below.
 */
public class AdjustSolutionPluginAction  extends WorkbenchWindowActionDelegateAdapter{

	/**
	 * Set by run and read by widgetSelected and the validation helper as dialog parents and input
	 * sources; each call of run replaces them with the new dialog's widgets.
	 */
	private Shell shell;
	private Button buttonConfirm;
	private Combo solutionNameInput;
	private Combo solutionPluginNameInput;
	private Combo newSolutionPluginInput;
	
	@Override
	public void run(IAction action) {
		// Display.getCurrent only returns a display on the SWT UI thread; anywhere else it gives
		// null and the next line fails.
		Display display = Display.getCurrent();
		// Application-modal with only a close trim, so other windows are blocked until this dialog
		// is closed or cancelled.
		shell=new Shell (display.getActiveShell() , SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("调整名称");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(190));
		// pink and white are captured by the listeners below as the error and normal backgrounds;
		// red colours the required-field stars.
		Color red = new Color(display, 255, 0, 0);
		Color pink = new Color(display, 255, 218, 185); 
		Color white = new Color(display, 255, 255, 255); 
		new Color(display, 0, 0, 255); 
		
		File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
		// Both layer directories sit under the dravedor directory; applications are read from app,
		// and their plugins from plg/<application>.
		File appLayerFile = new File(dravedorDirFile,"/Project/Server/DravedorERP/WEB-INF/layers/app");
		File plgLayerFile = new File(dravedorDirFile,"/Project/Server/DravedorERP/WEB-INF/layers/plg");
		Label solutionNameLabel = new Label(shell, 32);
		solutionNameLabel.setText("应用名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		solutionNameLabel.setLayoutData(formData);
		
		 //插件原先所在的应用
		solutionNameInput = new Combo(shell, SWT.READ_ONLY); 
		List<String> packageSolutions = new ArrayList<String>();
		File[] solutionList = appLayerFile.listFiles();
		String solutionFileName = "";
		for(File solutionFile : solutionList){
			solutionFileName = solutionFile.getName();
			// Only entries ending in .app count, and the text after the last dot is cut, so
			// "sales.app" becomes "sales".
			if(solutionFileName.endsWith(".app")){
				solutionFileName = solutionFileName.substring(0, solutionFileName.lastIndexOf("."));
				packageSolutions.add(solutionFileName);
			}
		}
		solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
		// Selecting the first application gives the combo a text at once, so the plugin lists
		// below can be filled for it before any user choice.
		if (solutionNameInput.getItemCount() > 0) {
			solutionNameInput.select(0);
		}
		
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		// Anchoring the top 5 units above the label's top with an 8-unit gap keeps the combo on
		// the label's row, stretched to 10 units short of the right edge.
		formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(-5),SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel,SWTUtils.zoom(8),SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		solutionNameInput .setLayoutData(formData);
		
		Label solutionNameStar = new Label(shell, 32);
		solutionNameStar.setText("*");
		formData = new FormData();
		// Places the red star just past the right end of the label text, marking the field as
		// required.
		formData.right = new FormAttachment(solutionNameLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(3),SWT.TOP);
		solutionNameStar.setLayoutData(formData);
		solutionNameStar.setForeground(red);
		solutionNameStar.setFont(new Font(display,"",10,SWT.NORMAL));
		
		
		Label solutionPluginNameLabel = new Label(shell, 32);
		solutionPluginNameLabel.setText("原插件名");
		formData = new FormData();
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
		solutionPluginNameLabel.setLayoutData(formData);
		
		
		 //插件原先所在的app应用下的插件
		solutionPluginNameInput = new Combo(shell,32);
		
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(solutionPluginNameLabel, -5, SWT.TOP);
		formData.left = new FormAttachment(solutionPluginNameLabel, 8, SWT.RIGHT);
		formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
		solutionPluginNameInput.setLayoutData(formData);
		List<String> packageSolutionPlugins = new ArrayList<String>();
		List<String> sourceSolutionPlugins = new ArrayList<String>();
		// The starting plugin lists come from the application selected above; the modify listener
		// on solutionNameInput repeats the same scan whenever that choice changes.
		String solutionName = solutionNameInput.getText();
		File solutionPlgFile = new File(plgLayerFile,solutionName);
		File[] solutionPlugins = solutionPlgFile.listFiles();
		String pluginName = "";
		File pluginModel = null;

		// A missing plg/<application> directory gives null and leaves one blank entry in each
		// list; an existing empty directory leaves both lists empty.
		if (solutionPlugins==null) {
			packageSolutionPlugins.add(0,"");
			sourceSolutionPlugins.add(0,"");
		} else if(solutionPlugins.length > 0 && solutionPlugins != null) {
			for (File solutionPlugin : solutionPlugins) {
				pluginName = solutionPlugin.getName();
				if (pluginName.endsWith(".plugin")) {
					// Splitting on ".plugin" and rejoining the parts removes only the trailing
					// suffix: "a.plugin.b.plugin" splits into "a" and ".b", rejoined as
					// "a.plugin.b".
					String[] pluginNameParts = pluginName.split("\\.plugin");
					String newPackagePluginName = "";
					if (pluginNameParts.length != 1) {
						for(int j = 0; j < pluginNameParts.length; j ++) {
							if (j == 0) {
								newPackagePluginName = pluginNameParts[0];
							} else {
								newPackagePluginName = newPackagePluginName + ".plugin" + pluginNameParts[j];
							}
						}
						
						packageSolutionPlugins.add(newPackagePluginName);
					} else {
						// One part means the only ".plugin" was the suffix itself, so "crm.plugin"
						// becomes "crm".
						packageSolutionPlugins.add(pluginName.replace(".plugin",""));
					}
				}
				
				// Source plugins are entries without the .plugin suffix that contain a "model"
				// entry; packaged .plugin entries feed only the new-name list.
				pluginModel = new File(solutionPlugin, "model");
				if (!pluginName.endsWith(".plugin") && pluginModel.exists()) {
					sourceSolutionPlugins.add(pluginName);
				}

			}
		}
		// The source list fills the old-name combo, while the packaged list goes to the new-name
		// combo further down.
		solutionPluginNameInput.setItems(sourceSolutionPlugins.toArray(new String[sourceSolutionPlugins.size()]));
		if (solutionPluginNameInput.getItemCount() > 0) {
			solutionPluginNameInput.select(0);
		}
		
		solutionPluginNameInput.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				String strMsg = solutionPluginNameInput.getText();
				// Characters other than ASCII letters and dots are deleted and written back;
				// setText fires this listener again, but on that pass the text already matches, so
				// it goes no deeper.
				if (strMsg.matches(".*[^a-zA-Z.]+.*")) {
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					solutionPluginNameInput.setText(strMsg);
				}
				String strMsgLower = strMsg.toLowerCase();
				// Reserved words are compared in lower case, so "my.APP" is caught as well as
				// "my.app".
				boolean flag = solutionPluginPart(strMsgLower);
				if (!strMsg.equals("") && strMsg != null) {
					// Pink flags text shorter than 5 or longer than 25 characters, text containing
					// "..", or a segment equal to a reserved word, e.g. "ab.ext"; empty text stays
					// white. Only the colour changes, nothing is blocked here.
					if (!strMsg.matches("^[a-zA-Z.]+") || flag == false ||strMsg.length() > 25  || strMsg.length() <5 || strMsg.indexOf("..")!= -1 ) {
						solutionPluginNameInput.setBackground(pink);
					} else {
						solutionPluginNameInput.setBackground(white);
					}
				}else {
					solutionPluginNameInput.setBackground(white);
				}		
			}	
		});
		
		Label solutionPluginStar = new Label(shell, 32);
		solutionPluginStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top = new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(3),SWT.TOP);
		solutionPluginStar.setLayoutData(formData);
		solutionPluginStar.setForeground(red);
		solutionPluginStar.setFont(new Font(display,"",10,SWT.NORMAL));
		
		Label newSolutionPluginNameLabel = new Label(shell, 32);
		newSolutionPluginNameLabel.setText("新插件名");
		formData = new FormData();
		formData.top = new FormAttachment(solutionPluginNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
		newSolutionPluginNameLabel.setLayoutData(formData);
		
		newSolutionPluginInput = new Combo(shell,32);
		newSolutionPluginInput.setToolTipText("仅支持字母(a-zA-Z)和点号");
		// The limit of 25 matches the upper bound checked by the modify listener and again in
		// widgetSelected.
		newSolutionPluginInput.setTextLimit(25);
		newSolutionPluginInput.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// On leaving the field the full rule set runs, which also opens a dialog naming
				// the first broken rule; the result here only picks the background.
				String solutionPluginName = newSolutionPluginInput.getText();
				boolean flag = newSolutionPluginFocusMsg(solutionPluginName);
				if (!flag){
					newSolutionPluginInput.setBackground(pink);
				} else {
					newSolutionPluginInput.setBackground(white);
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		
		newSolutionPluginInput.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				String strMsg = newSolutionPluginInput.getText();
				if (strMsg.matches(".*[^a-zA-Z.]+.*")) {
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					newSolutionPluginInput.setText(strMsg);
				}
				String strMsgLower = strMsg.toLowerCase();
				boolean flag = solutionPluginPart(strMsgLower);
				if (!strMsg.equals("") && strMsg != null) {
					if (!strMsg.matches("^[a-zA-Z.]+") || flag == false ||strMsg.length() > 25  || strMsg.length() <5 || strMsg.indexOf("..")!= -1 ) {
						newSolutionPluginInput.setBackground(pink);
					} else {
						newSolutionPluginInput.setBackground(white);
					}
				}else {
					newSolutionPluginInput.setBackground(white);
				}
			}
		});
		// Candidate new names are the application's packaged plugins with the .plugin suffix
		// removed.
		newSolutionPluginInput.setItems(packageSolutionPlugins.toArray(new String[packageSolutionPlugins.size()]));
		if (newSolutionPluginInput.getItemCount() > 0) {
			newSolutionPluginInput.select(0);
		}
		
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(newSolutionPluginNameLabel ,-5, SWT.TOP);
		formData.left = new FormAttachment(newSolutionPluginNameLabel, 8, SWT.RIGHT);
		formData.right = new FormAttachment(solutionPluginNameInput, 0, SWT.RIGHT);
		newSolutionPluginInput.setLayoutData(formData);

		// Choosing another application rescans plg/<application> with the same rules as run and
		// replaces both plugin lists, selecting the first entry of each; here a missing and an
		// empty directory both give a single blank entry.
		solutionNameInput.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				String solutionName = solutionNameInput.getText();
				List<String> modifyPackageSolutionPlugins = new ArrayList<String>();
				List<String> modifySourceSolutionPlugins = new ArrayList<String>();
				File solutionPlgFile = new File(plgLayerFile,solutionName);
				File[] solutionPlugins = solutionPlgFile.listFiles();
				String pluginName = "";
				File pluginModel = null;

				if (solutionPlugins != null && solutionPlugins.length > 0) {
					for (File solutionPlugin : solutionPlugins) {
						pluginName = solutionPlugin.getName();
						if (pluginName.endsWith(".plugin")) {
							String[] pluginNameParts = pluginName.split("\\.plugin");
							String newPackagePluginName = "";
							if (pluginNameParts.length != 1) {
								for(int j = 0; j < pluginNameParts.length; j ++) {
									if (j == 0) {
										newPackagePluginName = pluginNameParts[0];
									} else {
										newPackagePluginName = newPackagePluginName + ".plugin" + pluginNameParts[j];
									}
								}
								
								modifyPackageSolutionPlugins.add(newPackagePluginName);
							} else {
								modifyPackageSolutionPlugins.add(pluginName.replace(".plugin",""));
							}
						}
						
						pluginModel = new File(solutionPlugin, "model");
						if (!pluginName.endsWith(".plugin") && pluginModel.exists()) {
							modifySourceSolutionPlugins.add(pluginName);
						}

					}
				} else {
					modifyPackageSolutionPlugins.add(0,"");
					modifySourceSolutionPlugins.add(0,"");
				}
				solutionPluginNameInput.setItems(modifySourceSolutionPlugins.toArray(new String[modifySourceSolutionPlugins.size()]));
				if (solutionPluginNameInput.getItemCount() > 0) {
					solutionPluginNameInput.select(0);
				}
				newSolutionPluginInput.setItems(modifyPackageSolutionPlugins.toArray(new String[modifyPackageSolutionPlugins.size()]));
				if (newSolutionPluginInput.getItemCount() > 0) {
					newSolutionPluginInput.select(0);
				}
			}
		});
		
		Label newPluginStar = new Label(shell, 32); 
		newPluginStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(newSolutionPluginNameLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top = new FormAttachment(newSolutionPluginNameLabel,SWTUtils.zoom(3),SWT.TOP);
		newPluginStar.setLayoutData(formData);
		newPluginStar.setForeground(red);
		newPluginStar.setFont(new Font(display,"",10,SWT.NORMAL));
		
		Button buttonPoint = new Button(shell,SWT.PUSH);
		buttonPoint.setText("提示");
		buttonPoint.setFont(new Font(display,"微软雅黑",8,2048));
		formData = new FormData(SWTUtils.zoom(35),SWTUtils.zoom(20));
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(0));
		buttonPoint.setLayoutData(formData);
		// The help button is created hidden, so its message can only be reached if something makes
		// it visible.
		buttonPoint.setVisible(false);
		
		buttonPoint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageDialog.openInformation(shell, "提示", 
						"1、当原插件为源码时，新插件必须是不存在的插件,需要手动输入\n"
						+ "  功能：将原插件重命名为新应用，包括更改所有的配置信息包括数据库\n"
						+ "2、 原插件不存在时，新插件必须为二进制应用 \n"
						+ "  功能：将原本基于原插件设计的扩展包括数据库均调整引用至新插件\n\n"
						+ "注意： 该功能完成后有概率在GongqiERP/WEB-INF/layers下对应层级的文件夹中遗留未改名的文件, "
						+ "请检查若存在可尝试手动刷新LayerProject项目再删除该文件");
			}
		});
		
		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70),SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100,SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		// The confirm click goes to this class's widgetSelected, which reads the combos' text at
		// the time of the click.
		buttonConfirm.addSelectionListener(this);
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70),SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm,0,SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel closes the dialog without changing any file or database.
				shell.close();
			}
		});
		
		showInScreenCenter(shell);
	}

	/**
	 * Runs checks in order, and the first failure shows a dialog and returns: blank application,
	 * blank old name, blank new name, a new name outside 5 to 25 characters, or a new name equal
	 * to the old one.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		String solutionName = solutionNameInput.getText();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}
		
		String oldSolutionPluginName = solutionPluginNameInput.getText();
		if (StringUtils.isBlank(oldSolutionPluginName)) {
			MessageDialog.openInformation(shell, "提示", "原插件名称不允许为空");
			return;
		}
		
		String newSolutionPluginName = newSolutionPluginInput.getText();
		if (StringUtils.isBlank(newSolutionPluginName)) {
			MessageDialog.openInformation(shell, "提示", "新插件名称不允许为空");
			return;
		}
		
		if ( newSolutionPluginName.length() > 25  || newSolutionPluginName.length() <5) {
			MessageDialog.openInformation(shell, "提示", "新插件空间最大长度不允许超过25字符,最小长度不能小于5个字符");
			return;
		}
		
		if (newSolutionPluginName.equals(oldSolutionPluginName)) {
			MessageDialog.openInformation(shell, "提示","原插件名称和新插件名称不能相同");
			return;
		}
		
		// Upper-case letters only raise a warning; processing continues once it is dismissed.
		if (newSolutionPluginName.matches(".*[A-Z]+.*")) {
			MessageDialog.openWarning(shell, "警告","新插件中包含大写字母");
		}

		boolean pluginFlagFocus;
		// Applies the same rules as on focus loss; that helper shows its own dialog, so a false
		// result returns with no further message.
		pluginFlagFocus = newSolutionPluginFocusMsg(newSolutionPluginName);
		if (!pluginFlagFocus) {
			return;
		}
		
		SolutionPluginDefinitionManager solutionPluginDefinitionManager =
			ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(newSolutionPluginName);
	 	// The rename goes ahead only when no plugin is registered under the new name, or the
	 	// registered one is deployed as Package; a registered plugin in any other mode is reported
	 	// as a name conflict.
	 	if(solutionPluginDefinition == null || solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package){
	 		try{
	 			File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
	 			Database database=getDatabase();
	 			AdjustNameService adjustNameService=new AdjustNameService();
	 			// The service receives the canonical dravedor path, the application, both plugin
	 			// names and the database; a true result shows a success message and re-resolves
	 			// the layers so they reflect the rename.
	 			boolean adjustFlag =adjustNameService.adjustPluginName(dravedorDirFile.getCanonicalPath(),solutionName, oldSolutionPluginName,newSolutionPluginName,database);
	 			if(adjustFlag){
	 				MessageDialog.openInformation(shell, "提示",String.format("应用%s的插件%s已调整为%s",solutionName, oldSolutionPluginName,newSolutionPluginName));
	 				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	 			}
	 			// The dialog closes whether the service returned true or false; only a thrown
	 			// error keeps it open.
	 			shell.close();
			}catch(Throwable ex){
				log.error(String.format("调整%s应用的%s插件错误",solutionName, oldSolutionPluginName), ex);
				MessageDialog.openError(shell, "提示", ex.getMessage());
			}
		}else{
			MessageDialog.openInformation(shell, "提示", "新插件名称与现有的插件名称冲突");
		}
	}	

	/**
	 * Returns true for an empty name or one that passes every rule; otherwise shows one dialog for
	 * the first broken rule, in this order: characters other than letters and dots, a leading or
	 * trailing dot, "..", a one-letter segment, a reserved segment. For "ab.c" the segment "c"
	 * fails; for "my.Obj" the lower-cased segment "obj" fails.
	 */
	private boolean newSolutionPluginFocusMsg(String solutionPlugin) {
		if (!solutionPlugin.equals("") && solutionPlugin != null) {
			if(!solutionPlugin.matches("^[a-zA-Z.]+")) {
				MessageDialog.openInformation(shell, "提示","新插件不支持字母(a-z,A-Z)和“.”以外的字符");
				return false;
			} else if(solutionPlugin.startsWith(".") || solutionPlugin.endsWith(".")){
				MessageDialog.openInformation(shell, "提示","新插件存在以“.”开头或以“.”结尾");
				return false;
			} else if(solutionPlugin.indexOf("..")!= -1) {
				MessageDialog.openInformation(shell, "提示","新插件存在以连续多个点号");
				return false;
			} else {
				String solutionPluginLower = solutionPlugin.toLowerCase();
				String[] pluginPartList = solutionPluginLower.split("\\.");
				for (int i = 0; i < pluginPartList.length; i++) {
					// Empty segments cannot reach here because leading, trailing and doubled dots
					// were rejected above, so length 1 is the only short segment.
					if (pluginPartList[i].length() == 1) {
						MessageDialog.openInformation(shell, "提示","插件空间以“.”分割的相关部分的存在长度小于2");
						return false;
					}
					if (pluginPartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
						MessageDialog.openInformation(shell, "提示","插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
						return false;
					}
				}
			} 
		}
		return true;
	}
	
	/**
	 * Returns false only when some dot-separated segment is exactly one of the eight reserved
	 * words; callers lower-case first. matches needs the whole segment, so "myapp.core" passes
	 * while "my.app" fails, and an empty string gives one empty segment and returns true.
	 */
	private boolean solutionPluginPart(String pluginPartLower) {
			String[] pluginPartList = pluginPartLower.split("\\.");
			for (int i = 0; i < pluginPartList.length; i++) {
				if (pluginPartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
					return false;
				}
			}
		return true;
	}
	
	
	/**
	 * Builds the database from the development data area: DataArea.xml under the container
	 * directory names the area, and dataArea.<area>.xml holds the hibernate session-factory whose
	 * connection url, user name and password go to DatabaseFactory with
	 * DesignerServer.db_ignoreRegexs. A missing property node makes dom4j's selectSingleNode
	 * return null and the following getText throw, which widgetSelected catches.
	 */
	private Database getDatabase(){
		File containerDir=ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		//dataArea.xml获得当前的数据区
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir,"/WEB-INF/config/DataArea.xml")).getRootElement()
		.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
		.getText();
		//通过数据区信息获得对应的dataArea文件
		Element dataAreaConfigurationElement = FileUtils.readFileToDocument(new File(containerDir,String.format("/WEB-INF/config/dataArea/dataArea.%s.xml",devDataArea))).getRootElement();
		//获得数据库配置信息
		Element sessionFactoryElement = (Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
		// Each connection property is found by its name attribute among the session-factory's
		// property elements.
		String jdbcUrl =sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.password")).getText();
		//获得数据库实例
		return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
	}
}
