/*
 * Shows a modal dialog that packs extensions whose deployment mode is Source, either one extension
 * chosen in a combo or several checked in a table, and can tag them in SVN. run builds the widgets
 * and wires the listeners. One listener proposes a next version, and the pack-type combo switches
 * between the single form and the batch table. buttonOK builds a map from extension name to
 * version and validates it on the UI thread, then hands it to a background thread that checks
 * references, runs PackExtLayer for each entry and resolves the layers again. The fields are
 * shared between the listeners and that worker, and the worker reaches the widgets only through
 * Display.syncExec or asyncExec.
 */
package dravedor.gdt.actions.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.NodeRelationErrorDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.PackReferenceCheck;
import dravedor.gdt.util.PackageConstant;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.tmatesoft.svn.core.SVNURL;

/**
 * 打包扩展。
 */
public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {
	private static final String SinglePack="单个打包";
	private static final String MultiPack="批量打包";
	/**
	 * Parent of every message dialog; the worker thread also uses it, always inside a Display
	 * call.
	 */
	private Shell shell;
	private ComboEditor packTypeEditor;
	private ComboEditor solutionNameEditor;
	private StringEditor packVersionEditor;
	private Table extensionTable;
	private BooleanEditor markVersionEditor;
	private StringEditor versionDescEditor;
	private ProgressBar progressBar;
	private ImageButton svnTagsButton;
	private Button buttonOK;

	@Override
	public void run(IAction action) {
		final Display display = Display.getCurrent();
		// APPLICATION_MODAL with only CLOSE blocks the rest of the workbench while the dialog is
		// open, and the dialog has no resize or minimize trim.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("扩展打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(400));
		this.packTypeEditor=new ComboEditor(shell,"打包类型",new String[]{SinglePack,MultiPack});
		this.packTypeEditor.setLabelRatio(30);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right=new FormAttachment(35);
		this.packTypeEditor.setLayoutData(formData);
		
		this.solutionNameEditor = new ComboEditor(shell,"扩展名称");
		this.solutionNameEditor.setLabelRatio(30);
		this.solutionNameEditor.rightLayoutData(this.packTypeEditor, 10,75,0,true);
		// widgetDefaultSelected fires on a default selection such as Enter in the combo, not on an
		// ordinary pick; the SVN history button is enabled only when the name is not blank.
		this.solutionNameEditor.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e->{
			if(StringUtils.isBlank(this.solutionNameEditor.getValue())) {
				svnTagsButton.setEnabled(false);
			}else {
				svnTagsButton.setEnabled(true);
			}
		}));
		final StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(30);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(packTypeEditor, 10, true);

		this.packVersionEditor = new StringEditor(shell, "打包版本");
		this.packVersionEditor.setLabelRatio(32);
		this.packVersionEditor.setRequired(true);
		this.packVersionEditor.belowLayoutData(this.solutionNameEditor, 10,-20, true);	
		

		// Clears both version fields first, so a blank or unknown name leaves them empty;
		// otherwise it shows the current version and proposes a pack version.
		this.solutionNameEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				currentVersionEditor.setValue("");
				packVersionEditor.setValue("");
				String extName=solutionNameEditor.getValue();
				if(StringUtils.isNotBlank(extName)) {
					SolutionExtensionDefinitionManager extensionManager =ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class);
					SolutionExtensionDefinition solutionExtension = extensionManager.getSolutionExtension(extName);
					if(solutionExtension!=null) {
						String currentVersion=solutionExtension.getExtensionVersion();
						currentVersionEditor.setValue(solutionExtension.getExtensionVersion());		
						String packVersion=currentVersion;
						packVersion=formatVersion(packVersion);
						if(packVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
							// 末位版本号加一，保留原有位数
							String currentSubversion=packVersion.substring(packVersion.lastIndexOf(".")+1);
							// Example: "1.2.09" gives subversion "09", and 9+1 is "10", which has
							// the same length, so the result is "1.2.10". "1.0.05" gives "6",
							// which is shorter than "05", so it goes through StringHelper.long2str
							// with width 2 before being joined back to "1.0.".
							String packSubversion=String.valueOf(Integer.parseInt(currentSubversion)+1);
							if(packSubversion.length()<currentSubversion.length()) {
								packSubversion=StringHelper.long2str(Long.parseLong(packSubversion),currentSubversion.length());
							}
							packVersion=packVersion.substring(0,packVersion.lastIndexOf(".")+1)+packSubversion;
						}
						packVersionEditor.setValue(packVersion);		
					}					
				}
			}
		});
		// Starts disabled; the default-selection listener above enables it, and so does filling
		// the table rows.
		this.svnTagsButton=new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"),
				Images.loadImage("/svn/svn_history.gif"));
		this.svnTagsButton.setEnabled(false);
		formData=new FormData();
		formData.left=new FormAttachment(packVersionEditor,SWTUtils.zoom(5),SWT.RIGHT);
		formData.top=new FormAttachment(packVersionEditor,SWTUtils.zoom(1),SWT.TOP);
		formData.bottom=new FormAttachment(packVersionEditor,SWTUtils.zoom(-1),SWT.BOTTOM);
		svnTagsButton.setLayoutData(formData);
		svnTagsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));
		this.markVersionEditor=new BooleanEditor(shell,"版本标记");
		this.markVersionEditor.setLabelRatio(70);
		this.markVersionEditor.setRequired(false);		
		this.markVersionEditor.rightLayoutData(svnTagsButton, 10,100,-10, true);
		// Mark starts false and is read-only here, so the SVN pre-check and tagging in the worker
		// run only if this editor's value is true.
		this.markVersionEditor.setValue(false);
		this.markVersionEditor.setEditable(false);
		
		this.versionDescEditor=new StringEditor(shell,"版本说明",true);
		this.versionDescEditor.setLabelRatio(12);
		this.versionDescEditor.setMessage("描述版本更新内容");
		formData = new FormData();
		formData.top = new FormAttachment(currentVersionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		this.versionDescEditor.setLayoutData(formData);
		// Template text. buttonOK compares the description with this exact string and refuses a
		// single pack whose text was left unchanged, so both copies must change together.
		this.versionDescEditor.setValue("【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;");
		// CHECK adds a checkbox to each row; the batch branch of buttonOK packs only the checked
		// rows.
		this.extensionTable = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.CHECK | SWT.FULL_SELECTION);
		this.extensionTable.setHeaderVisible(true);
		this.extensionTable.setLinesVisible(true);		
		this.extensionTable.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		this.extensionTable.setLayoutData(formData);
		TableColumn selectColumn = new TableColumn(this.extensionTable, SWT.CENTER);
		selectColumn.setWidth(SWTUtils.zoom(30));
		selectColumn.setImage(Images.loadImage("/select/select_None.png"));
		// The column's data holds the checked state that the next header click will apply; it
		// starts as true.
		selectColumn.setData(true);
		selectColumn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			// Example: the first click reads true, checks every row, stores false and shows the
			// select-all icon; the second click unchecks every row and flips the state back.
			boolean checked=(boolean)selectColumn.getData();
			Arrays.stream(extensionTable.getItems()).forEach(item->item.setChecked(checked));
			selectColumn.setData(!checked);
			selectColumn.setImage(checked?Images.loadImage("/select/select_All.png"):Images.loadImage("/select/select_None.png"));
		}));
		
		TableColumn solutionColumn = new TableColumn(this.extensionTable,SWT.NONE);
		solutionColumn.setWidth(SWTUtils.zoom(200));
		solutionColumn.setText("扩展名称");
		TableColumn currentVersionColumn = new TableColumn(this.extensionTable,SWT.NONE);
		currentVersionColumn.setWidth(SWTUtils.zoom(90));
		currentVersionColumn.setText("当前版本");
		TableColumn targetVersionColumn = new TableColumn(this.extensionTable,SWT.NONE);
		targetVersionColumn.setWidth(SWTUtils.zoom(90));
		targetVersionColumn.setText("打包版本");
		// Opens an inline text editor over the last column (the pack version), but only when the
		// press lands inside that cell of the selected row.
		this.extensionTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				TableItem[] selections = PackExtensionAction.this.extensionTable.getSelection();
				if(selections.length==0) {
					return;
				}
				final TableItem select = selections[0];
				// A right-button press on a selected row leaves the cell unedited.
				if (e.button == 3) { // 右键不进入编辑
					if (select != null) {
						return;
					}
				}
				int count=extensionTable.getSelectionCount();
				if(count==0) {
					return;
				}
				final TableItem item=extensionTable.getItem(extensionTable.getSelectionIndex());
				Point point=new Point(e.x, e.y);
				// With the four columns built above, the last index is 3, the pack version column.
				int selectCol=extensionTable.getColumnCount()-1;
				final Rectangle rect=item.getBounds(selectCol);
				if(!rect.contains(point)) {
					return;
				}
				final TableEditor editor=new TableEditor(extensionTable);
				Control oldEditor=editor.getEditor();
				if(oldEditor!=null) {
					oldEditor.dispose();
				}
				final Text changeItemText=new Text(extensionTable,SWT.NONE);
				changeItemText.computeSize(-1, extensionTable.getItemHeight());
				editor.grabHorizontal=true;
				editor.minimumHeight=changeItemText.getSize().y;
				editor.minimumWidth=changeItemText.getSize().x;
				editor.setEditor(changeItemText,item,selectCol);
				changeItemText.setEditable(true);
				changeItemText.forceFocus();
				changeItemText.setFont(item.getFont());
				changeItemText.setText(item.getText(selectCol));
		        changeItemText.selectAll();
				// Focus loss and Enter both write the text back into column 3 of the row captured
				// on the press, then dispose the Text.
				changeItemText.addFocusListener(new FocusAdapter(){
					@Override
					public void focusLost(FocusEvent event) {
						select.setText(selectCol,changeItemText.getText());
						changeItemText.dispose();
					}					
				});
				changeItemText.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						if(e.keyCode==SWT.CR) {
							select.setText(selectCol,changeItemText.getText());
							changeItemText.dispose();
						}
					}					
				});
			}
		});
		// Adds one row per Source extension: column 0 stays blank for the checkbox, then come the
		// name, the current version and the formatted version, which is the default pack version.
		ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
						.filter(x -> x.getDeploymentMode() == SolutionExtensionDeploymentMode.Source).forEach(x -> {
							TableItem itemExtension = new TableItem(this.extensionTable, SWT.NONE);
							itemExtension.setText(0, "");
							itemExtension.setText(1, x.getSolutionName());
							String currentVersion=x.getExtensionVersion();
							// Each row also writes into the single-mode editors and enables the
							// SVN button, so after the loop those editors hold the values of the
							// last extension listed.
							currentVersionEditor.setValue(currentVersion);
							this.svnTagsButton.setEnabled(true);
							itemExtension.setText(2, currentVersion);							
							String packVersion=currentVersion;
							packVersion=formatVersion(packVersion);
							packVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$");
							itemExtension.setText(3, packVersion);
							packVersionEditor.setValue(packVersion);		
			});
		SWTUtils.editorTableCell(this.extensionTable,3);
		this.buttonOK = new Button(shell, SWT.PUSH);
		this.buttonOK.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		this.buttonOK.setLayoutData(formData);
		this.buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->shell.close()));
		// Single mode shows the name combo, the version editors and the description, reloads the
		// combo with the Source extensions and selects the first one. Batch mode hides them, moves
		// the pack version next to the type combo and shows the table; there the pack version is
		// the fallback for rows whose own version cell is blank.
		this.packTypeEditor.addModifyListener(e->{
			String packType=this.packTypeEditor.getValue();
			if(SinglePack.equals(packType)) {
				this.solutionNameEditor.setVisible(true);
				this.packVersionEditor.belowLayoutData(this.solutionNameEditor, 10,-20, true);	
				currentVersionEditor.setVisible(true);
				this.markVersionEditor.setVisible(true);
				this.versionDescEditor.setVisible(true);
				this.extensionTable.setVisible(false);
				String[] solutionNames = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
								.filter(x -> x.getDeploymentMode() == SolutionExtensionDeploymentMode.Source).map(x -> x.getSolutionName()).toArray(i->new String[i]);
				this.solutionNameEditor.setItems(solutionNames);
				if(solutionNames!=null && solutionNames.length>0) {
					this.solutionNameEditor.setValue(solutionNames[0]);
					this.solutionNameEditor.setEditable(true);
				}				
			}else {
				this.solutionNameEditor.setVisible(false);
				this.packVersionEditor.rightLayoutData(this.packTypeEditor, 10,75,0, true);				
				currentVersionEditor.setVisible(false);
				this.extensionTable.setVisible(true);
				this.versionDescEditor.setVisible(false);
			}
			// Needed because the layout data changed at runtime; without it the controls keep
			// their old positions.
			shell.layout();
		});		
		// INDETERMINATE shows activity without progress values; the bar is made visible only while
		// a worker runs.
		this.progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		this.progressBar.setLayoutData(formData);
		this.progressBar.setVisible(false);
		showInScreenCenter(shell);
		// Set last, after every control that the pack-type listener refers to has been created.
		this.packTypeEditor.setValue(SinglePack);

	}
	/**
	 * Builds the tag URL from the SVN repository root of the extension's local server layer
	 * directory, plus /tags/ext/<name>, and opens its history. Any exception is shown as an
	 * information message carrying its text.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName=this.solutionNameEditor.getValue();
		if(StringUtils.isBlank(solutionName)) {
			return;
		}
		try {
			SVNClient svnUtils=SVNClient.get();
			File dravedorDir=FrameworkEnvironment.getDravedorDir();
			File layer=new File(dravedorDir,String.format("Project/Server/DravedorERP/WEB-INF/layers/ext/%s",solutionName));
			SVNURL rootURL=svnUtils.getRepositoryRootURL(layer);
			// false tells SVNKit that the appended path is not yet URI-encoded.
			SVNURL layerURL=rootURL.appendPath(new StringBuilder("/tags/ext/").append(solutionName).toString(),false);
			SVNTagHistoryDialog historyDialog=new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		}catch(Exception ex) {
			MessageDialog.openInformation(shell, "提示", ex.getMessage());
		}
	}
	/**
	 * Rejects blank and ill-formed versions with a message; PackageConstant.versionCheck decides
	 * what counts as well formed.
	 */
	private boolean checkVersion(String packVersion) {
		if(StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
			return false;
		}
		if(!PackageConstant.versionCheck(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return false;
		}
		return true;
	}
	/**
	 * Validation runs on the UI thread, and each failure returns with a message before any work
	 * starts; the packing itself runs on a new thread.
	 */
	private void buttonOK(SelectionEvent event) {
		String packType=packTypeEditor.getValue();
		String packVersion = this.packVersionEditor.getValue();
		// Keyed by extension name, so each extension appears at most once.
		Map<String, String> packExtensions = new HashMap<>();
		// In single mode with a blank name, control drops into the table branch, which collects
		// the checked rows.
		if(SinglePack.equals(packType) && StringUtils.isNotBlank(this.solutionNameEditor.getValue())) {
			packExtensions.put(this.solutionNameEditor.getValue(), packVersion);
		}else {
			TableItem[] items=this.extensionTable.getItems();
			if(items!=null && items.length>0) {
				Arrays.stream(items).filter(t->t.getChecked()).forEach(t->{
					String version=t.getText(3);
					// Example: a checked row with an empty version cell, while the pack version
					// editor holds "2.1.0", is packed as 2.1.0.
					if(StringUtils.isBlank(version)) {
						version=packVersion;
					}
					packExtensions.put(t.getText(1), version);
				});
			}
		}
		if(packExtensions.isEmpty()) {
			MessageDialog.openInformation(shell, "提示", "打包的扩展不允许为空");
			return;
		}
		// Stops at the first version that fails, so only one message is shown.
		for(String version:packExtensions.values()) {
			if(!checkVersion(version)) {
				return;
			}
		}
		boolean markVersion=this.markVersionEditor.getValue();
		String description=this.versionDescEditor.getValue();
		// Batch packs skip the description check, so their description may still be the template.
		if(SinglePack.equals(packType)) {
			if(StringUtils.isBlank(description)) {
				MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
				return;
			}
			if(description.equals("【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;")) {
				MessageDialog.openInformation(shell, "提示", "请填写版本说明");
				return;
			}
		}
		// Disabling OK keeps a second worker from starting while one runs; the finally block
		// enables it again.
		buttonOK.setEnabled(false);
		this.progressBar.setVisible(true);
		new Thread(()->{
			// Workspace auto build is turned off while packing, and finally turns it back on only
			// if it was on before.
			boolean automaticallyBuild=EclipsePluginUtils.isAutomaticallyBuild();
			if(automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			PackExtLayer packExtLayer=null;
			List<File> tempDirs=new ArrayList<>();
			try {
				// If a reference problem is found, the error dialog is shown asynchronously and
				// the method returns before anything is packed; finally still restores the build
				// setting and the buttons.
				List<RelationError> checkRelations = new PackReferenceCheck().checkExts(packExtensions);
				if (!checkRelations.isEmpty()) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell, "存在错误的节点引用",checkRelations);
							dialog.open();
						}
					});
					return;
				}
				File projectDir=new File(FrameworkEnvironment.getDravedorDir(),"Project");
				for(String solutionName:packExtensions.keySet()) {
					this.log.info(String.format("打包应用扩展%s", solutionName));
					// Collects the extension's server library, model and Extension.xml, its server
					// and client layer project folders, and its client layer folder; the same
					// array is checked and tagged in SVN.
					File [] sourceFiles=new File[] {
							new File(projectDir,String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/binary/lib", solutionName)),
							new File(projectDir,String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/model", solutionName)),
							new File(projectDir,String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/%s", solutionName,"Extension.xml")),
							new File(projectDir,String.format("/Server/LayerProject/ext_%s", solutionName)),
							new File(projectDir,String.format("/Client/DravedorERP/layers/ext/%s", solutionName)),
							new File(projectDir,String.format("/Client/LayerProject/src/ext_%s", solutionName)),										
					};
					// If the pre-check fails, it reports and returns: extensions packed earlier in
					// this loop keep their output, and resolveLayers is not run.
					if(markVersion) {
						try {
							SVNClient.get().checkBeforeMark(sourceFiles);
						}catch(Exception e) {
							this.log.error("版本标记错误",e);
							Display.getDefault().syncExec(()->{
								progressBar.setVisible(false);
								buttonOK.setEnabled(true);
								MessageDialog.openInformation(shell, "提示",e.getMessage());
							});							
							return;
						}
					}										
					packExtLayer=new PackExtLayer(solutionName,packExtensions.get(solutionName));
					packExtLayer.pack();
					// Temp dirs are collected per extension and deleted in finally, whether
					// packing succeeds or not.
					tempDirs.add(packExtLayer.getTempDir());
					if(markVersion) {
						//通过工作副本标记svn版本
						try {
							SVNClient.get().markTagByWC(sourceFiles,String.format("/ext/%s/%s",solutionName,packExtensions.get(solutionName)),description);
						}catch(Exception ex) {
							// Wrapped so the message names the extension; the Throwable handler
							// below logs it and shows it.
							throw new RuntimeException(String.format("应用扩展%s标记SVN版本错误",solutionName),ex);
						}
					}
				}
				// Reloads the layer definitions once, after every extension in the map has been
				// packed.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				Display.getDefault().syncExec(()->{
					MessageDialog.openInformation(shell, "提示", "扩展打包完成");
					shell.close();
				});
			}catch(AntBuildFailException e) {
				//显示打包日志
				Display.getDefault().syncExec(()->{
					AntBuildResultDialog dialog=new AntBuildResultDialog(shell,e);
					dialog.open();
				});						
			}catch(Throwable ex) {
				this.log.error("打包扩展错误",ex);
				Display.getDefault().syncExec(()->MessageDialog.openInformation(shell, "提示", new StringBuilder("扩展打包错误：").append(ex.getMessage()).toString()));
			}finally {
				if(automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				for(File tempDir:tempDirs) {
					FileUtils.deleteQuietly(tempDir);
				}
				// Uses syncExec because widgets may be touched only on the UI thread.
				Display.getDefault().syncExec(()->{
					progressBar.setVisible(false);
					buttonOK.setEnabled(true);
				});
			}
		}).start();
	}
	private String formatVersion(String version) {
		if(StringUtils.isBlank(version)) {
			return "1.0.0";
		}else if(version.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
			return version;
		}else if(version.matches("^[1-9][0-9]*(\\.\\d+){1}")) {
			return version+".0";
		}else if(version.matches("^[1-9][0-9]*")) {
			return version+".0.0";
		}
		return "1.0.0";		
	}

}
