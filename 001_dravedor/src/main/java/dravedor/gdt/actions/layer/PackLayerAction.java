/*
 * Builds a modal dialog that packs one source-deployed layer into a versioned package, optionally
 * tagging its sources in SVN and uploading the result to the app market. run lays out the widgets
 * and preselects a layer; modifyLayerName then fills in the versions, feeds the dependency panel
 * and enables the options allowed for that layer. buttonOK validates the inputs on the UI thread,
 * captures them in final locals and runs the packing on a background thread. That thread reports
 * back through Display.syncExec or asyncExec. Its finally block restores automatic build, deletes
 * the packer's temp directory and re-enables the confirm button.
 */
package dravedor.gdt.actions.layer;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackPedestalLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.depend.PedestalDependencyComposite;
import dravedor.gdt.market.LayerVersion;
import dravedor.gdt.market.MarketUtil;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {

	private Shell shell;
	
	/**
	 * Its items come from getSourceLayers, and each change re-runs modifyLayerName.
	 */
	private ComboEditor packLayerEditor;
	
	/**
	 * Read-only; it shows the layer's version with any "Beta" suffix cut off.
	 */
	private StringEditor currentVerionEditor;
	
	private StringEditor packVersionEditor;
	
	/**
	 * Only editable when the selected layer is "ent"; reset to false on every layer change.
	 */
	private BooleanEditor multiPackEditor;
	
	/**
	 * 版本标记
	 */
	private BooleanEditor versionMarkEditor;
	
	private ProgressBar progressBar;
	
	private ImageButton marketButton;
	/**
	 * The upload and Beta checkboxes are linked: checking Beta forces upload on, and unchecking
	 * upload clears Beta. Both are only editable for the layers "iny" and "obj".
	 */
	private BooleanEditor MarketEditor;
	private BooleanEditor trialEditor;
	
	
	private Button button_Confirm;
	
	/**
	 * Supplies the version description and the dependency list used by the pack. It is enabled
	 * only when the selected layer is deployed as Source.
	 */
	private PedestalDependencyComposite dependencyComposite;
		
	@Override
	public void run(final IAction action) {
		final Display display = Display.getCurrent();
		// Display.getCurrent only returns a display on the UI thread, so this action must be run
		// from it; APPLICATION_MODAL blocks the workbench while the dialog is open.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("层打包");
		FormLayout shellLayout = new FormLayout ();
		shell.setLayout(shellLayout);
		shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(445));

		// 需要打包层
		packLayerEditor = new ComboEditor(shell,"层",getSourceLayers());
		packLayerEditor.setLabelRatio(25);
		packLayerEditor.setRequired(false);
		FormData data = new FormData();
		data.top = new FormAttachment(0, SWTUtils.zoom(10));
		data.left = new FormAttachment(0, SWTUtils.zoom(10));
		data.right = new FormAttachment(25);
		packLayerEditor.setLayoutData(data);
		packLayerEditor.addModifyListener(e -> modifyLayerName());
		
		currentVerionEditor = new StringEditor(shell, "当前版本");
		currentVerionEditor.setLabelRatio(35);
		currentVerionEditor.setEditable(false);
		currentVerionEditor.setRequired(false);
		currentVerionEditor.rightLayoutData(packLayerEditor, 10, 60, 0, true);
		
		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(35);
		
		packVersionEditor.rightLayoutData(currentVerionEditor, 10, 100, -30, true);
		
		
		
		marketButton = new ImageButton(shell, Images.loadImage("/market.png"), Images.loadImage("/market.png"));
		data = new FormData();
		// Sits just right of the pack version field and spans its height; it stays disabled until
		// a non-blank layer is selected.
		data.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
		data.top = new FormAttachment(packVersionEditor, -1, SWT.TOP);
		data.bottom  = new FormAttachment(packVersionEditor, 1, SWT.BOTTOM);		
		marketButton.setEnabled(false);
		marketButton.setLayoutData(data);
		marketButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openMarketVersion));
		
		versionMarkEditor = new BooleanEditor(shell,"版本标记");
		versionMarkEditor.setLabelRatio(70);
		versionMarkEditor.setRequired(false);
		versionMarkEditor.setValue(false);
		
		data = new FormData();
		data.top = new FormAttachment(packLayerEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		data.left = new FormAttachment(0, SWTUtils.zoom(23));
		data.right = new FormAttachment(25);
		
		versionMarkEditor.setLayoutData(data);
		
		
		multiPackEditor = new BooleanEditor(shell,"多层打包");
		multiPackEditor.setLabelRatio(50);
		multiPackEditor.setRequired(false);

		data = new FormData();
		data.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
		data.left = new FormAttachment(25, SWTUtils.zoom(15));
		data.right = new FormAttachment(50);

		multiPackEditor.setLayoutData(data);
		multiPackEditor.setEditable(false);
		
		MarketEditor = new BooleanEditor(shell,"上传商店");
		MarketEditor.setLabelRatio(50);
		MarketEditor.setRequired(false);
		data = new FormData();
		data.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
		data.left = new FormAttachment(50, SWTUtils.zoom(15));
		data.right = new FormAttachment(75);
		MarketEditor.setLayoutData(data);
		MarketEditor.setEditable(false);
		// Keeps the rule that a Beta pack is always uploaded: turning upload off also turns Beta
		// off.
		MarketEditor.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				if(!MarketEditor.getValue()) {
					trialEditor.setValue(false);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		trialEditor = new BooleanEditor(shell, "Beta");
		trialEditor.setLabelRatio(50);
		trialEditor.setRequired(false);
		data = new FormData();
		data.top = new FormAttachment(versionMarkEditor, 0, SWT.TOP);
		data.left = new FormAttachment(75, SWTUtils.zoom(5));
		data.right = new FormAttachment(100);
		trialEditor.setLayoutData(data);
		trialEditor.setEditable(false);
		// Checking Beta turns upload on; unchecking Beta leaves upload as it is.
		trialEditor.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				if(trialEditor.getValue()) {
					MarketEditor.setValue(true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		
		
		// Indeterminate bar, hidden until a pack is running.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(100, SWTUtils.zoom(-5));
		data.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(data);
		progressBar.setVisible(false);
		// 打包
		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		
		data = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		data.right = new FormAttachment(45);
		data.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		
		button_Confirm.setLayoutData(data);
		button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
		
		// 取消
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		data = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		data.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
		data.left = new FormAttachment(55);
		button_Cancel.setLayoutData(data);
		button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->shell.close()));
		
		// 依赖关系
		dependencyComposite = new PedestalDependencyComposite(shell, SWT.NONE, true);
		data = new FormData();
		data.left = new FormAttachment(0, SWTUtils.zoom(5));
		data.right = new FormAttachment(100, SWTUtils.zoom(-5));
		data.top = new FormAttachment(trialEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		data.bottom = new FormAttachment(button_Confirm, SWTUtils.zoom(-10), SWT.TOP);
		dependencyComposite.setLayoutData(data);
		dependencyComposite.setEnabled(false);
		
		// Preselects the first listed layer when any exist; with no source layers the combo stays
		// empty and the version fields stay blank.
		String[] items = packLayerEditor.getItems();
		if(items != null && items.length > 0) {
			packLayerEditor.setValue(items[0]);
			packLayerEditor.notifySelectionListener();
		}
		
		showInScreenCenter(shell);
	}
	
	/**
	 * Looks up the market domain id from the layer name and namespace. A blank id or any exception
	 * is shown as an information message instead of opening the version dialog.
	 */
	private void openMarketVersion(SelectionEvent e) {
		String layerName = packLayerEditor.getValue();
		if(StringUtils.isBlank(layerName)) {
			return;
		}
		try {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
			String layerDomainId = MarketUtil.getLayerDomainId(layerName, layerDefination.getLayerNamespace());
			if(StringUtils.isBlank(layerDomainId)) {
				MessageDialog.openInformation(shell, "提示", new StringBuilder("在商店未能找到匹配的底座").append(layerDefination.getLayerNamespace()).toString());
				return;
			}
			LayerVersion dialog = new LayerVersion(null, layerDefination.getLayerLabel(), layerDomainId, layerName);
			dialog.open();
		} catch(Exception e1) {
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
			return;
		}
	}
	
	/**
	 * Builds the tag URL from the repository root of the layer's working copy, e.g. layer "sys"
	 * gives <root>/tags/sys. Any failure is logged and shown.
	 */
	private void openSVNHistory(SelectionEvent event) {
		String layerName = packLayerEditor.getValue();
		if(StringUtils.isBlank(layerName)) {
			return;
		}
		try {
			SVNClient svnUtils = SVNClient.get();
			File layer = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
			SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL.appendPath("/tags/" + layerName, false);
			
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch(Exception e) {
			log.error("打开版本历史记录错误", e);
			MessageDialog.openInformation(shell, "提示", e.getMessage());
		}		
		
	}
	
	/**
	 * Checks run in order: layer, version present, version format, version differs from current
	 * (non-Beta only), then description. The first one that fails shows a message and stops
	 * without starting the worker.
	 */
	private void buttonOK(final SelectionEvent event) {
		final String packLayer = packLayerEditor.getValue();
		if(StringUtils.isBlank(packLayer)) {
			progressBar.setVisible(false);
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
			return;
		}
		
		final String packVersion = packVersionEditor.getValue();
		if(StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}
		if(!PackageConstant.versionCheck(packVersion)) {
			MessageDialog.openInformation(shell, "提示", String.format("打包版本%s不符合版本规范x.y.z (示例：1.0.0)", packVersion));
			return;
		}
		
		final boolean versionMark = versionMarkEditor.getValue();
		final boolean multiLayer = multiPackEditor.getValue();

		final Boolean uploadMarket = MarketEditor.getValue();
		final Boolean trial = trialEditor.getValue();

		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		final LayerDefination layerDefination = definationManager.getLayer(packLayer);

		// A Beta pack takes its final version from MarketUtil.fetchBetaVersion, so it may reuse
		// the current version; a normal pack must not.
		if(!trial) {	//不是beta
			if(packVersion.equals(layerDefination.getLayerVersion())) {
				MessageDialog.openInformation(shell, "提示", "打包版本不能与当前版本一致");
				return;
			}
		}
		
		final String versionDesc = dependencyComposite.getDescription();
		if(StringUtils.isBlank(versionDesc)) {
			MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
			return;
		}else if(versionDesc.equals("【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;")) {
			MessageDialog.openInformation(shell, "提示", "请填写版本说明");
			return;
		}
		
		// Locks the button before the worker starts so a second click cannot start a parallel
		// pack; the worker's finally block unlocks it.
		button_Confirm.setEnabled(false);
		progressBar.setVisible(true);
		
		// Read on the UI thread, like the other inputs above, because SWT widgets may only be
		// touched from that thread.
		final List<Dependency> dependencies = dependencyComposite.getDependencies();
		
		new Thread(() -> {
			
			// Workspace auto build is paused for the whole pack and turned back on in finally only
			// if it was on before.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if(automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			PackPedestalLayer pedestalLayer = null;
			try {
				// 检查引用的类是否存在错误
				List<RelationError> checkRelations = new PackReferenceCheck().checkLayer();
				// Broken node references abort the pack. The dialog is queued asynchronously, and
				// the return still passes through finally, which restores the button.
				if(!checkRelations.isEmpty()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell, "存在错误的节点引用", checkRelations);
							dialog.open();
						}
					});
					return;
				}
				
				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				// The server and client layer directories plus Layer.xml. The same array is
				// checked before packing and tagged afterwards.
				File[] sourceFiles = {
					/// Project/Server/DravedorERP/WEB-INF/layers/sys/binary/lib
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/binary/lib", packLayer)),
					/// Project/Server/DravedorERP/WEB-INF/layers/sys/model
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/model", packLayer)),
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/%s", packLayer, "Layer.xml")),
					new File(projectDir, String.format("/Server/LayerProject/layer_%s", packLayer)),
					new File(projectDir, String.format("/Client/DravedorERP/layers/%s", packLayer)),
					new File(projectDir, String.format("/Client/LayerProject/src/layer_%s", packLayer)),
				};

				// 版本标记前检查源代码
				if(versionMark) {
					// Runs before anything is packed, so a failed source check leaves no package
					// or tag behind.
					try {						
						SVNClient.get().checkBeforeMark(sourceFiles);
					} catch(Exception e) {
						log.error("版本标记错误", e);
						Display.getDefault().syncExec(()->{
							progressBar.setVisible(false);
							button_Confirm.setEnabled(true);
							MessageDialog.openInformation(shell, "提示", e.getMessage());
						});
						return;
					}
				}
				
				/// 打包
				JSONObject body = new JSONObject();
				body.put("nameSpace", layerDefination.getLayerNamespace());
				body.put("type", 2);
				body.put("versionId", packVersion);
				// Non-Beta packs use the entered version unchanged; newVersion is also used for
				// the tag path and the success message.
				String newVersion = trial ? MarketUtil.fetchBetaVersion(body) : packVersion;
				pedestalLayer = new PackPedestalLayer(packLayer, newVersion, multiLayer, dependencies);
				File packFile = pedestalLayer.pack();
				
				//重新加载层定义
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				
				// An upload failure is rethrown with a prefixed message, so the Throwable handler
				// below logs it and shows it. Any SVN tagging is then skipped, but the package
				// file already exists.
				if(uploadMarket) {
					try {
						new AppMarketServiceImpl().uploadPedestal(packLayer, packFile, versionDesc, trial);
					}catch(Exception ex) {
						throw new Exception(new StringBuilder("上传应用商店失败").append(ex.getMessage()).toString(), ex);
					}
				}
				// 标记SVN为打包的版本
				if(versionMark) {
					try {

						// The tag path is "/<layer>/<version>", e.g. "/sys/1.2.0"; versionDesc
						// becomes the tag message.
						SVNClient.get().markTagByWC(sourceFiles, String.format("/%s/%s", packLayer, newVersion), versionDesc);
					} catch(Exception e) {
						log.error("版本标记错误", e);
						Display.getDefault().syncExec(()->{
							progressBar.setVisible(false);
							button_Confirm.setEnabled(true);
							MessageDialog.openInformation(shell, "提示", e.getMessage());
						});
						return;
					}
				}
				
				// syncExec waits for the user to close the message before the shell closes, which
				// disposes every widget.
				Display.getDefault().syncExec(() -> {
					MessageDialog.openInformation(shell, "提示", String.format("%s层打包成功, 版本为%s", packLayer, newVersion));
					shell.close();
				});
			} catch(AntBuildFailException e) {
				Display.getDefault().syncExec(() -> {
					AntBuildResultDialog dialog = new AntBuildResultDialog(shell,e);
					dialog.open();
				});
			} catch(Throwable ex) {
				log.error(String.format("%s层打包错误", packLayer), ex);
				Display.getDefault().syncExec(() -> {
					MessageDialog.openError(shell, "提示", String.format("%s层打包错误：%s", packLayer, ex.getMessage()));
				});
			} finally {
				
				if(automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				
				// pedestalLayer is still null if the failure came before the packer was built, so
				// there is nothing to delete.
				File tempDir = pedestalLayer != null ? pedestalLayer.getTempDir() : null;
				if(tempDir != null) {
					FileUtils.deleteQuietly(tempDir);
				}
				
				// On success the shell is already closed, so the disposed check avoids touching
				// destroyed widgets.
				Display.getDefault().syncExec(() -> {
					if(!progressBar.isDisposed()) {						
						progressBar.setVisible(false);
						button_Confirm.setEnabled(true);
					}
				});
			}
		}).start();		
	}

	/**
	 * Resets all options to false and read-only first, so settings from the previous layer never
	 * carry over. The switch at the end re-enables only the ones the new layer allows.
	 */
	private void modifyLayerName() {
		String layerName = packLayerEditor.getValue();
		
		multiPackEditor.setValue(false);
		multiPackEditor.setEditable(false);
		
		MarketEditor.setValue(false);
		MarketEditor.setEditable(false);
		
		trialEditor.setValue(false);
		trialEditor.setEditable(false);
		
		if(StringUtils.isBlank(layerName)) {
			currentVerionEditor.setValue("");
			packVersionEditor.setValue("");
			marketButton.setEnabled(false);
			return;
		}
		marketButton.setEnabled(true);

		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(layerName);

		dependencyComposite.setPedestal(layerDefination);
		dependencyComposite.setEnabled(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);

		String currentVersion = layerDefination.getLayerVersion();
		// Cuts from one character before "Beta", e.g. "2.1.0-Beta3": indexOf gives 6, so
		// substring(0,5) gives "2.1.0".
		if(currentVersion.contains("Beta")) {
			currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
		}
		currentVerionEditor.setValue(currentVersion);

		String packVersion = currentVersion;
		// A three-part version such as "1.4.2" is proposed as is, and a two-part one such as "3.2"
		// becomes "3.2.0". Any other format leaves the pack version field as it was.
		if(currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {	//3位版本号
			packVersionEditor.setValue(packVersion);
		}else if(currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {	//2位版本号
			packVersionEditor.setValue(currentVersion + ".0");
		}

		// Layer-specific options: multi-layer packing for "ent", market upload and Beta for "iny"
		// and "obj"; other layers keep them read-only.
		switch(layerName) {
			case "ent":
				multiPackEditor.setEditable(true);
				break;
			case "iny":
				MarketEditor.setEditable(true);
				trialEditor.setEditable(true);
				break;
			case "obj":
				MarketEditor.setEditable(true);
				trialEditor.setEditable(true);
				break;
			default:

				break;
		}
	}
	
	/**
	 * Walks from the current layer down through each lower layer. It collects Source-mode layers
	 * in top-to-bottom order, except "app", "plg" and "ext".
	 */
	private String[] getSourceLayers() {
		List<String> sourceLayers = new ArrayList<String>();
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while(layer != null) {
			if(layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(layer.getLayerName())
					&& !"plg".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName()) ) {
				
				sourceLayers.add(layer.getLayerName());
			}
			// This lower-layer value marks the bottom of the chain; the loop also ends if getLayer
			// returns null for a lower layer.
			if("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}
			layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
		}
		if(sourceLayers.isEmpty()) {
			return new String[0];
		}
		return sourceLayers.toArray(new String[sourceLayers.size()]);
	}
}
