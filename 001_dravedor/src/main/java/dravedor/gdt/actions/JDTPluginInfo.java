/*
 * Shows a modal About dialog with the plugin name and version, the server and client framework
 * versions, and an owner line. Each value sits in a read-only text field beside its label in a
 * two-column grid. Both framework versions come from version.txt files under the base path: the
 * client one is read directly, and the server one only after the framework jar is unpacked into a
 * temporary folder that is deleted afterwards. Either version falls back to "未知" when the file,
 * the key line or the read is missing.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.SWTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JDTPluginInfo extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Holds the dialog built by the latest run; each run replaces it with a new shell.
	 */
	private Shell shell;

	@Override
	public void run(IAction action) {
		final Display display = Display.getCurrent();
		// The shell is parented to the active shell and is application modal, so the rest of the
		// workbench is blocked while it is open.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("关于插件");
		// Sizes pass through SWTUtils.zoom rather than being fixed pixel counts.
		shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(180));
		FormLayout formLayout = new FormLayout();
		shell.setLayout(formLayout);

		Composite displayGroup = new Composite(shell, SWT.NONE);
		// Uses two columns of unequal width, so each label and its text field share a row;
		// controls must therefore be created in label, field order.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = SWTUtils.zoom(10);
		displayGroup.setLayout(layout);
		FormData formData = new FormData();
		// Offsets are percentages of the shell: the top sits at 5 percent of the height, and the
		// sides at 5 and 95 percent of the width.
		formData.top = new FormAttachment(5);
		formData.left = new FormAttachment(5, 0);
		formData.right = new FormAttachment(95, 0);
		displayGroup.setLayoutData(formData);

		// Labels are right-aligned and keep their natural size, while fields fill their cell and
		// take the spare width.
		GridData gridDataLabel = new GridData(SWT.END, SWT.CENTER, false, false);
		GridData gridDataTable = new GridData(SWT.FILL, SWT.CENTER, true, false);

		Label plgLabel = new Label(displayGroup, SWT.NULL);
		plgLabel.setText("插件名称: ");
		plgLabel.setLayoutData(gridDataLabel);

		Text plgText = new Text(displayGroup, SWT.BORDER);
		plgText.setText("JDT");
		plgText.setEditable(false);
		// Read-only fields are given a white background.
		plgText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		Label versionLabel = new Label(displayGroup, SWT.NULL);
		versionLabel.setText("插件版本: ");

		Text versionTable = new Text(displayGroup, SWT.BORDER);
		versionTable.setText(ProjectConstants.getPluginVersion());
		versionTable.setEditable(false);
		versionTable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		// 系统版本
		Label serverVersionLabel = new Label(displayGroup, SWT.NULL);
		serverVersionLabel.setText("服务端框架: ");
		Text serverVersionTable = new Text(displayGroup, SWT.BORDER);
		serverVersionTable.setText(getServerVersion());
		serverVersionTable.setEditable(false);
		serverVersionTable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		Label clientVersionLabel = new Label(displayGroup, SWT.NULL);
		clientVersionLabel.setText("客户端框架: ");
		Text clientVersionTable = new Text(displayGroup, SWT.BORDER);
		clientVersionTable.setText(getClientVersion());
		clientVersionTable.setEditable(false);
		clientVersionTable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		Label ownerLabel = new Label(displayGroup, SWT.NULL);
		ownerLabel.setText("版权所有: ");

		Text ownerText = new Text(displayGroup, SWT.BORDER);
		ownerText.setText("示例软件集团");
		ownerText.setEditable(false);
		ownerText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		// Layout data is assigned here once all controls exist; the fields share one GridData
		// instance and the labels share another.
		plgLabel.setLayoutData(gridDataLabel);
		plgText.setLayoutData(gridDataTable);
		versionLabel.setLayoutData(gridDataLabel);
		versionTable.setLayoutData(gridDataTable);
		serverVersionTable.setLayoutData(gridDataTable);
		clientVersionTable.setLayoutData(gridDataTable);
		ownerLabel.setLayoutData(gridDataLabel);
		ownerText.setLayoutData(gridDataTable);

		showInScreenCenter(shell);
	}

	/**
	 * Only the client file under the base path is read; the first line whose trimmed text starts
	 * with "version=" wins, e.g. "  version=3.2.1 " gives "3.2.1".
	 */
	private String getClientVersion() {
		String clientVersion = "未知";
		File client_version_txt = new File(ProjectConstants.getBasePath(), "/Project/Client/DravedorERP/version.txt");
		if (client_version_txt.exists()) {
			String line = "";
			try (BufferedReader bufferedReader = new BufferedReader(new FileReader(client_version_txt))) {
				while ((line = bufferedReader.readLine()) != null) {
					if (line.trim().startsWith("version=")) {
						// replace drops every occurrence of "version=", not just the leading one.
						clientVersion = line.trim().replace("version=", "");
						break;
					}
				}
			} catch (IOException e) {
			}
		}
		return clientVersion;
	}

	/**
	 * Public and static, so the server version can be read without an instance.
	 */
	public static String getServerVersion() {
		String serverVersion = "未知";
		File dravedorERPFramework_lib = new File(ProjectConstants.getBasePath(),
				"/Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar");
		if (dravedorERPFramework_lib.exists()) {
			File destDir = null;
			try {
				// A random UUID folder name keeps each call's unpack folder apart from any other.
				destDir = new File(FileUtils.getTempDirectory(), "/" + UUID.randomUUID());
				ZipUtil.unZipFiles(dravedorERPFramework_lib.getAbsolutePath(), destDir.getAbsolutePath());
				// The whole jar is unpacked to reach this one file; if it is absent the default
				// value is returned.
				File server_version_txt = new File(destDir, "/dravedor/erp/version.txt");
				if (server_version_txt.exists()) {
					String line = "";
					try (BufferedReader bufferedReader = new BufferedReader(new FileReader(server_version_txt))) {
						while ((line = bufferedReader.readLine()) != null) {
							if (line.trim().startsWith("version=")) {
								serverVersion = line.trim().replace("version=", "");
								break;
							}
						}

					} catch (IOException e) {

					}
				}
			} catch (Exception e) {
			} finally {
				// Runs whether or not unpacking or reading succeeded, so the temporary copy is not
				// left behind; any earlier failure keeps the default value, and a failed delete is
				// ignored.
				if (destDir != null && destDir.exists()) {
					try {
						FileUtils.deleteDirectory(destDir);
					} catch (java.io.IOException e) {
					}
				}
			}
		}
		return serverVersion;
	}
}
