/*
 * Runs an Eclipse workbench window that deploys the local server's layers and applications to a
 * remote domain over HTTP and WebSocket. run builds the window, asks for a login through
 * OSLoginPage, then fills two checkbox trees: one for the base layers sys, obj, iny and ent, and
 * one for applications with their plugins and extension, each node carrying a local and a remote
 * version. The sync button checks the environment and then starts a background thread, synPedestal
 * or syncApp, which packs or locates layer files, uploads them, and waits either by polling the
 * server or on a WebSocket reply. Worker threads reach widgets only through Display.asyncExec, and
 * the pedestal flag set by the scope buttons chooses which tree is shown and which sync path runs.
 */
package dravedor.gdt.actions.os;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.JDTPluginInfo;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.actions.os.pojo.DomainInfo;
import dravedor.gdt.actions.os.pojo.PedestalTreeNode;
import dravedor.gdt.actions.os.pojo.PluginInfo;
import dravedor.gdt.actions.os.pojo.SolutionInfo;
import dravedor.gdt.actions.os.pojo.SolutionTreeNode;
import dravedor.gdt.actions.os.ui.PedestalTreeViewer;
import dravedor.gdt.actions.os.ui.SolutionTreeViewer;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.ant.PackPedestalLayer;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.util.HttpHelper;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

public class EnvironmentDeploy extends WorkbenchWindowActionDelegateAdapter {
	private Shell shell;
	private CheckboxTreeViewer pedestalTree;
	private CheckboxTreeViewer solutionTree;
	/**
	 * Local snapshot built by initLocalDomainInfo; it copies the domain id and name from
	 * osDomainInfo, so it reflects whichever remote domain was current when it was built.
	 */
	private DomainInfo localDomainInfo;

	/**
	 * Remote domain returned by the login page; its token goes into the header, form field or URL
	 * of every remote call, and its solutions and layer versions feed both trees.
	 */
	private DomainInfo osDomainInfo;

	/**
	 * Worker threads change this label only through updateProgressLabel or asyncExec blocks, never
	 * directly.
	 */
	private Label progressLabel;

	/**
	 * Disabled while a sync runs; the sync paths turn it back on when they finish, fail or are
	 * cancelled at the confirm dialog.
	 */
	private Button syncButton;

	private Logger log = Logger.getLogger(EnvironmentDeploy.class);

