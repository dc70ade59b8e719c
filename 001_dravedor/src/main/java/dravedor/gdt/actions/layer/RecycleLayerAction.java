/*
 * Shows a small modal dialog naming the current layer and, when confirmed, destroys that layer. It
 * removes the layer's entries from the layers source project's .classpath and .project, its
 * Eclipse user library and its Java source folder. It then drops each physical table defined by
 * the layer's table entity files, deletes the layer directory and .lyr archive, and re-resolves
 * the layers. run builds the dialog and stores the shell, editor and confirm button in fields that
 * widgetSelected reads later, so run must come first. A failure at any step is shown in an error
 * dialog, and steps already done stay done.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleLayerAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Set in run and read again by widgetSelected and the cancel listener, so each run replaces
	 * the previous dialog's widgets.
	 */
	private Shell shell;
	private StringEditor currentLayerEditor;
	private Button button_Confirm;

	public void run(IAction action) {
		Display display = Display.getCurrent();
		// Modal to the active shell, with only a close control, so the user must confirm or cancel
		// before going on.
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("销毁层");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(240), SWTUtils.zoom(140));
		Color blue = new Color(display, 0, 0, 255);
		
		// The name shown is lowercased, and that lowercased text is what recycleLayer later builds
		// every path and library name from.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		String layerNameLower = layerDefination.getLayerName().toLowerCase();
		
		currentLayerEditor = new StringEditor(shell, "当前层");
		currentLayerEditor.setWidth(SWTUtils.zoom(160));
		// Read-only and disabled, so the layer that gets destroyed is always the current one.
		currentLayerEditor.setEditable(false);// 不可编辑
		currentLayerEditor.setEnabled(false);
		currentLayerEditor.setValue(layerNameLower);

		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));			
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
		currentLayerEditor.setLayoutData(formData);
		
		Label solutionMsg = new Label(shell,  SWT.SHADOW_NONE | SWT.WRAP);
		
		formData = new FormData();
		formData.left = new FormAttachment(currentLayerEditor, SWTUtils.zoom(0), SWT.LEFT);
		formData.top = new FormAttachment(currentLayerEditor, SWTUtils.zoom(8), SWT.BOTTOM);
		solutionMsg.setLayoutData(formData);
		solutionMsg.setFont(new Font(display, "楷体", 8, SWT.NORMAL));
		solutionMsg.setText("提示: 当前层为虚拟层(app、plg、ext)\n时无法销毁");
		solutionMsg.setForeground(blue);

		button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		// Virtual layers cannot be destroyed; because the name was lowercased above, "APP" or
		// "Plg" are also caught here.
		if (layerNameLower.equals("plg") || layerNameLower.equals("app") || layerNameLower.equals("ext")) {
			button_Confirm.setTouchEnabled(false);
			button_Confirm.setEnabled(false);
		}
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(25));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		// Confirm is handled by this class's widgetSelected, while cancel uses its own listener
		// below.
		button_Confirm.addSelectionListener(this);

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
		// Keeps cancel on the same bottom line as confirm.
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();// 关闭
			}
		});

		showInScreenCenter(shell);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only the confirm button is registered with this listener, so other widgets are ignored.
		if (button_Confirm == e.widget) {
			String layerName = currentLayerEditor.getValue();
			try {
				recycleLayer(layerName);
				MessageDialog.openInformation(shell, "提示", "销毁层成功");
				shell.close();
				
				// Listeners hear of the change only after every step succeeded and the dialog
				// closed.
				JDTService.getInstance().notifyListeners("LayerChange");
			} catch (Throwable ex) {
				// Any Throwable is logged with the layer name and shown in an error dialog; the
				// dialog stays open.
				log.error(String.format("销毁%s层错误", layerName), ex);
				MessageDialog.openError(shell, "提示", ex.getMessage());
			}
		}// if
	}

	/**
	 * 销毁层
	 */
	private void recycleLayer(String layerName) throws Exception {
		// 从工作目录销毁层
		File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
		// 先删除 .classpath
		File classpathFile = new File(layersSourceRoot, ".classpath");
		// Both project files are edited as XML documents and written back before the workspace is
		// refreshed.
		Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
		Element rootElement = classpathDocument.getRootElement();
		List<Element> childElements = rootElement.elements();
		String pathValue = "";
		String[] pointValueList = null;
		for (Element childElement : childElements) {
			pathValue = childElement.attribute("path").getStringValue();
			pointValueList = pathValue.split("\\.");
			// Matches either a plain "layer_crm" entry or a container path whose last
			// dot-separated part is "USER_LIBRARY/layer_crm". For example,
			// "org.eclipse.jdt.USER_LIBRARY/layer_crm" splits to a last part of
			// "USER_LIBRARY/layer_crm".
			if (pathValue.equals("layer_" + layerName) || pointValueList[pointValueList.length - 1].equals(String.format("USER_LIBRARY/layer_%s", layerName))) {
				rootElement.remove(childElement);
			}
		}// for
		FileUtils.writeDocumentToFile(classpathFile, classpathDocument);

		// 再删除 .project
		File projectFile = new File(layersSourceRoot, ".project");
		Document projectDocument = FileUtils.readFileToDocument(projectFile);
		// Finds the link whose name child is "layer_<name>_classes", i.e. the linked class folder
		// for this layer.
		Element linkElement = (Element) projectDocument.selectSingleNode(String.format("//link[name='layer_%s_classes']", layerName));
		Element linkedResourcesElement = (Element) projectDocument.selectSingleNode("//linkedResources");
		linkedResourcesElement.remove(linkElement);
		FileUtils.writeDocumentToFile(projectFile, projectDocument);

		// 刷新工程
		Display.getDefault().syncExec(()->refreshLayerProject("LayerProject"));
		
		// 销毁UserLibrary
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		// The user library carries the same "layer_" prefix as the classpath entry removed above.
		manager.removeUserLibrary("layer_" + layerName);

		// 销毁java source
		File javaSourceDir = new File(layersSourceRoot, "layer_" + layerName);
		if (javaSourceDir.exists()) {
			FileUtils.deleteDirectory(javaSourceDir);
		}

		// 销毁物理表
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getCurrentLayer();
		// Tables come from the current layer definition, not from the editor text. Each table name
		// is its file name without ".xml", so "SALES_ORDER.xml" drops table SALES_ORDER.
		Map<String, File> tableFileMap = layerDefination.getEntityFiles(EntityType.Table);
		Database database = getDatabase();
		String tableName = "";
		for (Map.Entry<String, File> entry : tableFileMap.entrySet()) {
			tableName = entry.getValue().getName().replace(".xml", "");
			// 销毁物理表
			database.dropTable(tableName);
		}
		
		// 先销毁层目录
		File layerDir = new File(layerDefination.getLayerDir());
		// The directory is deleted before the archive; both go through recycleRefreshDeleteFile,
		// which throws if either remains.
		File layerArchive = new File(
				FrameworkEnvironment.getDravedorDir(), 
				"Project/Server/DravedorERP/WEB-INF/layers/layer_"+layerName+".lyr");
		recycleRefreshDeleteFile(layerDir, layerArchive);
		// 销毁层后删除 LayerProject/provided_lib/layerName
		File providedLib = new File(
				ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("Project/Server/LayerProject/provided_lib/%s", layerName));
		// provided_lib uses the bare layer name without the "layer_" prefix, and failing to delete
		// it does not stop the destroy.
		if(providedLib.exists()) {
			try {
				FileUtils.deleteDirectory(providedLib);
			} catch(IOException ex ) {
				// 删除目录告警, 不影响销毁层
			}
		}// providedLib if
		
		// 销毁完了，重新加载层，管理
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}

	/**
	 * Reads DataArea.xml to learn the dev data area name, then opens the matching file. For
	 * example, "dev" opens dataArea.dev.xml. From that file it takes the hibernate connection url,
	 * username and password.
	 */
	private Database getDatabase() {
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		// dataarea document
		String devDataArea = FileUtils
				.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml"))
				.getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();

		// dataarea.{X}.xml root element
		Element dataAreaConfigurationElement = FileUtils
				.readFileToDocument(new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea)))
				.getRootElement();
		// The three connection properties are read as children of this session-factory element.
		Element sessionFactoryElement = (Element) dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");

		// jdbc url, user, password
		String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();

		// The Database is built from those settings together with DesignerServer.db_ignoreRegexs.
		return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
	}// getDatabase
	
	private void refreshLayerProject(String... projectNames) {
		// Guards against an explicit null varargs array; an empty call simply refreshes nothing.
		if(projectNames == null) return;
		for(String projectName : projectNames) {
			try {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject project = root.getProject(projectName);
				// Each project is refreshed to full depth on its own, and errors are swallowed, so
				// a missing project does not stop the others.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}catch(Throwable ex) {}
		}// for
	}// refreshLayerProject()
	
	/**
	 * 利用删除文件去刷新<br>
	 * 1. 先删除层目录<br>
	 * 2. 再删除层lyr文件<br>
	 * 删除直到文件不存在(无法删除时抛出异常)，然后等待并刷新Eclipse工程。
	 * 
	 * @param targets
	 * @throws Exception
	 */
	private void recycleRefreshDeleteFile(File... targets) throws Exception {
		for (File file : targets) {

			// If one delete attempt leaves the file in place, an IOException names it at once, so
			// the loop never spins on a file that cannot be removed.
			while (file.exists()) {
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					file.delete();
				}
				if (file.exists()) {
					throw new IOException(String.format("无法删除%s", file.getAbsolutePath()));
				}
			}// while
		}// for

		// 等待文件系统刷新
		TimeUnit.SECONDS.sleep(2);
		
		// 2秒后文件系统刷新。刷新一下Eclipse工程界面
		Display.getDefault().syncExec(()->refreshLayerProject("LayerProject", "DravedorERP"));
	}// recycleRefreshDeleteFile

}// class
