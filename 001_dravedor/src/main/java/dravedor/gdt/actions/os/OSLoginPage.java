/*
 * Shows a modal SWT dialog that logs in to an OS server as the fixed user admin, lists the
 * server's domains in a combo and, on confirm, returns a loaded DomainInfo. open builds the
 * widgets through createContent, which first reads the last URL, password and domain from an XML
 * cache file, then runs the event loop until the shell closes. Both the initial build and focus
 * loss on the text fields call getDomainList, which calls getToken first, so the token field is
 * set before confirm passes it to DomainInfo. The fields osURL, password, domainId and token are
 * shared between the listeners and the HTTP helpers.
 */
package dravedor.gdt.actions.os;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.os.pojo.DomainInfo;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OSLoginPage {

	
	private String osURL;
	private String password;
	private String domainId;
	private String token;
	private Shell shell;
	private DomainInfo domainInfo = null;
	private JSONArray domainList = new JSONArray();

	/**
	 * The cache file is Config.xml under Temp/RemoteUpgradeOS below the project base path; it is
	 * read when the dialog is built and rewritten after each successful confirm.
	 */
	private File cacheFile = new File(ProjectConstants.getBasePath(), "Temp/RemoteUpgradeOS/Config.xml");
	
	/**
	 * Only a missing file sets the default address; if the file exists but cannot be read, the
	 * exception is swallowed and osURL stays unset, so the URL text field keeps its hard-coded
	 * default.
	 */
	private void findInLocalFileCache() {
		if (!cacheFile.exists()) {
			osURL = "127.0.0.1:10000";
			return;
		}
		try {
			Element root = FileUtils.readFileToDocument(cacheFile).getRootElement();
			osURL = root.elementText("osURL");
			password = root.elementText("password");
			domainId = root.elementText("domainId");
		} catch (Exception e) {
			
		}
	}

	@SuppressWarnings("unused")
	private void createContent() {
		this.findInLocalFileCache();
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("DravedorOS");
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(180));
		shell.setLayout(new FormLayout());
		
		Rectangle bounds = Display.getDefault().getPrimaryMonitor()
				.getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor, e.g. a monitor at x 0 with width 1920 and a
		// shell 280 wide gives x = (1920 - 280) / 2 = 820.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Composite displayGroup = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = SWTUtils.zoom(15);
		displayGroup.setLayout(layout);
		FormData formData = new FormData();
		formData.top = new FormAttachment(5);
		formData.left = new FormAttachment(5, 0);
		formData.right = new FormAttachment(95, 0);
		// The bottom offset of -36 leaves a strip under the grid for the buttons, which sit 8
		// pixels from the bottom and are 28 high (before zoom).
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-36));
		displayGroup.setLayoutData(formData);
		
		GridData gridDataLabel = new GridData(SWT.END, SWT.CENTER, false, false);
		GridData gridDataTable = new GridData(SWT.FILL, SWT.CENTER, true, false);

		Label osURLLabel = new Label(displayGroup, SWT.NONE);
		osURLLabel.setText("OS地址:");

		Text osURLText = new Text(displayGroup, SWT.BORDER);
		osURLText.setText("127.0.0.1:10000");
		if (StringUtils.isNotBlank(osURL)) osURLText.setText(osURL);

		Label loginAccount = new Label(displayGroup, SWT.NONE);
		loginAccount.setText("用户名:");

		Text accountText = new Text(displayGroup, SWT.BORDER);
		accountText.setText("admin");
		// The account is fixed and read-only because getToken always sends userId admin, whatever
		// this field shows.
		accountText.setEditable(false);

		Label loginPassword = new Label(displayGroup, SWT.NONE);
		loginPassword.setText("密码:");

		Text passwordText = new Text(displayGroup, SWT.BORDER);
		if (StringUtils.isNotBlank(password)) passwordText.setText(password);

		Label domainLabel = new Label(displayGroup, SWT.NONE);
		domainLabel.setText("数字域:");

		Combo domainText = new Combo(displayGroup, SWT.BORDER | SWT.READ_ONLY);
		
		// The list is fetched only when both URL and password came from the cache; any failure is
		// silent and leaves the combo empty. Entries here show only pathName, unlike the
		// pathName(ownName) form built on focus loss.
		try {
			if (!StringUtils.isBlank(osURL) && !StringUtils.isBlank(password)) {
				JSONArray domainList = getDomainList();
				List<String> items = new ArrayList<>();
				for (int i = 0; i < domainList.size(); i++) {
					JSONObject domain = domainList.getJSONObject(i);
					items.add(domain.getString("pathName"));
				}
				domainText.setItems(items.toArray(new String[0]));
			}
		} catch (Exception e) {
		}
		
		if (StringUtils.isNotBlank(domainId)) domainText.setText(domainId);
		
		FocusAdapter focusAdapter = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					if (StringUtils.isBlank(osURLText.getText()) || StringUtils.isBlank(accountText.getText()) || StringUtils.isBlank(passwordText.getText())) {
						return;
					}
					// Skips the network call when the URL and password match the last values used,
					// so moving between fields without editing them does not refetch.
					if (osURLText.getText().equals(osURL) && passwordText.getText().equals(password)) {
						return;
					}
					osURL = osURLText.getText();
					password = passwordText.getText();

					// getDomainList also stores its result in the domainList field, which the loop
					// below reads. Each item gets the owner appended, e.g. pathName x and ownName
					// y give "x(y)"; getDomainId strips that suffix again on confirm.
					getDomainList();
					
					List<String> items = new ArrayList<>();
					for (int i = 0; i < domainList.size(); i++) {
						JSONObject domain = domainList.getJSONObject(i);
						items.add(domain.getString("pathName") + "(" + domain.getString("ownName") + ")");
					}
					domainText.setItems(items.toArray(new String[0]));
				} catch (Exception e1) {
					// Login or fetch errors from focus loss are only reported; the combo keeps its
					// previous items.
					MessageDialog.openInformation(shell, "提示", "连接OS失败:" + ExceptionUtils.getMessage(e1));
				}
			}
		};
		osURLText.addFocusListener(focusAdapter);
		accountText.addFocusListener(focusAdapter);
		passwordText.addFocusListener(focusAdapter);

		osURLLabel.setLayoutData(gridDataLabel);
		loginAccount.setLayoutData(gridDataLabel);
		loginPassword.setLayoutData(gridDataLabel);
		domainLabel.setLayoutData(gridDataLabel);
		
		osURLText.setLayoutData(gridDataTable);
		accountText.setLayoutData(gridDataTable);
		passwordText.setLayoutData(gridDataTable);
		domainText.setLayoutData(gridDataTable);

		Button confirm = new Button(shell, SWT.NONE);
		confirm.setText("确认");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(50));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-8));
		confirm.setLayoutData(formData);

		Button cancel = new Button(shell, SWT.NONE);
		cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(confirm, 0, SWT.TOP);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-50));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-8));
		cancel.setLayoutData(formData);

		confirm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The current widget values overwrite the fields before DomainInfo is built.
					// token is whatever the last getDomainList call obtained; if no fetch ran it
					// is still unset.
					domainInfo = new DomainInfo();
					osURL = osURLText.getText();
					password = passwordText.getText();
					domainId = domainText.getText();
					domainInfo.setDomainId(getDomainId());
					domainInfo.setOsURL(osURL);
					domainInfo.setToken(token);
					domainInfo.loadDomainInfo();
					
					if (!cacheFile.exists()) {
						cacheFile.getParentFile().mkdirs();
						cacheFile.createNewFile();
					}
					Document document = DocumentHelper.createDocument();
					Element root = document.addElement("OSInfo");
					root.addElement("osURL").setText(osURL);
					// The password element is always written empty, so the next dialog starts with
					// a blank password field and skips the initial domain fetch.
					root.addElement("password").setText("");
					root.addElement("domainId").setText(domainId);
					FileUtils.writeDocumentToFile(cacheFile, document);
					// Set only after loadDomainInfo and the cache write both succeed; any
					// exception leaves the dialog open and shows the root-cause message.
					loadSucceed = true;
					shell.close();
				}catch (Exception e1) {
					MessageDialog.openError(shell, "提示", ExceptionUtils.getRootCauseMessage(e1));
				}
			}
		});
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
	}
	
	/**
	 * Read by open after the event loop ends; closing by cancel or the window button leaves it
	 * false.
	 */
	private boolean loadSucceed = false;
	
	/**
	 * Blocks the caller by dispatching SWT events until the shell is disposed, then returns the
	 * DomainInfo only if confirm completed, otherwise null.
	 */
	public DomainInfo open() {
		this.createContent();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return loadSucceed ? domainInfo : null;
	}
	
	private String getFullURL() {
		if (!osURL.startsWith("http://") && !osURL.startsWith("https://")) {
			return "http://" + osURL;
		}
		return osURL;
	}
	
	/**
	 * Removes a trailing "(...)" owner suffix, cutting at the last "(": "a/b(x)" gives "a/b" and
	 * "a(1)(x)" gives "a(1)". A value with no such suffix is returned unchanged.
	 */
	private String getDomainId() {
		if (domainId.contains("(") && domainId.endsWith(")")) {
			return domainId.substring(0, domainId.lastIndexOf("("));
		} else {
			return domainId;
		}
	}
	
	/**
	 * Logs in through getToken on every call, then posts the token in a header to the domain
	 * endpoint. Blank URL, non-200 status, a non-zero code or an IO failure all surface as
	 * RuntimeException.
	 */
	private JSONArray getDomainList() {
		if (StringUtils.isBlank(osURL)) {
			throw new RuntimeException("请填写osURL地址");
		}
		token = getToken();
		try (CloseableHttpClient httpClient= HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(getFullURL() + "/DravedorOS/DomainManage/doMainInfo");
			// Only the connect timeout is limited to 5000 ms; no socket read timeout is
			// configured.
			RequestConfig requestConfig= RequestConfig.custom().setConnectTimeout(5000).build();
			httpPost.setConfig(requestConfig);
			httpPost.addHeader("token", token);

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					// A code of 0 in the JSON body marks success; the domain array is read from
					// result and also kept in the field.
					if(responseResult.getIntValue("code") == 0) {
						domainList = responseResult.getJSONArray("result");
						return domainList;
					} else {
						throw new RuntimeException("域信息获取异常：" + responseResult.getString("errmsg"));
					}
				}else{
					throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("域列表获取异常", e);
		}
	};
	
	/**
	 * Requires both URL and password, posts them as JSON to /token/login, and on code 0 stores and
	 * returns result.token. Any other outcome throws, so callers never get a token from a failed
	 * login.
	 */
	private String getToken() {
		if (StringUtils.isBlank(osURL)) {
			throw new RuntimeException("请填写osURL地址");
		}
		if (StringUtils.isBlank(password)) {
			throw new RuntimeException("请填写登录密码");
		}
		try (CloseableHttpClient httpClient= HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(getFullURL() + "/token/login");
			RequestConfig requestConfig= RequestConfig.custom().setConnectTimeout(5000).build();
			httpPost.setConfig(requestConfig);
			httpPost.setHeader("Content-type", "application/json");
			
			JSONObject json = new JSONObject();
			json.put("userId", "admin");
			json.put("password", password);
			
			httpPost.setEntity(new StringEntity(json.toJSONString(),"UTF-8"));
			
			try (CloseableHttpResponse response = httpClient.execute(httpPost)){
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					
					JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if(responseResult.getIntValue("code") == 0) {
						JSONObject result = responseResult.getJSONObject("result");
						token = result.getString("token");
					} else {
						throw new RuntimeException("账号校验错误：" + responseResult.getString("errmsg"));
					}
				}else{
					throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
			}catch (IOException e) {
				throw new RuntimeException("OS登录校验错误", e);
			}
		} catch (IOException e) {
			throw new RuntimeException("OS登录校验错误", e);
		}
		return token;
	}
}