	@Override
	public void run(IAction action) {
		// Must run on the UI thread: Display.getCurrent returns the display of the calling thread,
		// and the new shell is parented to its active shell.
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.MIN | SWT.RESIZE);

		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(900), SWTUtils.zoom(500));

		Composite scopeComposite = new Composite(shell, SWT.NONE);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(0, SWTUtils.zoom(8));
		scopeComposite.setLayoutData(formData);
		initScope(scopeComposite);

		// Both trees take the same area under the scope row; only one is visible at a time, as
		// chosen by the pedestal flag.
		pedestalTree = new PedestalTreeViewer(shell, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL);
		Tree tree = pedestalTree.getTree();

		formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(scopeComposite, SWTUtils.zoom(3), SWT.BOTTOM);
		// The bottom edge stops 35 scaled pixels above the shell edge, leaving room for the row
		// with the settings toolbar, progress label and sync button.
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-35));
		tree.setLayoutData(formData);
		tree.setHeaderVisible(true);

		solutionTree = new SolutionTreeViewer(shell, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL);
		tree = solutionTree.getTree();

		formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(scopeComposite, SWTUtils.zoom(3), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-35));
		tree.setLayoutData(formData);
		tree.setHeaderVisible(true);
		// Hidden at start because pedestal starts true, so the base-layer tree is the one shown
		// first.
		tree.setVisible(false);

		ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.LEFT | SWT.WRAP);
		formData = new FormData();
		formData.top = new FormAttachment(solutionTree.getTree(), SWTUtils.zoom(5), SWT.BOTTOM);
		formData.left = new FormAttachment(solutionTree.getTree(), SWTUtils.zoom(2), SWT.LEFT);
		formData.right = new FormAttachment(0, SWTUtils.zoom(30));
		toolBar.setLayoutData(formData);

		// Settings item that logs in again and rebuilds both trees against whichever domain the
		// login returns.
		ToolItem setting = new ToolItem(toolBar, SWT.RIGHT);
		setting.setImage(Images.loadImage("/osRemoteUpdate/setting.png", SWTUtils.zoom(20), SWTUtils.zoom(20)));
		setting.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				OSLoginPage loginPage = new OSLoginPage();
				// The login result replaces osDomainInfo at once; the window title and trees are
				// updated only when it is not null.
				osDomainInfo = loginPage.open();
				if (osDomainInfo == null)
					return;
				shell.setText(String.format("远程部署-%s (%s【%s】)", osDomainInfo.getOsURL(), osDomainInfo.getDomainId(),
						osDomainInfo.getDomainName()));
				// Empties the application tree before the rebuild so nodes of the previous domain
				// are not shown while it is refilled.
				solutionTree.setInput(new SolutionTreeNode[0]);
				buildPedestalTree();
				buildSolutionLayerTree();
			}
		});

		syncButton = new Button(shell, SWT.NONE);
		syncButton.setText("同步");
		// FormData(width, height) fixes the button at 70 by 28 scaled pixels, pinned to the right
		// edge of the tree and 5 scaled pixels above the shell bottom.
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(solutionTree.getTree(), 0, SWT.RIGHT);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		syncButton.setLayoutData(formData);

		progressLabel = new Label(shell, SWT.NONE);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Stretches between the toolbar and the sync button so long progress messages use the
		// width left over in that row.
		formData.left = new FormAttachment(toolBar, SWTUtils.zoom(5), SWT.RIGHT);
		formData.right = new FormAttachment(syncButton, SWTUtils.zoom(-5), SWT.LEFT);
		formData.top = new FormAttachment(toolBar, SWTUtils.zoom(4), SWT.TOP);
		progressLabel.setLayoutData(formData);
		progressLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

		syncButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// checkEnv returns null when the sync may go ahead; any non-blank text blocks the
				// sync and is shown in a dialog instead.
				String result = checkEnv();
				if (StringUtils.isNotBlank(result)) {
					MessageDialog.openInformation(shell, "提示", result);
					return;
				}
				// Disabled before the confirm dialog so a second click cannot start a parallel
				// sync; each branch re-enables it if the user cancels.
				syncButton.setEnabled(false);

				// Application sync only asks for confirmation, while base-layer sync also warns
				// that the remote domain is shut down during the sync.
				if (!pedestal) {
					boolean confirm = MessageDialog.openConfirm(shell, "确认",
							String.format("是否要同步选中应用到%s的%s域?", osDomainInfo.getOsURL(), osDomainInfo.getDomainId()));
					if (confirm)
						syncApp();
					else
						syncButton.setEnabled(true);
				} else {
					boolean confirm = MessageDialog.openConfirm(shell, "确认",
							String.format("是否要同步底座到%s的%s域?%s(同步时将关闭数字域)", osDomainInfo.getOsURL(),
									osDomainInfo.getDomainId(), System.lineSeparator()));
					if (confirm)
						synPedestal();
					else
						syncButton.setEnabled(true);
				}

			}
		});

		// Initial login; if it is cancelled the empty shell is closed and no tree is built.
		OSLoginPage loginPage = new OSLoginPage();
		osDomainInfo = loginPage.open();
		if (osDomainInfo == null) {
			shell.close();
			return;
		}
		shell.setText(String.format("远程部署-%s (%s【%s】)", osDomainInfo.getOsURL(), osDomainInfo.getDomainId(),
				osDomainInfo.getDomainName()));

		// initLocalDomainInfo must come first because buildSolutionLayerTree reads
		// localDomainInfo; failures are only logged, so the window still opens with whatever was
		// filled before the exception.
		try {
			initLocalDomainInfo();
			buildPedestalTree();
			buildSolutionLayerTree();

		} catch (Exception e) {
			log.error("", e);
		}

		showInScreenCenter(shell);
	}

	/**
	 * Builds the scope row: two image buttons act as a radio pair, and each selection swaps the
	 * on/off images, sets the pedestal field and flips which tree is visible.
	 */
	private void initScope(Composite scopeComposite) {
		scopeComposite.setLayout(new FormLayout());

		Label typeLabel = new Label(scopeComposite, SWT.NONE);
		typeLabel.setText("部署范围");
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		typeLabel.setLayoutData(formData);

		// Both images are loaded once here and shared by the two buttons and their handlers.
		final Image select_ON = Images.loadImage("/select/select_ON.png");
		final Image select_off = Images.loadImage("/select/select_off.png");

		final ImageButton pedestalButton = new ImageButton(scopeComposite, select_ON, select_ON);
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, SWTUtils.zoom(-1), SWT.TOP);
		formData.left = new FormAttachment(typeLabel, SWTUtils.zoom(20), SWT.RIGHT);
		pedestalButton.setLayoutData(formData);
		// Removes every MouseEnter and MouseExit listener the ImageButton attached, so hovering
		// does nothing and only the selection handlers below set the images.
		for (Listener listener : pedestalButton.getListeners(SWT.MouseExit))
			pedestalButton.removeListener(SWT.MouseExit, listener);
		for (Listener listener : pedestalButton.getListeners(SWT.MouseEnter))
			pedestalButton.removeListener(SWT.MouseEnter, listener);

		Label pedestalLabel = new Label(scopeComposite, SWT.NONE);
		pedestalLabel.setText("数字底座");
		formData = new FormData();
		formData.top = new FormAttachment(pedestalButton, SWTUtils.zoom(1), SWT.TOP);
		formData.left = new FormAttachment(pedestalButton, SWTUtils.zoom(5), SWT.RIGHT);
		pedestalLabel.setLayoutData(formData);

		final ImageButton appButton = new ImageButton(scopeComposite, select_off, select_off);
		formData = new FormData();
		formData.top = new FormAttachment(pedestalButton, 0, SWT.TOP);
		formData.left = new FormAttachment(pedestalLabel, SWTUtils.zoom(32), SWT.RIGHT);
		appButton.setLayoutData(formData);
		for (Listener listener : appButton.getListeners(SWT.MouseExit))
			appButton.removeListener(SWT.MouseExit, listener);
		for (Listener listener : appButton.getListeners(SWT.MouseEnter))
			appButton.removeListener(SWT.MouseEnter, listener);

		Label appLabel = new Label(scopeComposite, SWT.NONE);
		appLabel.setText("数字应用");
		formData = new FormData();
		formData.top = new FormAttachment(appButton, SWTUtils.zoom(2), SWT.TOP);
		formData.left = new FormAttachment(appButton, SWTUtils.zoom(5), SWT.RIGHT);
		appLabel.setLayoutData(formData);

		pedestalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pedestal = true;
				pedestalButton.setImage(select_ON);
				appButton.setImage(select_off);
				pedestalTree.getTree().setVisible(pedestal);
				solutionTree.getTree().setVisible(!pedestal);
			}
		});

		appButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pedestal = false;
				pedestalButton.setImage(select_off);
				appButton.setImage(select_ON);
				pedestalTree.getTree().setVisible(pedestal);
				solutionTree.getTree().setVisible(!pedestal);
			}
		});
	}

	/**
	 * Returns the first reason the sync cannot run, or null. Framework versions are compared with
	 * String.equals, so "1.0" and "1.0.0" count as different.
	 */
	private String checkEnv() {
		if (!(osDomainInfo.getFrameworkVersion().equals(localDomainInfo.getFrameworkVersion())))
			return String.format("当前环境服务端版本为：%s, 远程服务器服务端版本为：%s，无法同步", localDomainInfo.getFrameworkVersion(),
					osDomainInfo.getFrameworkVersion());
		// A blank local ent version means initLocalDomainInfo returned early, since ent is read
		// only after sys, obj and iny were all found.
		if (StringUtils.isBlank(localDomainInfo.getEntVersion()))
			return "当前环境缺少完整的底座，无法同步";
		return null;
	}

	/**
	 * True shows and syncs the base layers, false the applications; it starts true to match the
	 * initial on/off images of the scope buttons.
	 */
	private boolean pedestal = true;

	/**
	 * Exactly four checked nodes are required; with the four nodes buildPedestalTree creates,
	 * every base layer must be checked. Any other count re-enables the button and returns without
	 * a message.
	 */
	private void synPedestal() {
		Object[] treeNodes = pedestalTree.getCheckedElements();
		if (treeNodes.length != 4) {
			syncButton.setEnabled(true);
			return;
		}
		// The rest runs on a background thread so the window stays responsive during packing,
		// uploads and polling.
		new Thread(() -> {
			try {
				// Records whether the domain was already closed, so it is stopped here only if it
				// was running and restarted later only in that same case.
				boolean close = osDomainInfo.getState().equals("close");
				if (!close) {
					updateProgressLabel("正在停用数字域...");
					stopDomain();
				}

				// One id shared by every layer upload and the final upgrade request, which lets
				// the server tie the uploaded files to one upgrade.
				String id = UUID.randomUUID().toString();

				for (Object treeNodeOBJ : treeNodes) {
					if (treeNodeOBJ instanceof PedestalTreeNode) {
						PedestalTreeNode treeNode = (PedestalTreeNode) treeNodeOBJ;
						// The status is set and the row refreshed on the UI thread so the node
						// shows as syncing while its file is packed and uploaded.
						Display.getDefault().asyncExec(() -> {
							treeNode.setStatus(PedestalTreeNode.Status.Syncing);
							pedestalTree.refresh(treeNode);
						});

						File layerFile = null;
						// Source-deployed layers are packed anew with a bumped version, e.g. local
						// 2.1.9 packs as 2.1.10, and the layer manager re-resolves its layers
						// after the pack.
						if (treeNode.isSourceDeploy()) {
							updateProgressLabel("正在打包层：" + treeNode.getLayerName());

							String packVersion = incrementVersion(treeNode.getLocalVersion());
							try {
								PackPedestalLayer pedestalLayer = new PackPedestalLayer(treeNode.getLayerName(),
										packVersion, false, null);
								layerFile = pedestalLayer.pack();
								ObjectContainer.getInstance(LayerDefinationManager.class)
										.resolveLayers();
							} catch (Exception e) {
								throw new RuntimeException(treeNode.getLayerName() + "打包失败", e);
							}
						} else {
							// Binary-deployed layers are uploaded from the existing
							// layer_<name>.lyr file in the server's WEB-INF/layers folder.
							File layerDir = new File(ProjectConstants.getBasePath(),
									"Project/Server/DravedorERP/WEB-INF/layers");
							layerFile = new File(layerDir, "layer_" + treeNode.getLayerName() + ".lyr");
						}

						updateProgressLabel("正在上传" + treeNode.getLayerName());
						// A missing file throws out of the loop to the outer catch, which marks
						// every checked node failed and shows the message.
						if (!layerFile.exists()) {
							throw new RuntimeException("未能找到" + treeNode.getLayerName() + "层文件");
						}

						// Multipart form with the layer name as type, the shared id, and the layer
						// file as an octet-stream part under its own file name.
						MultipartEntityBuilder builder = MultipartEntityBuilder.create();
						builder.addTextBody("type", treeNode.getLayerName());
						builder.addTextBody("resourceType", "domain");
						builder.addTextBody("id", id);
						builder.addBinaryBody("file", layerFile, ContentType.APPLICATION_OCTET_STREAM,
								layerFile.getName());
						uploadPedestalFiles(osDomainInfo.getOsURL() + "/DravedorOS/DomainManage/uploadDomainLyr",
								builder.build());
					}
				}

				// After all files are uploaded, one request asks the server to apply them to the
				// domain, with isOnline set to false.
				Map<String, String> headers = new HashMap<>();
				headers.put("token", osDomainInfo.getToken());
				JSONObject data = new JSONObject();
				data.put("domainId", osDomainInfo.getDomainId());
				data.put("id", id);
				data.put("isOnline", false);
				try {
					HttpHelper.sendPost(osDomainInfo.getOsURL() + "/DravedorOS/DomainManage/upgradeDomainAndFramework",
							headers, data.toJSONString());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

				// Polls every 500 ms, showing each currentStep as progress, until the status is
				// the finished or the failed value or a request fails; any other status loops
				// again.
				while (true) {
					try {
						JSONObject body = new JSONObject();
						body.put("domains", Arrays.asList(osDomainInfo.getDomainId()));
						String response = HttpHelper
								.sendPost(osDomainInfo.getOsURL() + "/DravedorOS/DomainManage/updateInfo", headers,
										body.toJSONString());

						JSONObject obj = JSON.parseObject(response);
						// Only the first entry of result.domains is read, since the request names
						// a single domain.
						JSONObject currentStep = obj.getJSONObject("result").getJSONArray("domains").getJSONObject(0);
						String status = currentStep.getString("status");
						updateProgressLabel(currentStep.getString("currentStep"));
						// On finish, the domain is restarted if it was running before, then both
						// snapshots and the tree are rebuilt on the UI thread and the checked
						// nodes are marked Finish.
						if (status.equals("已完成")) {
							if (!close)
								startDomain();

							// initLocalDomainInfo runs before buildPedestalTree so the rebuilt
							// tree shows the versions just packed and applied.
							Display.getDefault().asyncExec(() -> {
								initLocalDomainInfo();
								osDomainInfo.loadDomainInfo();
								buildPedestalTree();
								for (Object treeNodeOBJ : treeNodes) {
									((PedestalTreeNode) treeNodeOBJ).setStatus(PedestalTreeNode.Status.Finish);
									pedestalTree.refresh(treeNodeOBJ);
								}
								MessageDialog.openInformation(shell, "提示", "同步完成");
								syncButton.setEnabled(true);
								progressLabel.setText("");
							});
							break;
						} else if (status.equals("失败")) {
							if (!close)
								startDomain();
							Display.getDefault().asyncExec(() -> syncButton.setEnabled(true));
							// Status fields are set on this worker thread while each refresh is
							// posted to the UI thread.
							for (Object treeNodeOBJ : treeNodes) {
								((PedestalTreeNode) treeNodeOBJ).setStatus(PedestalTreeNode.Status.Fail);
								Display.getDefault().asyncExec(() -> {
									pedestalTree.refresh(treeNodeOBJ);
								});
							}
							break;
						}
					} catch (IOException e) {
						log.error("", e);
						if (!close)
							startDomain();
						Display.getDefault().asyncExec(() -> syncButton.setEnabled(true));
						for (Object treeNodeOBJ : treeNodes) {
							((PedestalTreeNode) treeNodeOBJ).setStatus(PedestalTreeNode.Status.Fail);
							Display.getDefault().asyncExec(() -> {
								pedestalTree.refresh(treeNodeOBJ);
							});
						}
						updateProgressLabel("获取底座更新状态失败");
						break;
					}
					Thread.sleep(500);
				}
			} catch (Exception e) {
				log.error("", e);
				Display.getDefault().asyncExec(() -> {
					for (Object treeNodeOBJ : treeNodes) {
						((PedestalTreeNode) treeNodeOBJ).setStatus(PedestalTreeNode.Status.Fail);
						Display.getDefault().asyncExec(() -> {
							pedestalTree.refresh(treeNodeOBJ);
						});
					}
					MessageDialog.openError(shell, "提示", e.getMessage());
					syncButton.setEnabled(true);
					progressLabel.setText("");
				});
			}
		}).start();
	}

	/**
	 * Failures are only logged, so a domain that fails to restart does not turn a finished or
	 * failed sync into an error dialog. Unlike stopDomain, it passes 30000 as an extra HttpHelper
	 * argument.
	 */
	private void startDomain() {
		Map<String, String> headers = new HashMap<>();
		headers.put("token", osDomainInfo.getToken());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("doMain", osDomainInfo.getDomainId());
		try {
			HttpHelper.sendPost(osDomainInfo.getOsURL() + "/DravedorOS/DomainManage/startDoMain", builder.build(),
					headers, 30000);
		} catch (IOException e) {
			log.error("启动域失败", e);
		}
	}

	/**
	 * Unlike startDomain it throws, so a failed stop aborts the base-layer sync before any layer
	 * is packed or uploaded.
	 */
	private void stopDomain() {
		Map<String, String> headers = new HashMap<>();
		headers.put("token", osDomainInfo.getToken());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("doMain", osDomainInfo.getDomainId());
		try {
			HttpHelper.sendPost(osDomainInfo.getOsURL() + "/DravedorOS/DomainManage/stopDoMain", builder.build(), headers);
		} catch (IOException e) {
			throw new RuntimeException("域停用失败", e);
		}
	}

	/**
	 * Syncs each checked application in order on a background thread; the first app that throws
	 * stops the loop, so later checked apps are not attempted.
	 */
	private void syncApp() {
		Object[] treeNodes = solutionTree.getCheckedElements();
		new Thread(() -> {
			boolean success = true;

			for (Object treeNodeOBJ : treeNodes) {
				if (treeNodeOBJ instanceof SolutionTreeNode) {
					SolutionTreeNode treeNode = (SolutionTreeNode) treeNodeOBJ;
					// Checked plugin and extension children are skipped here because doSyncApp
					// handles every child of its app whatever its own check state.
					if (!treeNode.getLayerName().equals("app")) {
						continue;
					}
					try {
						doSyncApp(treeNode);
					} catch (Exception e) {
						log.error("", e);
						// success stays true when nothing fails, including when no app node is
						// checked, in which case the completion dialog still appears.
						success = false;
						Display.getDefault().asyncExec(() -> {
							treeNode.setStatus(SolutionTreeNode.Status.Fail);
							solutionTree.refresh(treeNodeOBJ);
							MessageDialog.openError(shell, "提示", e.getMessage());
							syncButton.setEnabled(true);
							progressLabel.setText("");
						});
						break;
					}
				}
			}

			// Rebuilds local and remote snapshots and the application tree only after every app
			// succeeded; a failure leaves the old tree in place.
			if (success)
				Display.getDefault().asyncExec(() -> {
					MessageDialog.openInformation(shell, "提示", "同步完成");
					syncButton.setEnabled(true);
					progressLabel.setText("");
					initLocalDomainInfo();
					osDomainInfo.loadDomainInfo();
					buildSolutionLayerTree();
				});
		}).start();
	}

	/**
	 * Sorts each file of one app into a fresh install, when the remote version is blank, or an
	 * update, when the remote and local versions differ; equal versions add nothing. Runs on the
	 * worker thread and throws on any missing file, which syncApp turns into a failed node.
	 */
	private void doSyncApp(SolutionTreeNode treeNode) {
		File layerDir = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		// Set on the worker thread; the refresh that shows it is posted to the UI thread below.
		treeNode.setStatus(SolutionTreeNode.Status.Syncing);

		String solutionId = treeNode.getName();

		Display.getDefault().asyncExec(() -> {
			progressLabel.setText("正在同步应用：" + solutionId);
			solutionTree.refresh(treeNode);
		});

		List<File> files = new ArrayList<>();
		// 应用层
		File solutionFile = new File(layerDir, "app/" + treeNode.getName() + ".app");
		// The .app file is preferred; the .gpk name is tried only when no .app exists.
		if (!solutionFile.exists())
			solutionFile = new File(layerDir, "app/" + treeNode.getName() + ".gpk");
		if (!solutionFile.exists()) {
			throw new RuntimeException("未能获得" + treeNode.getName() + "层文件");
		}
		// An app missing on the remote side is installed on its own at once, before any plugin or
		// extension file is examined.
		if (StringUtils.isBlank(treeNode.getOSVersion())) {
			installSolutionOrPlugin(Arrays.asList(solutionFile));
		} else {
			if (!treeNode.getOSVersion().equals(treeNode.getLocalVersion()))
				files.add(solutionFile);
		}

		// 插件层与扩展层
		List<File> installFiles = new ArrayList<>();
		List<SolutionTreeNode> childrens = treeNode.getChildren();
		// Every child is processed, checked or not; children whose name is neither plg nor ext are
		// ignored.
		for (SolutionTreeNode children : childrens) {
			if (children.getLayerName().equals("plg")) {
				// Plugin files sit under plg/<app id>/<plugin name>.plugin.
				File plgFile = new File(layerDir, "plg/" + solutionId + "/" + children.getName() + ".plugin");
				if (!plgFile.exists()) {
					throw new RuntimeException("未能获得插件" + treeNode.getName() + "层文件");
				}
				if (StringUtils.isBlank(children.getOSVersion())) {
					installFiles.add(plgFile);
				} else {
					if (!children.getOSVersion().equals(children.getLocalVersion()))
						files.add(plgFile);
				}
			} else if (children.getLayerName().equals("ext")) {
				// The extension definition is looked up by the app name; when none exists the ext
				// child is skipped without error.
				SolutionExtensionDefinition extensionDefinition = ((SolutionExtensionDefinitionManager) ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class))
								.getSolutionExtension(treeNode.getName());
				if (extensionDefinition == null)
					continue;
				// Source extensions are always repacked with a bumped version and sent, even when
				// the local and remote versions match; a blank remote version makes it an install,
				// otherwise an update.
				if (extensionDefinition.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Source)) {
					updateProgressLabel("正在打包扩展：" + solutionId);

					String packVersion = incrementVersion(extensionDefinition.getExtensionVersion());

					File pack = null;
					try {
						PackExtLayer packExtLayer = new PackExtLayer(solutionId, packVersion);
						pack = packExtLayer.pack();
						ObjectContainer.getInstance(LayerDefinationManager.class)
								.resolveLayers();
					} catch (Exception e) {
						log.error("", e);
						throw new RuntimeException("打包扩展层异常", e);
					}

					if (StringUtils.isBlank(children.getOSVersion())) {
						installFiles.add(pack);
					} else {
						files.add(pack);
					}
				} else {
					// Binary extensions use ext/<app id>.app.ext and follow the same
					// install-or-update rule as plugins.
					File extFile = new File(layerDir, "ext/" + treeNode.getName() + ".app.ext");
					if (!extFile.exists()) {
						throw new RuntimeException("未能获得扩展" + treeNode.getName() + "层文件");
					}
					if (StringUtils.isBlank(children.getOSVersion())) {
						installFiles.add(extFile);
					} else {
						if (!children.getOSVersion().equals(children.getLocalVersion()))
							files.add(extFile);
					}
				}
			}
		}

		// Installs run before the update upload, so new plugins or extensions are in place when
		// the update is applied.
		if (!installFiles.isEmpty())
			installSolutionOrPlugin(installFiles);

		// Updates for the app and its children go up in one multipart request and one WebSocket
		// session.
		if (!files.isEmpty()) {
			updateProgressLabel("正在上传更新文件...");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("appId", solutionId);
			builder.addTextBody("domain", osDomainInfo.getDomainId());
			// The uuid form field is sent empty on this upload.
			builder.addTextBody("uuid", "");
			for (File file : files) {
				builder.addBinaryBody("files", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
			}
			// The result object of the upload response becomes the WebSocket payload that starts
			// the update.
			JSONObject uuid = uploadAPPFiles(
					osDomainInfo.getOsURL() + "/DravedorOS/AppStore/uploadUpdateFile", builder.build());

			// 通过webSocket通知OS执行更新
			String osURL = osDomainInfo.getOsURL();
			String uri = (osURL.startsWith("https") ? "wss:" : "ws:") + osURL.substring(osURL.indexOf("//"))
					+ "/DravedorOS/AppStore/ws/Install?X-Access-Token="
					+ osDomainInfo.getToken();

			webSocketToOS_Update(uri, uuid.toJSONString());
		}
		// Reloads the remote snapshot after each app; the tree is rebuilt from it only when
		// syncApp finishes with success.
		osDomainInfo.loadDomainInfo();
		treeNode.setStatus(SolutionTreeNode.Status.Finish);
		Display.getDefault().asyncExec(() -> {
			solutionTree.refresh(treeNode);
		});
	}

	/**
	 * Uploads the files to the install endpoint, then sends the returned result over the install
	 * WebSocket and blocks until that session closes.
	 */
	private void installSolutionOrPlugin(List<File> files) {
		log.info("上传安装文件");
		updateProgressLabel("正在上传文件");

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (File file : files) {
			builder.addBinaryBody("files", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
		}
		JSONObject uuid = uploadAPPFiles(osDomainInfo.getOsURL() + "/DravedorOS/AppStore/uploadInstallFile",
				builder.build());

		String osURL = osDomainInfo.getOsURL();
		String uri = (osURL.startsWith("https") ? "wss:" : "ws:") + osURL.substring(osURL.indexOf("//"))
				+ "/DravedorOS/AppStore/ws/Install?X-Access-Token="
				+ osDomainInfo.getToken();

		// The upload result is sent back with the domain id added and its imageByte field removed.
		uuid.put("domain", osDomainInfo.getDomainId());
		uuid.remove("imageByte");

		webSocketToOS_Install(uri, uuid.toJSONString());
	}

	// 安装上传的应用到域
	private void webSocketToOS_Install(String osURL, String uuid) {
		// Closes any still-open earlier client first, because the client field is shared with the
		// update path.
		closeWebSocketClient();
		final CountDownLatch latch = new CountDownLatch(1);
		// One-element array so the anonymous callback can store a failure text that this method
		// reads after the wait.
		final String[] result = { "" };

		URI uri;
		try {
			uri = new URI(osURL);
			// The first message sent is the installUploadApp command joined to the JSON payload
			// with an @.
			client = new WebSocketToOSClient(uri, "installUploadApp@" + uuid, new WebSocketCallback() {
				@Override
				public void onMessage(String message) {
					System.out.println("Handling message: " + message);

					// Messages are expected to contain an @; the text from the first @ onward is
					// shown as progress.
					String msg = message.substring(message.indexOf("@"));
					updateProgressLabel(msg);

					// Either the end-of-install marker or @Fail closes the connection, which fires
					// onClose and releases the latch; for @Fail the text from that marker on is
					// kept as the error.
					if (message.contains("@安装结束")) {
						closeWebSocketClient();
					} else if (message.contains("@Fail")) {
						closeWebSocketClient();
						result[0] = message.substring(message.indexOf("@Fail"));
					}
				}

				@Override
				public void onClose() {
					latch.countDown(); // 标记关闭完成
				}
			});
			// connect is followed by latch.await, so the worker thread stays blocked until onClose
			// counts down, however long the server takes.
			client.connect();

			try {
				latch.await(); // 等待onClose执行完成
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // 恢复中断标志
				log.error("线程被中断", e);
			}
			// A stored failure is rethrown after the wait so doSyncApp and syncApp treat it like
			// any other failed step.
			if (StringUtils.isNotBlank(result[0]))
				throw new RuntimeException(result[0]);
		} catch (URISyntaxException e) {
			// A malformed URI is only logged, so the method returns as if the install had
			// finished.
			log.error("WebSocket推送异常", e);
		}
	}

	/**
	 * Holds the most recent WebSocket connection, shared by the install and update methods, which
	 * run one after another on the same worker thread.
	 */
	private WebSocketToOSClient client = null;

	/**
	 * Closes only when a client exists and its connection is open, so calling it twice or before
	 * any connect does nothing.
	 */
	private void closeWebSocketClient() {
		if (client != null && client.getConnection().isOpen()) {
			client.close();
		}
	}

	// 更新域中的应用
	private void webSocketToOS_Update(String osURL, String uuid) {
		// Same blocking pattern as the install path: close any open client, connect, then wait on
		// the latch released by onClose.
		closeWebSocketClient();
		final CountDownLatch latch = new CountDownLatch(1);
		final String[] result = { "" };

		URI uri;
		try {
			uri = new URI(osURL);
			// The first message sent is the uploadUpgradeApp command joined to the update payload
			// with an @.
			client = new WebSocketToOSClient(uri, "uploadUpgradeApp@" + uuid, new WebSocketCallback() {
				@Override
				public void onMessage(String message) {
					System.out.println("Handling message: " + message);

					// Unlike the install path, the whole message is shown as progress and the
					// whole message becomes the error text.
					updateProgressLabel(message);

					if (message.contains("@更新成功:更新成功")) {
						closeWebSocketClient();
					} else if (message.contains("@fail") || message.contains("@Fail")) {
						closeWebSocketClient();
						result[0] = message;
					}
				}

				@Override
				public void onClose() {
					latch.countDown(); // 标记关闭完成
				}
			});
			client.connect();

			try {
				latch.await(); // 等待onClose执行完成
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // 恢复中断标志
				log.error("线程被中断", e);
			}
			if (StringUtils.isNotBlank(result[0]))
				throw new RuntimeException(result[0]);
		} catch (URISyntaxException e) {
			log.error("WebSocket推送异常", e);
		}
	}

	/**
	 * Blank messages are ignored, so the label keeps its previous text; the change is posted with
	 * asyncExec because callers run on worker threads.
	 */
	private void updateProgressLabel(String msg) {
		if (StringUtils.isNotBlank(msg))
			Display.getDefault().asyncExec(() -> {
				progressLabel.setText(msg);
			});
	}

	/**
	 * Requires code 0 and success true. Every exception, including the two thrown here, is
	 * rewrapped, so callers see the generic upload message and the server's text only as the
	 * cause.
	 */
	private JSONObject uploadPedestalFiles(String url, HttpEntity httpEntity) {
		Map<String, String> headers = new HashMap<>();
		headers.put("token", osDomainInfo.getToken());
		try {
			String response = HttpHelper.sendPost(url, httpEntity, headers);
			JSONObject responseResult = JSONObject.parseObject(response);
			if (responseResult.getIntValue("code") != 0) {
				throw new RuntimeException("文件上传异常：" + responseResult.getString("message"));
			}

			if (!responseResult.getBooleanValue("success")) {
				throw new RuntimeException(responseResult.getString("message"));
			}
		} catch (Exception e) {
			throw new RuntimeException("文件上传异常", e);
		}
		// Always returns null; the caller relies only on it not throwing.
		return null;
	}

	/**
	 * Requires code 0 and an empty result.fail array, and returns the result object. Only
	 * IOException is wrapped; the code and fail-list errors propagate with their own messages.
	 */
	private JSONObject uploadAPPFiles(String url, HttpEntity httpEntity) {
		Map<String, String> headers = new HashMap<>();
		headers.put("token", osDomainInfo.getToken());
		try {
			String response = HttpHelper.sendPost(url, httpEntity, headers);
			JSONObject responseResult = JSONObject.parseObject(response);
			if (responseResult.getIntValue("code") != 0) {
				throw new RuntimeException("网络请求错误,  Code=" + responseResult.getIntValue("code"));
			}

			JSONObject result = responseResult.getJSONObject("result");
			JSONArray fail = responseResult.getJSONObject("result").getJSONArray("fail");

			// Each failed file adds one line of the form fileName:info, all joined into a single
			// exception message.
			if (!fail.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				for (int i = 0; i < fail.size(); i++) {
					JSONObject detail = fail.getJSONObject(i);
					msg.append(detail.getString("fileName") + ":");
					msg.append(detail.getString("info") + System.lineSeparator());
				}
				throw new RuntimeException(msg.toString());
			}
			return result;
		} catch (IOException e1) {
			throw new RuntimeException("文件上传异常", e1);
		}
	}

	/**
	 * Bumps the last part of a three-part version, rolling over into the parts before it; a string
	 * that does not fit the pattern becomes 1.0.1.
	 */
	public static String incrementVersion(String version) {
		if (!version.matches("^\\d\\.\\d{1}\\.\\d{1,2}$")) {
			return "1.0.1"; // 非法格式默认为 1.0.1
		}

		String[] parts = version.split("\\.");
		int part3 = Integer.parseInt(parts[2]) + 1; // 第三个数字加1
		// Rolls over at 100: 1.2.99 becomes 1.3.00.
		if (part3 >= 100) {
			part3 = 0;
			int part2 = Integer.parseInt(parts[1]) + 1; // 第二个数字加1
			// Minor rolls over at 10: 1.9.99 becomes 2.0.00, with the major part parsed and
			// incremented.
			if (part2 >= 10) {
				part2 = 0;
				int part1 = Integer.parseInt(parts[0]) + 1; // 第一个数字加1
				return String.format("%d.%d.%02d", part1, part2, part3);
			}
			return String.format("%s.%d.%02d", parts[0], part2, part3);
		}
		// The last part is always printed with at least two digits, so 1.0.5 becomes 1.0.06.
		return String.format("%s.%s.%02d", parts[0], parts[1], part3);
	}

	/**
	 * Rebuilds localDomainInfo from the layer, solution, plugin and extension managers. Each
	 * missing base layer ends the method early, so solutions are added only when sys, obj, iny and
	 * ent all exist.
	 */
	private void initLocalDomainInfo() {
		localDomainInfo = new DomainInfo();
		localDomainInfo.setFrameworkVersion(JDTPluginInfo.getServerVersion());
		// osDomainInfo must be set before this runs, since the local snapshot takes the remote
		// domain id and name.
		localDomainInfo.setDomainId(osDomainInfo.getDomainId()); // 使用远程的域ID
		localDomainInfo.setDomainName(osDomainInfo.getDomainName());

		LayerDefination layerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer("sys");
		if (layerDefination == null) {
			return;
		}
		localDomainInfo.setSysNameSpace(layerDefination.getLayerNamespace());
		localDomainInfo.setSysName(layerDefination.getLayerLabel());
		localDomainInfo.setSysVersion(layerDefination.getLayerVersion());

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("obj");
		if (layerDefination == null) {
			return;
		}
		localDomainInfo.setObjNameSpace(layerDefination.getLayerNamespace());
		localDomainInfo.setObjName(layerDefination.getLayerLabel());
		localDomainInfo.setObjVersion(layerDefination.getLayerVersion());

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("iny");
		if (layerDefination == null) {
			return;
		}
		localDomainInfo.setInyNameSpace(layerDefination.getLayerNamespace());
		localDomainInfo.setInyName(layerDefination.getLayerLabel());
		localDomainInfo.setInyVersion(layerDefination.getLayerVersion());

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("ent");
		if (layerDefination == null) {
			return;
		}
		localDomainInfo.setEntNameSpace(layerDefination.getLayerNamespace());
		localDomainInfo.setEntName(layerDefination.getLayerLabel());
		localDomainInfo.setEntVersion(layerDefination.getLayerVersion());

		SolutionDefinitionManager solutionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		SolutionPluginDefinitionManager pluginManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);

		// One SolutionInfo per local solution, carrying its plugins and, when one exists, its
		// extension version and deployment mode.
		List<SolutionDefinition> solutionDefinitions = solutionManager.getSolutions();
		for (SolutionDefinition solutionDefinition : solutionDefinitions) {
			SolutionInfo info = new SolutionInfo();
			info.setAppId(solutionDefinition.getSolutionName());
			info.setAppName(solutionDefinition.getSolutionLabel());
			info.setVersion(solutionDefinition.getSolutionVersion());
			info.setSolutionDeploymentMode(solutionDefinition.getDeploymentMode());

			List<SolutionPluginDefinition> solutionPlugins = pluginManager
					.getSolutionPlugins(solutionDefinition.getSolutionName());
			for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
				PluginInfo pluginInfo = new PluginInfo();
				pluginInfo.setPluginId(solutionPlugin.getName());
				pluginInfo.setPluginName(solutionPlugin.getLabel());
				pluginInfo.setVersion(solutionPlugin.getVersion());
				pluginInfo.setSolutionPluginDeploymentMode(solutionPlugin.getDeploymentMode());

				info.addPlugin(pluginInfo);
			}

			SolutionExtensionDefinition extInfo = extensionManager
					.getSolutionExtension(solutionDefinition.getSolutionName());
			// Without an extension definition the ext version stays unset, which
			// buildSolutionLayerTree reads as having no local extension.
			if (extInfo != null) {
				info.setExtVersion(extInfo.getExtensionVersion());
				info.setSolutionExtensionDeploymentMode(extInfo.getDeploymentMode());
			}

			localDomainInfo.addSolution(info);
		}
	}

	// 应用层

	private void buildSolutionLayerTree() {
		// 先构建本地
		List<SolutionInfo> localApps = localDomainInfo.getSolutions();
		// Only local apps get nodes; a remote app is matched by app id and only supplies the OS
		// version, so apps that exist only remotely never appear.
		List<SolutionInfo> osApps = osDomainInfo.getSolutions();
		List<SolutionTreeNode> treeNodes = new ArrayList<>();
		for (SolutionInfo solutionInfo : localApps) {
			StringBuilder remark = new StringBuilder();

			SolutionTreeNode treeNode = new SolutionTreeNode("app", solutionInfo.getAppId());
			treeNode.setLocalVersion(solutionInfo.getVersion());
			treeNode.setLabel(solutionInfo.getAppName());

			Optional<SolutionInfo> optional = osApps.stream()
					.filter(osApp -> osApp.getAppId().equals(solutionInfo.getAppId())).findFirst();
			SolutionInfo osSolutionInfo = null;
			if (optional.isPresent()) {
				osSolutionInfo = optional.get();
				treeNode.setOSVersion(optional.get().getVersion());
			}

			// A source-deployed app gets the Forbidden status and a remark, as does an app with
			// any source-deployed plugin below.
			if (solutionInfo.getSolutionDeploymentMode() == SolutionDeploymentMode.Source) {
				treeNode.setStatus(SolutionTreeNode.Status.Forbidden);

				remark.append("应用为源码部署");
				treeNode.setSourceDeploy(true);
			} else {
				treeNode.setSourceDeploy(false);
			}

			List<PluginInfo> plugins = solutionInfo.getPlugins();
			boolean sourcePlg = false;
			for (PluginInfo plugin : plugins) {
				SolutionTreeNode child = new SolutionTreeNode("plg", plugin.getPluginId());
				if (plugin.getSolutionPluginDeploymentMode() == SolutionPluginDeploymentMode.Source) {
					treeNode.setStatus(SolutionTreeNode.Status.Forbidden);
					sourcePlg = true;
					child.setSourceDeploy(true);
				} else {
					child.setSourceDeploy(false);
				}
				child.setLocalVersion(plugin.getVersion());
				child.setLabel(plugin.getPluginName());

				// A plugin's remote version is looked up only when the app itself was found
				// remotely; otherwise it stays unset, which doSyncApp treats as a fresh install.
				if (osSolutionInfo != null) {
					Optional<PluginInfo> optional2 = osSolutionInfo.getPlugins().stream().filter(
							osPluginInfo -> osPluginInfo.getPluginId().equals(plugin.getPluginId())).findFirst();
					if (optional2.isPresent()) {
						child.setOSVersion(optional2.get().getVersion());
					}
				}
				treeNode.addChild(child);
			}
			if (sourcePlg)
				remark.append("存在源码部署的插件");

			// An extension node is added when either side has a non-blank extension version, with
			// both versions copied onto it.
			if (StringUtils.isNotBlank(solutionInfo.getExtVersion()) || (osSolutionInfo != null
					&& StringUtils.isNotBlank(osSolutionInfo.getExtVersion()))) {
				SolutionTreeNode child = new SolutionTreeNode("ext", "应用扩展");
				child.setLocalVersion(solutionInfo.getExtVersion());
				if (osSolutionInfo != null)
					child.setOSVersion(osSolutionInfo.getExtVersion());
				treeNode.addChild(child);
			}

			// Remarks are appended with no separator, so an app that is both source-deployed and
			// has a source plugin shows the two texts run together.
			treeNode.setRemark(remark.toString());
			treeNodes.add(treeNode);
		}

		// The tree is expanded so plugin and extension children are visible without clicking.
		solutionTree.setInput(treeNodes.toArray(new SolutionTreeNode[0]));
		solutionTree.expandAll();
	}

	/**
	 * Builds one node per base layer in the order sys, obj, iny, ent, each with its local version,
	 * the remote version from osDomainInfo, and its source-deploy flag.
	 */
	private void buildPedestalTree() {
		boolean allow_Updates = true;

		List<PedestalTreeNode> treeNodes = new ArrayList<>();
		LayerDefination layerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer("sys");
		// Any missing layer returns before setInput, so the tree keeps whatever input it had
		// before.
		if (layerDefination == null) {
			return;
		}
		PedestalTreeNode treeNode = new PedestalTreeNode("sys", layerDefination.getLayerNamespace());
		treeNode.setLabel(layerDefination.getLayerLabel());
		treeNode.setLocalVersion(layerDefination.getLayerVersion());
		treeNode.setOSVersion(osDomainInfo.getSysVersion());
		treeNode.setSourceDeploy(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);
		if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source)
			allow_Updates = false;
		treeNodes.add(treeNode);

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("obj");
		if (layerDefination == null) {
			return;
		}
		treeNode = new PedestalTreeNode("obj", layerDefination.getLayerNamespace());
		treeNode.setLabel(layerDefination.getLayerLabel());
		treeNode.setLocalVersion(layerDefination.getLayerVersion());
		treeNode.setOSVersion(osDomainInfo.getObjVersion());
		treeNode.setSourceDeploy(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);
		if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source)
			allow_Updates = false;
		treeNodes.add(treeNode);

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("iny");
		if (layerDefination == null) {
			return;
		}
		treeNode = new PedestalTreeNode("iny", layerDefination.getLayerNamespace());
		treeNode.setLabel(layerDefination.getLayerLabel());
		treeNode.setLocalVersion(layerDefination.getLayerVersion());
		treeNode.setOSVersion(osDomainInfo.getInyVersion());
		treeNode.setSourceDeploy(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);
		if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source)
			allow_Updates = false;
		treeNodes.add(treeNode);

		layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayer("ent");
		if (layerDefination == null) {
			return;
		}
		treeNode = new PedestalTreeNode("ent", layerDefination.getLayerNamespace());
		treeNode.setLabel(layerDefination.getLayerLabel());
		treeNode.setLocalVersion(layerDefination.getLayerVersion());
		treeNode.setOSVersion(osDomainInfo.getEntVersion());
		treeNode.setSourceDeploy(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source);
		// The ent layer's deployment mode sets its own source flag but does not affect
		// allow_Updates.
		treeNodes.add(treeNode);

		// A source-deployed sys, obj or iny layer marks all four nodes Forbidden.
		if (!allow_Updates) {
			for (PedestalTreeNode pedestalTreeNode : treeNodes) {
				pedestalTreeNode.setStatus(PedestalTreeNode.Status.Forbidden);
			}
		}
		pedestalTree.setInput(treeNodes.toArray(new PedestalTreeNode[0]));
		pedestalTree.expandAll();
	}
}
