/*
 * Builds a modal dialog that installs an application package plus optional plugin packages, either
 * from a local .app file (offline) or from the online market (online). run lays out the widgets
 * for both modes on one shell, and switchType shows one set and hides the other. The Boolean held
 * in each mode button's widget data is the shared mode flag that every handler reads. The confirm
 * button reaches widgetSelected, which validates the input on the UI thread and copies the plugin
 * rows into maps. It then starts a worker thread that downloads the package if online, calls
 * doDeploy to copy, register and create tables, and installs each plugin through
 * DeploySolutionPluginAction; this class's widget updates from that thread go through syncExec or
 * asyncExec.
 */
package dravedor.gdt.actions.solution;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.actions.plugin.DeploySolutionPluginAction;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.PluginMarket;
import dravedor.gdt.market.PluginVersion;
import dravedor.gdt.market.SolutionMarket;
import dravedor.gdt.market.SolutionVersion;
import dravedor.gdt.ui.NodeRelationErrorDialog;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.DeployReferenceCheck;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Action delegate whose run builds the install dialog; the instance is also the confirm button's
 * selection listener, so its widgetSelected performs the deployment.
 */
public class DeploySolutionAction extends WorkbenchWindowActionDelegateAdapter {
	private static Logger log = Logger.getLogger(DeploySolutionAction.class);
	/**
	 * Created anew on each run call and used afterwards by the worker thread as the parent of
	 * every message dialog.
	 */
	private Shell shell;
	/**
	 * Offline only: the path of the chosen .app file; its modify listener fills solutionNameEditor
	 * from the package.
	 */
	private StringEditor solutionFileEditor;
	/**
	 * Offline only: the name read from the package's Application.xml, used as the solution name
	 * and matched against each plugin's solutionName.
	 */
	private StringEditor solutionNameEditor;
	/**
	 * Online only: the application id chosen in SolutionMarket; any change clears the version and
	 * re-evaluates versionBrowse.
	 */
	private StringEditor solutionIdEditor;
	/**
	 * Online only: the chosen version; its widget data key "appUserId", set by the version dialog,
	 * is needed to build the download URL.
	 */
	private StringEditor solutionVersionEditor;
	/**
	 * The two mode buttons carry complementary Booleans in getData; onlineButton's value decides
	 * the mode everywhere.
	 */
	private ImageButton officeButton;
	private ImageButton onlineButton;
	/**
	 * Enabled only while solutionIdEditor holds a non-blank id, and visible only in online mode.
	 */
	private Button versionBrowse;
	/**
	 * Indeterminate bar shown while the worker thread deploys and hidden again on each exit path
	 * in this class.
	 */
	private ProgressBar progressBar;
	/**
	 * Offline plugin rows: column 0 plugin name, 1 label, 2 version, with the plugin file path in
	 * widget data "path".
	 */
	private Table plgTable;
	/**
	 * Online plugin rows with the same columns; widget data "appPluginId" identifies the plugin
	 * for download.
	 */
	private Table plgTableOnline;

	@Override
	public void run(IAction action) {
		// Display.getCurrent returns null off the UI thread, so run must be called on the SWT UI
		// thread.
		Display display = Display.getCurrent();
		// Application-modal and parented on the active shell, so the rest of the workbench is
		// blocked while the dialog is open.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("安装应用");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(470), SWTUtils.zoom(400));

		Label typeLabel = new Label(shell, SWT.NONE);
		typeLabel.setText("安装类型");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(20));
		formData.left = new FormAttachment(0, SWTUtils.zoom(26));
		typeLabel.setLayoutData(formData);

