/*
 * Shows a modal dialog for renaming a source solution, or for pointing its plugins and extensions
 * at a packaged solution, and then runs the rename through AdjustNameService. run fills the first
 * combo with source solutions and the second with packaged solutions, both read from the app layer
 * directory. It also wires live validation and registers this action as the confirm button's
 * listener. run stores the shell and both combos in fields, and widgetSelected reads them later,
 * so run must have built the dialog before any confirm click is handled. On confirm, the names are
 * checked, a Database is built from the dev data area config, and after a successful adjustment
 * the layers and the user library are refreshed.
 */
package dravedor.gdt.actions.solution;

import static dravedor.gdt.util.SWTUtils.zoom;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.services.AdjustNameService;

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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * DravedorERP平台：调整应用
 */
public class AdjustSolutionAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * Parent of every message dialog opened from widgetSelected and solutionNameFocusMsg; set anew
	 * on each run call.
	 */
	private Shell shell;
	private Button buttonConfirm;
	/**
	 * Both combos keep their state between run, which creates them, and widgetSelected, which
	 * reads their text.
	 */
	private Combo oldSolutionNameInput;
	private Combo newSolutionNameInput;
	
	public void run(IAction action){
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("调整名称");
		shell.setLayout(new FormLayout());
		shell.setSize(zoom(280),zoom(155));
		Color red = new Color(display,255,0,0);
		Color pink = new Color(display, 255, 218, 185);      
		Color white = new Color(display, 255, 255, 255);
		new Color(display, 0, 0, 255);                       
		File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
		// Each child of this directory is a candidate solution: a folder is a source solution, and
		// a name ending in ".app" is a packaged one.
		File appLayerFile = new File(dravedorDirFile,"/Project/Server/DravedorERP/WEB-INF/layers/app");
		//原应用
		Label oldSolutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
		oldSolutionNameLabel.setText("原应用");
		FormData formData= new FormData();
		formData.top = new FormAttachment(0,zoom(20));
		formData.left = new FormAttachment(0, zoom(10));
		oldSolutionNameLabel.setLayoutData(formData);
		oldSolutionNameInput = new Combo(shell, SWT.DROP_DOWN);
		//应用下拉列表
		List<String> sourceSolutions = new ArrayList<String>();
		List<String> packageSolutions = new ArrayList<String>();
		// listFiles returns null when the directory is missing or not a directory, and that case
		// goes to the else branch.
		File[] solutionList = appLayerFile.listFiles();
		String solutionFileName = "";
		File modelFile = null;
		if(solutionList!=null&&solutionList.length>0){
			for(File solutionFile:solutionList){
				solutionFileName=solutionFile.getName();
				// Packaged entries lose their suffix before listing, so "abc.app" is shown as
				// "abcde"-style plain names like "abc"; note that replace removes every ".app"
				// occurrence, not only the last.
				if(solutionFileName.endsWith(".app")){
					packageSolutions.add(solutionFileName.replace(".app", ""));
				}
				modelFile = new File(solutionFile,"model");
				// A non-".app" entry is listed as source only if it has a "model" child, so loose
				// files and folders without a model never appear.
				if(!solutionFileName.endsWith(".app")&&modelFile.exists()){
					sourceSolutions.add(solutionFileName);
				}
			}
		}else{
			// When there are no entries, each list gets one empty item, which the blank checks in
			// widgetSelected reject.
			sourceSolutions.add(0,"");
			packageSolutions.add(0,"");
		}
		oldSolutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));
		oldSolutionNameInput.setToolTipText("仅支持字母(a-zA-Z)和点号");
		// The 25-character limit matches the upper length bound used in the modify listener and in
		// widgetSelected.
		oldSolutionNameInput.setTextLimit(25);
		// Leaving the field runs the full validation, which also pops a dialog for the first rule
		// broken; an empty field counts as valid and stays white.
		oldSolutionNameInput.addFocusListener(new FocusListener() {//监听离开文本框事件
			
			public void focusLost(FocusEvent e) {
				// 实现窗口焦点丢失方法
				String oldSolutionName =oldSolutionNameInput.getText();//获取应用
				boolean flag = solutionNameFocusMsg(oldSolutionName);//调用判断是否符合要求
				if(!flag) {
					oldSolutionNameInput.setBackground(pink);
				} else {
					oldSolutionNameInput.setBackground(white);
				}
			}
			public void focusGained(FocusEvent e) {
				// 窗口获得焦点，我们这里不需要实现该方法
			}
		});
		oldSolutionNameInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String strMsg = oldSolutionNameInput.getText();
				boolean flag;
				// Typing strips every character other than ASCII letters and dots, so "ab1c"
				// becomes "abc". The text is written back and the caret is moved to the end.
				if(strMsg.matches(".*[^a-zA-Z.]+.*")) {
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					oldSolutionNameInput.setText(strMsg);
					oldSolutionNameInput.setSelection(new Point(strMsg.length(), strMsg.length()));
				}
				// Lowercasing makes the reserved-part check case-insensitive, so "Ab.SYS" is
				// caught through its part "sys".
				String strMsgLower = strMsg.toLowerCase();
				flag = solutionNamePart(strMsgLower);
				if(!strMsg.equals("")&&strMsg!=null) {
					// White means the name is acceptable: only letters and dots, no reserved part,
					// 5 to 25 characters and no "..". For example, "ab.sys" turns pink and
					// "abc.de" stays white; an empty box is left white.
					if(strMsg.matches("^[a-zA-Z.]+") && flag && strMsg.length()<=25&&strMsg.length()>=5&&strMsg.indexOf("..")==-1) {
						oldSolutionNameInput.setBackground(white);
					} else {
						oldSolutionNameInput.setBackground(pink);
					}
				} else {
					oldSolutionNameInput.setBackground(white);
				}
			}
			
		});
		formData = new FormData();
		formData.height = zoom(18);
		// The combo's top sits 5 units above the label's top, and its left edge is 8 units right
		// of the label; it stretches to 10 units short of the shell's right edge.
		formData.top = new FormAttachment(oldSolutionNameLabel, zoom(-5), SWT.TOP);
		formData.left= new FormAttachment(oldSolutionNameLabel, zoom(8), SWT.RIGHT);
		formData.right = new FormAttachment(100,zoom(-10));
		oldSolutionNameInput.setLayoutData(formData);
		//星号
		Label oldSolutionStar = new Label(shell, SWT.SHADOW_NONE);
		oldSolutionStar.setText("*");
		formData = new FormData();
		// The red star is placed just right of the label to mark the field as required.
		formData.right = new FormAttachment(oldSolutionNameLabel, zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(oldSolutionNameLabel, zoom(3), SWT.TOP);
		oldSolutionStar.setLayoutData(formData);
		oldSolutionStar.setForeground(red);
		oldSolutionStar.setFont(new Font(display, "", 10, SWT.NORMAL));
		//end oldSolutionNameLabel
		//新应用
		Label newSolutionSpaceLabel = new Label(shell, SWT.SHADOW_NONE);
		newSolutionSpaceLabel.setText("新应用");
		formData= new FormData();
		formData.top = new FormAttachment(oldSolutionNameLabel, zoom(17), SWT.BOTTOM);
		formData.left = new FormAttachment(oldSolutionNameLabel, zoom(0), SWT.LEFT);
		newSolutionSpaceLabel.setLayoutData(formData);
		newSolutionNameInput = new Combo(shell,SWT.DROP_DOWN);
		// The target combo offers packaged solutions, but being DROP_DOWN it also accepts a typed
		// name, which is how a new source name is entered.
		newSolutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
		newSolutionNameInput.setToolTipText("仅支持字母(a-zA-Z)和点号");
		newSolutionNameInput.setTextLimit(25);
		newSolutionNameInput.addFocusListener(new FocusListener() {//监听离开文本框事件
			
			public void focusLost(FocusEvent e) {
				// 实现窗口焦点丢失方法
				String newSolutionName = newSolutionNameInput.getText();//获取输入的应用名称
				boolean flag = solutionNameFocusMsg(newSolutionName);//调用判断是否符合要求
				if(!flag) {
					newSolutionNameInput.setBackground(pink);
				} else {
					newSolutionNameInput.setBackground(white);
				}
			}
			public void focusGained(FocusEvent e) {
				// 窗口获得焦点，我们这里不需要实现该方法
			}
		});
		newSolutionNameInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String strMsg = newSolutionNameInput.getText();
				boolean flag;
				if(strMsg.matches(".*[^a-zA-Z.]+.*")) {
					strMsg = strMsg.replaceAll("[^a-zA-Z.]", "");
					newSolutionNameInput.setText(strMsg);
					newSolutionNameInput.setSelection(new Point(strMsg.length(), strMsg.length()));
				}
				String strMsgLower = strMsg.toLowerCase();
				flag = solutionNamePart(strMsgLower);
				if(!strMsg.equals("")&&strMsg!=null) {
					if(strMsg.matches("^[a-zA-Z.]+") && flag && strMsg.length()<=25&&strMsg.length()>=5&&strMsg.indexOf("..")==-1) {
						newSolutionNameInput.setBackground(white);
					} else {
						newSolutionNameInput.setBackground(pink);
					}
				} else {
					newSolutionNameInput.setBackground(white);
				}
			}
			
		});
		formData = new FormData();
		formData.height = zoom(18);
		formData.top = new FormAttachment(newSolutionSpaceLabel, -3, SWT.TOP);
		formData.left= new FormAttachment(newSolutionSpaceLabel, 8, SWT.RIGHT);
		// Attaching the right edge to the first combo's right edge keeps both combos ending at the
		// same x.
		formData.right = new FormAttachment(oldSolutionNameInput,0,SWT.RIGHT);
		newSolutionNameInput.setLayoutData(formData);
		Label newSolutionStar = new Label(shell, SWT.SHADOW_NONE);
		newSolutionStar.setText("*");
		formData = new FormData();
		formData.right = new FormAttachment(newSolutionSpaceLabel, zoom(7), SWT.RIGHT);
		formData.top = new FormAttachment(newSolutionSpaceLabel, zoom(3), SWT.TOP);
		newSolutionStar.setLayoutData(formData);
		newSolutionStar.setForeground(red);
		newSolutionStar.setFont(new Font(display, "", 10, SWT.NORMAL));
		//end newSolutionLabel
		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(zoom(70),zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, zoom(-10));
		buttonConfirm.setLayoutData(formData);
		// Confirm is handled by this action's own widgetSelected, not by an anonymous listener.
		buttonConfirm.addSelectionListener(this);
		//cancel button
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(zoom(70),zoom(28));
		formData.left=new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm,0,SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected (SelectionEvent e)
			{
				shell.close();
			}
		});
		
		Button buttonPoint= new Button(shell,SWT.PUSH);
		buttonPoint.setText("提示");
		buttonPoint.setFont(new Font(display,"微软雅黑",8,SWT.BORDER));
		formData = new FormData(zoom(35),zoom(20));
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100,zoom(0));
		buttonPoint.setLayoutData(formData);
		// The hint button is created hidden, so its explanatory dialog cannot be opened while it
		// stays invisible.
		buttonPoint.setVisible(false);
		buttonPoint.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				String informationMsg = "1、当原应用为源码时，新应用必须是不存在的应用，需要手动输入\n"
						+ "  功能：将原应用重命名为新应用，包括更改所有的配置信息包括数据库\n"
						+ "2、 原应用不存在时，新应用必须为二进制应用 \n"
						+ "  功能：将原本基于原应用设计的插件和扩展包括数据库均调整引用至新应用\n\n"
						+ "注意： 该功能完成后有概率在GongqiERP/WEB-INF/layers下对应层级的文件夹中遗留未改名的文件, 请检查若存在可尝试手动刷新LayerProject项目再删除该文件";
				MessageDialog.openInformation(shell, "提示", informationMsg);	
			}	
		});
		showInScreenCenter(shell);;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		String oldSolutionName = oldSolutionNameInput.getText();
		if(StringUtils.isBlank(oldSolutionName)){
			MessageDialog.openInformation(shell, "提示", "原应用名称不允许为空");
			return;
		}
		String newSolutionName = newSolutionNameInput.getText();
		if(StringUtils.isBlank(newSolutionName)){
			MessageDialog.openInformation(shell, "提示", "新应用不允许为空");
			return;
		}
		if(newSolutionName.length()>25||newSolutionName.length()<5){
			MessageDialog.openInformation(shell, "提示", "新应用最大长度超过25个字符或最小长度小于5个字符");
			return;
		}
		if(newSolutionName.startsWith(".")||newSolutionName.endsWith(".")){
			MessageDialog.openInformation(shell, "提示", "新应用不能存在以“.”开头或以“.”结尾");
			return;
		}
		if(newSolutionName.equals(oldSolutionName)){
			MessageDialog.openInformation(shell, "提示", "原应用和新应用的名称不能相同");
			return;
		}
		// solutionNameFocusMsg shows its own message, so a failure here returns silently.
		boolean flag = solutionNameFocusMsg(newSolutionName);//调用判断是否符合要求
		if(!flag) {
			return;
		}
		List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
		String solutionName = "";
		// A loaded solution with the target name blocks the action only when it is not in Package
		// mode; a matching packaged solution is allowed as the target.
		for(SolutionDefinition solutionDefinition : solutions){
			solutionName = solutionDefinition.getSolutionName();
			if(solutionName.equals(newSolutionName)
					&&solutionDefinition.getDeploymentMode()!=SolutionDeploymentMode.Package){
				MessageDialog.openInformation(shell, "提示", "新应用为源码应用且已经存在");
				return;
			}
		}
		
		// Any Throwable is logged and shown, and because shell.close sits inside the try, the
		// dialog stays open for another attempt after a failure.
		try {
			File dravedorDirFile = FrameworkEnvironment.getDravedorDir();
			Database database = getDatabase();
			AdjustNameService adjust = new AdjustNameService();
			boolean changeFlag = adjust.adjustSolutionName(dravedorDirFile.getCanonicalPath(),oldSolutionName,newSolutionName,database);
			// When the service returns false, no message is shown and no refresh happens, but the
			// dialog still closes.
			if(changeFlag){
				MessageDialog.openInformation(shell, "提示", String.format("原应用%s成功调整为应用%s", oldSolutionName,newSolutionName));
				// Layers are re-resolved before the user library is reconfigured, and both run
				// only after a successful adjustment.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				IDEProjectManager eclipseProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
				eclipseProjectManager.configureUserLibrary();
			}
			shell.close();
		}catch (Throwable ex) {
			super.log.error(String.format("调整%s应用错误", oldSolutionName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}
	}
	
	/**
	 * Full name check that reports the first broken rule in a dialog; it returns true for an empty
	 * name so that leaving an empty field raises nothing.
	 */
	private boolean solutionNameFocusMsg(String newSolutionSpace) {
		if(newSolutionSpace.equals("")||newSolutionSpace==null) {
			return true;
		}
		if(!newSolutionSpace.matches("^[a-zA-Z.]+")) {
			MessageDialog.openInformation(shell, "提示", "新应用名称不支持字母(a-z,A-Z)和“.”以外的字符");
			return false;
		}
		if(newSolutionSpace.indexOf("..")!=-1) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以连续多个点号");
			return false;
		}
		String newSolutionNameLower = newSolutionSpace.toLowerCase();
		// Parts are split on dots, so "ab.c.de" yields "c", which is rejected for length 1. A
		// leading dot gives an empty first part of length 0, which passes here, but widgetSelected
		// separately rejects leading and trailing dots.
		String [] solutionPartList = newSolutionNameLower.split("\\.");
		for(int i=0; i<solutionPartList.length;i++) {
			if(solutionPartList[i].length()==1) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分的存在长度小于2");
				return false;
			}
			// The part must equal a reserved word exactly, so "sys" is rejected while "system"
			// passes.
			if(solutionPartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
				return false;
			}
		}
		return true;
	}
	/**
	 * Silent variant of the reserved-part check used by the modify listeners; it expects
	 * lowercased input and opens no dialog.
	 */
	private boolean solutionNamePart(String namePartLower) {
		String [] newNamePartList = namePartLower.split("\\.");
		for(int i=0; i<newNamePartList.length;i++) {
			if(newNamePartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads the dev data area name from DataArea.xml, then opens the matching file; a value of
	 * "dev" selects dataArea.dev.xml. From that file it takes the Hibernate URL, user name and
	 * password to create the Database.
	 */
	private Database getDatabase(){
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		// If any XPath finds no node, dom4j returns null and getText throws; widgetSelected's
		// catch then reports the error.
		String devDataArea = FileUtils.readFileToDocument(new File(containerDir,"/WEB-INF/config/DataArea.xml")).getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
		Element dataAreaConfigurationElement = FileUtils.readFileToDocument(new File(containerDir,String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea))).getRootElement();
		Element sessionFactoryElement = (Element)dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']","hibernate.connection.password")).getText();
		// The ignore patterns come from DesignerServer, so this connection is given the same
		// patterns as that class.
		return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
	}
}