		officeButton = new ImageButton(shell, Images.loadImage("/select/select_ON.png"),
				Images.loadImage("/select/select_ON.png"));
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, 0, SWT.TOP);
		formData.left = new FormAttachment(typeLabel, SWTUtils.zoom(36), SWT.RIGHT);
		// Offline is the starting mode; the online-only widgets created below begin hidden to
		// match this flag.
		officeButton.setData(true);
		officeButton.setLayoutData(formData);
		officeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Swaps the two flags and refreshes the widgets. Example: offline true, online
				// false; clicking this button sets online true and offline false, so clicking the
				// active mode switches to the other one.
				boolean select = (boolean) officeButton.getData();
				onlineButton.setData(select);
				officeButton.setData(!select);
				switchType();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Strips every MouseEnter and MouseExit listener already on the button, so hover events
		// reach none of them and the look changes only through switchType.
		for (Listener listener : officeButton.getListeners(SWT.MouseExit)) {
			officeButton.removeListener(SWT.MouseExit, listener);
		}
		for (Listener listener : officeButton.getListeners(SWT.MouseEnter)) {
			officeButton.removeListener(SWT.MouseEnter, listener);
		}

		Label officeLabel = new Label(shell, SWT.NONE);
		officeLabel.setText("离线");
		formData = new FormData();
		formData.top = new FormAttachment(officeButton, SWTUtils.zoom(1), SWT.TOP);
		formData.left = new FormAttachment(officeButton, SWTUtils.zoom(5), SWT.RIGHT);
		officeLabel.setLayoutData(formData);

		onlineButton = new ImageButton(shell, Images.loadImage("/select/select_off.png"),
				Images.loadImage("/select/select_off.png"));
		formData = new FormData();
		formData.top = new FormAttachment(officeButton, 0, SWT.TOP);
		formData.left = new FormAttachment(officeLabel, SWTUtils.zoom(36), SWT.RIGHT);
		onlineButton.setData(false);
		onlineButton.setLayoutData(formData);
		onlineButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same swap as the offline button; because both handlers swap and the flags start
				// as true and false, they always stay opposite.
				boolean select = (boolean) onlineButton.getData();
				officeButton.setData(select);
				onlineButton.setData(!select);
				switchType();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		for (Listener listener : onlineButton.getListeners(SWT.MouseExit)) {
			onlineButton.removeListener(SWT.MouseExit, listener);
		}
		for (Listener listener : onlineButton.getListeners(SWT.MouseEnter)) {
			onlineButton.removeListener(SWT.MouseEnter, listener);
		}

		Label onlineLabel = new Label(shell, SWT.NONE);
		onlineLabel.setText("在线");
		formData = new FormData();
		formData.top = new FormAttachment(onlineButton, SWTUtils.zoom(2), SWT.TOP);
		formData.left = new FormAttachment(onlineButton, SWTUtils.zoom(5), SWT.RIGHT);
		onlineLabel.setLayoutData(formData);

		// Placed at the same spot as solutionFileEditor; switchType keeps exactly one of the two
		// visible.
		solutionIdEditor = new StringEditor(shell, "应用名称");
		solutionIdEditor.setLabelRatio(15);
		solutionIdEditor.setWidth(SWTUtils.zoom(280));
		solutionIdEditor.setEditable(false);
		solutionIdEditor.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		solutionIdEditor.setLayoutData(formData);
		solutionIdEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A version belongs to one application, so any change of id discards it and the
				// user must pick a version again.
				solutionVersionEditor.setValue("");
				if (StringUtils.isBlank(solutionIdEditor.getValue())) {
					versionBrowse.setEnabled(false);
				} else {
					versionBrowse.setEnabled(true);
				}
			}
		});

		solutionFileEditor = new StringEditor(shell, "应用文件");
		solutionFileEditor.setLabelRatio(15);
		solutionFileEditor.setWidth(SWTUtils.zoom(280));
		solutionFileEditor.setEditable(false);
		formData = new FormData();
		formData.top = new FormAttachment(typeLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		solutionFileEditor.setLayoutData(formData);
		solutionFileEditor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// A blank path does nothing, leaving the previous name in solutionNameEditor.
				if (StringUtils.isBlank(solutionFileEditor.getValue())) {
					return;
				}
				File solutionFile = new File(solutionFileEditor.getValue());
				// The package is unpacked into a temporary directory that the finally block
				// deletes whether or not reading succeeds.
				File tempDir = FileUtils.mkTempDir();
				try {
					ZipUtils.unZipFiles(solutionFile, tempDir);
					// Takes the first .got file under model; with none, the index or a null
					// listing throws and the catch below reports a format error.
					File solutionGOTPackageFile = new File(tempDir, "/model")
							.listFiles(new FileFilter() {

								@Override
								public boolean accept(File file) {
									return file.getName().endsWith(".got");
								}
							})[0];
					try (ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile)) {
						// The .got file is itself a zip; its Application.xml root element's name
						// child is the solution name shown to the user.
						ZipEntry entry = gotZIPFile.getEntry("Application.xml");
						try (InputStream inputStream = gotZIPFile
								.getInputStream(entry);) {
							Document document = DocumentHelper.parseText(
									IOUtils.toString(inputStream, StandardCharsets.UTF_8));
							String solutionName = document.getRootElement().elementText("name");
							solutionNameEditor.setValue(solutionName);
						}
					}

				} catch (Exception e) {
					// Any failure in unpacking, finding the entry or parsing XML is logged and
					// shown as one format error message.
					log.warn("应用文件格式错误", e);
					MessageDialog.openInformation(shell, "提示", "应用文件格式错误");
				} finally {
					try {
						FileUtils.deleteDirectory(tempDir);
					} catch (IOException e) {
					}
				}
			}
		});
		Button browse = new Button(shell, SWT.PUSH);
		browse.setText("浏览...");
		browse.setFocus();
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Online: a market pick replaces the id only when it differs, and then clears the
				// online plugin list, whose rows belonged to the previous application.
				if ((boolean) onlineButton.getData()) {// 在线
					try {
						SolutionMarket dialog = new SolutionMarket();
						String solutionId = dialog.open();
						if (StringUtils.isNotBlank(solutionId)
								&& !solutionId.equals(solutionIdEditor.getValue())) {
							solutionIdEditor.setValue(solutionId);
							plgTableOnline.removeAll();
						}
					} catch (Exception e1) {
						MessageDialog.openError(shell, "提示", e1.getMessage());
					}
				} else {
					// Offline: FileDialog.open returns null on cancel, which the blank check below
					// ignores.
					FileDialog dialog = new FileDialog(shell);
					dialog.setFilterExtensions(new String[] { "*.app" });
					dialog.setText("应用文件");
					String path = dialog.open();
					if (StringUtils.isNotBlank(path)) {
						File solutionFile = new File(path);
						if (solutionFile.exists() && solutionFile.isFile()) {
							solutionFileEditor.setValue(path);
							solutionFileEditor.setToolTipText(solutionFileEditor.getValue());
							// Plugins in plgTable were validated against the previous package's
							// name, so choosing a new file clears them.
							plgTable.removeAll();
						} else {
							MessageDialog.openInformation(shell, "提示", "无效的应用文件");
						}
					}
				}

			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(solutionFileEditor, SWTUtils.zoom(5));
		browse.setLayoutData(formData);

		solutionVersionEditor = new StringEditor(shell, "应用版本");
		solutionVersionEditor.setEditable(false);
		solutionVersionEditor.setVisible(false);
		solutionVersionEditor.setLabelRatio(15);
		solutionVersionEditor.setWidth(SWTUtils.zoom(280));
		formData = new FormData();
		// Shares its position with solutionNameEditor below; only one of the pair is visible in
		// each mode.
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(15));
		formData.left = new FormAttachment(solutionFileEditor, 0, SWT.LEFT);
		solutionVersionEditor.setLayoutData(formData);
		versionBrowse = new Button(shell, SWT.PUSH);
		versionBrowse.setText("浏览...");
		versionBrowse.setFocus();
		versionBrowse.setEnabled(false);
		versionBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Does nothing offline, where the button is hidden anyway.
				if ((boolean) onlineButton.getData()) {// 在线
					String appId = solutionIdEditor.getValue();
					if (StringUtils.isBlank(appId)) {
						MessageDialog.openError(shell, "提示", "未选择应用");
						return;
					}
					SolutionVersion dialog = new SolutionVersion(appId);
					// A null map means no version was chosen, and the current version and
					// appUserId stay unchanged.
					Map<String, String> data = dialog.open();
					if (data != null) {
						solutionVersionEditor.setValue(data.get("version"));
						solutionVersionEditor.setData("appUserId", data.get("appUserId"));
					}
				}
			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(solutionVersionEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(solutionVersionEditor, SWTUtils.zoom(5));
		versionBrowse.setVisible(false);
		versionBrowse.setLayoutData(formData);

		solutionNameEditor = new StringEditor(shell, "应用名称");
		solutionNameEditor.setEditable(false);
		solutionNameEditor.setLabelRatio(15);
		solutionNameEditor.setWidth(SWTUtils.zoom(280));
		formData = new FormData();
		formData.top = new FormAttachment(solutionFileEditor, SWTUtils.zoom(15));
		formData.left = new FormAttachment(solutionFileEditor, 0, SWT.LEFT);
		solutionNameEditor.setLayoutData(formData);

		// The two plugin tables are stacked at identical positions and switchType shows one;
		// column 0 is the plugin name used as the row key.
		plgTable = new Table(shell,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		plgTable.setHeaderVisible(true);
		plgTable.setLinesVisible(false);
		formData = new FormData();
		formData.left = new FormAttachment(solutionNameEditor, SWTUtils.zoom(2), SWT.LEFT);
		formData.right = new FormAttachment(solutionNameEditor, 0, SWT.RIGHT);
		formData.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(15), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-60));
		plgTable.setLayoutData(formData);
		TableColumn plgName = new TableColumn(plgTable, 0);
		plgName.setText("插件编号");
		plgName.setWidth(SWTUtils.zoom(160));

		TableColumn plgSpace = new TableColumn(plgTable, 0);
		plgSpace.setText("插件名称");
		plgSpace.setWidth(SWTUtils.zoom(100));

		TableColumn plgVersion = new TableColumn(plgTable, 0);
		plgVersion.setText("版本");
		plgVersion.setWidth(SWTUtils.zoom(80));

		plgTableOnline = new Table(shell,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		plgTableOnline.setHeaderVisible(true);
		plgTableOnline.setLinesVisible(false);
		formData = new FormData();
		formData.left = new FormAttachment(solutionNameEditor, SWTUtils.zoom(2), SWT.LEFT);
		formData.right = new FormAttachment(solutionNameEditor, 0, SWT.RIGHT);
		formData.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(15), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-60));
		plgTableOnline.setLayoutData(formData);
		plgTableOnline.setVisible(false);
		TableColumn plgNameOnline = new TableColumn(plgTableOnline, 0);
		plgNameOnline.setText("插件编号");
		plgNameOnline.setWidth(SWTUtils.zoom(160));

		TableColumn plgSpaceOnline = new TableColumn(plgTableOnline, 0);
		plgSpaceOnline.setText("插件名称");
		plgSpaceOnline.setWidth(SWTUtils.zoom(100));

		TableColumn plgVersionOnline = new TableColumn(plgTableOnline, 0);
		plgVersionOnline.setText("版本");
		plgVersionOnline.setWidth(SWTUtils.zoom(80));

		Button button_add = new Button(shell, SWT.PUSH);
		button_add.setText("添加");
		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(plgTable, 0, SWT.TOP);
		// Aligned with versionBrowse's left edge, so the add and remove buttons sit in the column
		// to the right of the table.
		formData.left = new FormAttachment(versionBrowse, 0, SWT.LEFT);
		button_add.setLayoutData(formData);

		Button button_remove = new Button(shell, SWT.PUSH);
		button_remove.setText("移除");
		formData = new FormData();
		formData.width = SWTUtils.zoom(60);
		formData.top = new FormAttachment(button_add, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(button_add, 0, SWT.LEFT);
		button_remove.setLayoutData(formData);

		button_add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Online add: a plugin requires a chosen application; the names already listed are
				// passed to PluginMarket with the app id.
				if ((boolean) onlineButton.getData()) {// 在线
					if (StringUtils.isBlank(solutionIdEditor.getValue())) {
						MessageDialog.openInformation(shell, "提示", "请选择要安装的应用");
						return;
					}
					TableItem[] items = plgTableOnline.getItems();
					List<String> solutionPluginNames = new ArrayList<String>();
					for (TableItem item : items) {
						String solutionPluginName = item.getText(0);
						solutionPluginNames.add(solutionPluginName);
					}
					PluginMarket dialog = new PluginMarket(solutionIdEditor.getValue(),
							solutionPluginNames);
					Map<String, String> data = dialog.open();
					// A row is added only when both the plugin dialog and the version dialog
					// return data; cancelling either adds nothing.
					if (data != null) {
						PluginVersion pluginVersion = new PluginVersion(data.get("appPluginId"));
						Map<String, String> versionData = pluginVersion.open();
						if(versionData!=null){
							TableItem tableItem = new TableItem(plgTableOnline, SWT.NONE);
							tableItem.setText(0, data.get("plgName"));
							tableItem.setText(1, data.get("plgLabel"));
							tableItem.setText(2, versionData.get("version"));
							tableItem.setData("appPluginId", data.get("appPluginId"));
						}
					}
				} else {
					FileDialog dialog = new FileDialog(shell);
					dialog.setFilterExtensions(new String[] { "*.plugin" });
					dialog.setText("插件文件");
					String path = dialog.open();
					if (StringUtils.isNotBlank(path)) {
						File solutionFile = new File(path);
						if (solutionFile.exists() && solutionFile.isFile()) {
							// Offline add unpacks the .plugin file the same way as an app file,
							// reading ApplicationPlugin.xml inside its .got package instead.
							File tempDir = FileUtils.mkTempDir();
							try {
								ZipUtils.unZipFiles(solutionFile, tempDir);
								File solutionGOTPackageFile = new File(tempDir, "/model")
										.listFiles(new FileFilter() {

											@Override
											public boolean accept(File file) {
												return file.getName().endsWith(".got");
											}
										})[0];
								try (ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile)) {
									ZipEntry entry = gotZIPFile.getEntry("ApplicationPlugin.xml");
									try (InputStream inputStream = gotZIPFile
											.getInputStream(entry);) {
										Document document = DocumentHelper.parseText(
												IOUtils.toString(inputStream,
														StandardCharsets.UTF_8));
										String solutionName = document.getRootElement()
												.elementText("solutionName");
										// Plugins must target the loaded application. Example: the
										// app package names "crm" and the plugin's solutionName is
										// "hr", so a message is shown and nothing is added.
										if (solutionNameEditor.getValue().equals(solutionName)) {// 同一应用下
											String solutionPluginName = document.getRootElement()
													.elementText("name");
											String label = document.getRootElement()
													.elementText("label");

											// A row with the same plugin name is updated in place
											// with the new label, version and path, so this path
											// lists each plugin name at most once.
											TableItem[] items = plgTable.getItems();
											boolean find = false;
											for (TableItem item : items) {
												if (item.getText(0).equals(solutionPluginName)) {
													find = true;
													item.setText(1,label);
													item.setText(2, document.getRootElement().elementText("version"));
													item.setData("path", path);
													break;
												}
											}
											if (!find) {
												TableItem tableItem = new TableItem(plgTable,
														SWT.NONE);
												tableItem.setText(new String[] {
														solutionPluginName, label,
														document.getRootElement()
																.elementText("version") });
												tableItem.setData("path", path);
											}
										} else {
											MessageDialog.openInformation(shell, "提示",
													String.format("上传文件为【%s】的插件, 与当前选择应用不符",
															solutionName));
										}
									}
								}

							} catch (Exception ex) {
								MessageDialog.openInformation(shell, "提示", "插件文件格式错误");
							} finally {
								try {
									FileUtils.deleteDirectory(tempDir);
								} catch (IOException e1) {
								}
							}
						} else {
							MessageDialog.openInformation(shell, "提示", "无效的插件文件");
						}
					}
				}
			}
		});

		button_remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes the selected rows of whichever table the current mode shows; with no
				// selection the index array is empty and nothing changes.
				if ((boolean) onlineButton.getData()) {// 在线
					int[] indices = plgTableOnline.getSelectionIndices();
					plgTableOnline.remove(indices);
				} else {
					int[] indices = plgTable.getSelectionIndices();
					plgTable.remove(indices);
				}
			}
		});

		Button button_deploy = new Button(shell, SWT.PUSH);
		button_deploy.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(80));
		button_deploy.setLayoutData(formData);
		// The deploy logic lives in this class's widgetSelected.
		button_deploy.addSelectionListener(this);

		Button button_cancel = new Button(shell, SWT.PUSH);
		button_cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.top = new FormAttachment(button_deploy, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-80));
		button_cancel.setLayoutData(formData);
		button_cancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// A thin strip pinned to the bottom edge of the shell, hidden until a deployment starts.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		LayerDefinationManager layerDefinationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		// In the sys, obj and iny layers the single browse button is disabled, which blocks
		// choosing an application in both modes because that button serves both.
		if (layer.getLayerName().equals("sys") || layer.getLayerName().equals("obj")
				|| layer.getLayerName().equals("iny")) {
			MessageDialog.openError(shell, "提示",
					String.format("当前层为【%s】, 无法创建应用", layer.getLayerName()));
			browse.setEnabled(false);
		}
		showInScreenCenter(shell);
	}

	/**
	 * Clears the application selection and both plugin tables so another application can be
	 * installed in the same dialog after a successful deploy.
	 */
	private void resetAll() {
		solutionFileEditor.setValue("");
		solutionNameEditor.setValue("");
		solutionIdEditor.setValue("");
		solutionFileEditor.setValue("");
		plgTable.removeAll();
		plgTableOnline.removeAll();
	}

	/**
	 * Reads onlineButton's flag, set just before by the caller, then swaps the images and the
	 * visibility of each paired widget.
	 */
	private void switchType() {
		if ((boolean) onlineButton.getData()) {// 在线
			onlineButton.setImage(Images.loadImage("/select/select_ON.png"));
			officeButton.setImage(Images.loadImage("/select/select_off.png"));
			solutionFileEditor.setVisible(false);
			solutionNameEditor.setVisible(false);
			solutionIdEditor.setVisible(true);
			solutionVersionEditor.setVisible(true);
			versionBrowse.setVisible(true);
			plgTable.setVisible(false);
			plgTableOnline.setVisible(true);
			// A missing or wrong market account only produces a warning; the dialog still switches
			// to online mode.
			if (!MarketUtil.isAvailable()) {
				MessageDialog.openWarning(shell, "提示",
						"应用市场账号信息未设置或设置错误，无法进行在线安装");
			}
		} else {
			officeButton.setImage(Images.loadImage("/select/select_ON.png"));
			onlineButton.setImage(Images.loadImage("/select/select_off.png"));
			solutionFileEditor.setVisible(true);
			solutionNameEditor.setVisible(true);
			solutionIdEditor.setVisible(false);
			solutionVersionEditor.setVisible(false);
			versionBrowse.setVisible(false);
			plgTable.setVisible(true);
			plgTableOnline.setVisible(false);
		}
	}

	/**
	 * Runs on the UI thread: every widget value is read here because the worker thread started
	 * below may not touch SWT widgets directly.
	 */
	public void widgetSelected(SelectionEvent e) {
		boolean online = (boolean) onlineButton.getData();
		String solutionName = online
				? solutionIdEditor.getValue()
				: solutionNameEditor.getValue();
		// Offline deployments do not use appUserId or version, so both are empty.
		String appUserId = online ? (String) solutionVersionEditor.getData("appUserId") : "";
		String version = online
				? solutionVersionEditor.getValue()
				: "";
		// Built in both modes but used only offline, for validation and as the package to deploy.
		File localFile = new File(solutionFileEditor.getValue());

		if (!online) {
			/** 校验参数 */
			if (StringUtils.isBlank(solutionFileEditor.getValue())) {
				MessageDialog.openError(shell, "提示", "未选择应用文件");
				return;
			}
			if (!localFile.exists()) {
				MessageDialog.openError(shell, "提示", "应用文件不存在");
				return;
			}
			if (StringUtils.isBlank(solutionName)) {
				MessageDialog.openError(shell, "提示", "应用名称为空");
				return;
			}
		} else {
			// Online requires both an application id and a version before anything is downloaded.
			if (StringUtils.isBlank(solutionName)) {
				MessageDialog.openError(shell, "提示", "未选择应用");
				return;
			}
			if (StringUtils.isBlank(version)) {
				MessageDialog.openError(shell, "提示", "未选择应用版本");
				return;
			}
		}

		// 获取插件
		List<Map<String, String>> onlinePlgs = new ArrayList<Map<String, String>>();
		List<Map<String, String>> officePlgs = new ArrayList<Map<String, String>>();
		// The table rows are copied into plain maps here so the worker thread reads these lists
		// instead of TableItems.
		if (online) {
			for (TableItem plgItem : plgTableOnline.getItems()) {
				String solutionPluginName = plgItem.getText(0);
				String appPluginId = (String) plgItem.getData("appPluginId");
				String versionId = plgItem.getText(2);
				Map<String, String> map = new HashMap<>();
				map.put("solutionPluginName", solutionPluginName);
				map.put("appPluginId", appPluginId);
				map.put("versionId", versionId);
				onlinePlgs.add(map);
			}
		} else {
			for (TableItem plgItem : plgTable.getItems()) {
				String solutionPluginName = plgItem.getText(0);
				String path = (String) plgItem.getData("path");
				Map<String, String> map = new HashMap<>();
				map.put("solutionPluginName", solutionPluginName);
				map.put("path", path);
				officePlgs.add(map);
			}
		}

		// 部署应用
		new Thread(() -> {
			// syncExec blocks the worker until the UI thread has shown the bar.
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(true);
			});

			if (online) {
				// 下载源包
				File solutionFile = null;
				// downloadSolutionFile throws on an I/O or market error and returns null on a
				// non-200 status; both cases hide the bar, report, and end the thread.
				try {
					solutionFile = downloadSolutionFile(solutionName, appUserId, version);
				} catch (Exception error) {
					String msg = error.getMessage();
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openError(shell, "下载失败",
								"获取应用的源包文件失败:" + msg);
					});
					return;
				}
				if (solutionFile == null) {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openError(shell, "下载失败",
								"获取应用的源包文件失败");
					});
					return;
				}

				// 安装应用
				String result = doDeploy(solutionName, solutionFile);
				// doDeploy returns null after it has already told the user why it stopped;
				// otherwise "success" or a database error message, and plugins are installed in
				// either case.
				if (StringUtils.isBlank(result)) {
					return;
				}

				// 安装插件
				try {
					// Plugins are downloaded and installed in table order; the first exception
					// skips the rest, shows its message and closes the dialog.
					for (Map<String, String> plgItem : onlinePlgs) {
						String solutionPluginName = plgItem.get("solutionPluginName");
						String pluginId = plgItem.get("appPluginId");
						String versionId = plgItem.get("versionId");
						File solutionPluginFile = DeploySolutionPluginAction
								.downloadPluginFile(solutionPluginName, pluginId, versionId);
						DeploySolutionPluginAction.doDeploy(solutionName,
								solutionPluginName, solutionPluginFile, progressBar, shell);
					}
				} catch (Exception error) {
					log.error("插件安装失败", error);
					String message = error.getMessage();
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openInformation(shell, "提示", "插件安装失败：" + message);
						shell.close();
					});
				}

				// A non-"success" result means the application files were deployed but table
				// creation failed, and that message is shown.
				if (!"success".equals(result)) {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openInformation(shell, "提示", "应用部署完成，数据库拟合错误：" + result);
						shell.close();
					});
				} else {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						// On success the user may reset the dialog for another installation or
						// close it.
						boolean confirm = MessageDialog.openConfirm(shell, "提示", "应用部署完成，是否继续安装？");
						if (confirm) {
							resetAll();
						} else {
							shell.close();
						}
					});
				}
			} else {
				// 安装应用
				String result = doDeploy(solutionName, localFile);
				// Offline path mirrors the online one without a download; each plugin comes from
				// the file path stored when its row was added.
				if (StringUtils.isBlank(result)) {
					return;
				}

				// 安装插件
				try {
					for (Map<String, String> plgItem : officePlgs) {
						String solutionPluginName = plgItem.get("solutionPluginName");
						String path = plgItem.get("path");
						File solutionPluginFile = new File(path);
						DeploySolutionPluginAction.doDeploy(solutionName,
								solutionPluginName, solutionPluginFile, progressBar, shell);
					}
				} catch (Exception error) {
					log.error("插件安装失败", error);
					String message = error.getMessage();
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openInformation(shell, "提示", "插件安装失败：" + message);
						shell.close();
					});
				}

				if (!"success".equals(result)) {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						MessageDialog.openInformation(shell, "提示", "应用部署完成，数据库拟合错误：" + result);
						shell.close();
					});
				} else {
					Display.getDefault().syncExec(() -> {
						progressBar.setVisible(false);
						boolean confirm = MessageDialog.openConfirm(shell, "提示", "应用部署完成，是否继续安装？");
						if (confirm) {
							resetAll();
						} else {
							shell.close();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Installs one package and returns "success", a database error message, or null when it
	 * stopped and already informed the user. The steps run in order: reject an existing solution,
	 * check node references, copy the package to solutionsRoot/<name>.app, resolve and register
	 * it, then create its tables. Example: name "crm" gives target file crm.app in the solutions
	 * root.
	 */
	private String doDeploy(String solutionName, File solutionFile) {
		SolutionLocator SolutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		File targetSolutionFile = new File(SolutionLocator.getSolutionsRoot(),
				String.format("%s.app", solutionName));
		SolutionDefinitionManager solutionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// Reinstalling over an existing solution is refused before any file is written.
		boolean installSolution = !solutionManager.solutionExists(solutionName);
		if (!installSolution) {
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				MessageDialog.openError(shell, "提示", "应用已部署，不允许重复安装");
			});
			return null;
		}
		try {
			// Reference errors are shown with asyncExec, so the worker returns null without
			// waiting on the dialog, and nothing has been copied yet.
			List<RelationError> checkRelations = new DeployReferenceCheck()
					.checkSolution(solutionFile);
			if (!checkRelations.isEmpty()) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell,
								"存在错误的节点引用", checkRelations);
						dialog.open();
					}
				});
				return null;
			} else {
				FileUtils.copyFile(solutionFile, targetSolutionFile, true);
			}
			// Resolution reads the copied target file, not the source, so the definition reflects
			// the installed location.
			SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
			SolutionDefinition solutionDefinition = solutionResolver
					.resolveSolution(targetSolutionFile);
			IDEProjectManager projectManager = ObjectContainer.getInstance(IDEProjectManager.class);
			projectManager.deploymentSolution(solutionName);
			Throwable databaseThrowable = null;
			// Always true here, since the existing-solution case returned earlier.
			if (installSolution) {
				try {
					LocalDatadictionary datadictionary = new LocalDatadictionary();
					LayerDefinationManager layerDefinationManager = ObjectContainer
							.getInstance(LayerDefinationManager.class);
					LayerDefination layerDefination = layerDefinationManager.getRootLayer();
					// Walks from the root layer up through getUpperLayer, adding each lower
					// layer's Enum and DataType files; at the "app" layer it adds the new
					// solution's got/datadictionary folder and stops. A blank upper layer or the
					// Dravedor_ERP_No_More_Layer marker also ends the walk.
					while (layerDefination != null) {
						if ("app".equals(layerDefination.getLayerName())) {
							File datadictionaryPath = new File(
									solutionDefinition.getSolutionModelDir(),
									"/got/datadictionary");
							datadictionary.addDatadictionary(datadictionaryPath);
							break;
						}
						datadictionary.addEntityFiles(EntityType.Enum,
								layerDefination.getEntityFiles(EntityType.Enum));
						datadictionary.addEntityFiles(EntityType.DataType,
								layerDefination.getEntityFiles(EntityType.DataType));
						String upperLayer = layerDefination.getUpperLayer();
						if (StringUtils.isBlank(upperLayer)
								|| "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
							break;
						} else {
							layerDefination = layerDefinationManager.getLayer(upperLayer);
						}
					}

					Database database = null;
					try {
						// All tables are created inside one transaction on the development data
						// area, so a failure undoes every table from this run.
						database = DatabaseFactory.createDatabaseByDevDataArea(Collections.emptyList());
						database.beginTransaction();
						Collection<info.dravedor.got.Table> tables = datadictionary.readerTables();
						for (info.dravedor.got.Table table : tables) {
							String tableId = table.getTableId();
							// Keeps only tables whose id prefix before the last dot equals the
							// solution name. Example: "crm.Customer" gives "crm" and is kept for
							// solution "crm"; "crm.sub.Order" gives "crm.sub" and is skipped; an
							// id with no dot is skipped.
							if (tableId.contains(".")) {
								String solutionId = tableId.substring(0, tableId.lastIndexOf("."));
								if (!solutionName.equals(solutionId)) {
									continue;
								}
							} else {
								continue;
							}
							// An existing table is left untouched and only logged, so its columns
							// are not changed to match the model.
							if (!database.exitTable(table.getDBTableName())) {
								database.createTable(table);
							} else {
								log.warn(String.format("应用表%s在数据库已存在，无法创建",
										table.getGOTTableName()));
							}
						}
						database.commitTransaction();
					} catch (Exception ex) {
						// Errors during rollback are swallowed, including a null database when
						// creation itself failed, so the original exception is kept.
						try {
							database.rollbackTransaction();
						} catch (Exception e) {
						}
						log.error(String.format("应用%s数据库创建错误", solutionName), ex);
						databaseThrowable = ex;
					} finally {
						if (database != null) {
							try {
								database.close();
							} catch (Exception e) {
							}
						}
					}

				} catch (Exception ex) {
					log.error(String.format("应用%s数据库创建错误", solutionName), ex);
					databaseThrowable = ex;
				}
			}

			// A database failure does not undo the copied package or the registration; only its
			// message is returned to the caller.
			if (databaseThrowable == null) {
				return "success";
			} else {
				return databaseThrowable.getMessage();
			}
		} catch (Throwable ex) {
			// Failures in copying, resolving or registering are reported here and give null, which
			// stops the caller before plugins.
			log.error("应用部署错误", ex);
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				MessageDialog.openError(shell, "提示", "应用部署错误：" + ex.getMessage());
			});
			return null;
		}
	}

	/**
	 * Fetches the package in two steps: a POST to the market with the account cookie returns JSON
	 * whose errcode 0 means content holds a file URL, and that URL is then read with the same
	 * cookie. A non-zero errcode throws with errmsg; a non-200 status falls through to return
	 * null; I/O errors are logged and rethrown as RuntimeException.
	 */
	private File downloadSolutionFile(String solutionName, String appUserId, String version) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String baseUrl = MarketUtil.baseUrl;
			String cookie = MarketUtil.getCookie();
			HttpPost httpPost = new HttpPost(
					String.format("%s/appuser/download/source?appUserId=%s&versionId=%s",
							baseUrl, appUserId, version));
			httpPost.addHeader("Cookie", cookie);
			try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String filename = String.format("%s.app", solutionName);
					HttpEntity entity = response.getEntity();
					JSONObject responseResult = JSONObject
							.parseObject(EntityUtils.toString(entity, "utf-8"));
					if (responseResult.getInteger("errcode") == 0) {
						URL url = new URL(responseResult.getString("content"));
						URLConnection connection = url.openConnection();
						connection.addRequestProperty("Cookie", cookie);
						// A fresh random directory per download keeps the file named
						// <solutionName>.app without clashing with earlier downloads of the same
						// application.
						File tempDirectory = new File(FileUtils.getTempDirectory(),
								UUID.randomUUID().toString());
						tempDirectory.mkdirs();
						File appFile = new File(tempDirectory, filename);
						appFile.createNewFile();
						try (InputStream inputStream = connection.getInputStream();
								FileOutputStream outputStream = new FileOutputStream(appFile);) {
							// Streams the whole response body into the file; both streams are
							// closed by try-with-resources before the file is returned.
							IOUtils.copy(inputStream, outputStream);
						}
						return appFile;
					} else {
						throw new RuntimeException(responseResult.getString("errmsg"));
					}
				}
			}
		} catch (IOException e) {
			log.error("下载源包时发生错误", e);
			throw new RuntimeException("下载源包时发生错误", e);
		}
		return null;
	}
}
