/*
 * Shows a modal dialog listing the released versions of one market application and returns the one
 * the user double-clicks, as a map holding "version" and "appUserId". The version list is fetched
 * with a blocking GET while the content is built, using the appId from the constructor and the
 * cookie and experience code from MarketUtil. As a result, the table is filled before the window
 * opens. open() centres the window and runs an event loop until it is disposed, then returns
 * result, which stays null if no row was double-clicked. Hovering over a cell shows its text,
 * wrapped, as a tooltip.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SolutionVersion {

	private Shell shell;
	private Table table;

	private String appId;

	private ProgressBar progressBar;
	private Map<String, String> result;

	/**
	 * Leaves appId unset; the request built in createContent formats whatever appId holds into its
	 * query string.
	 */
	public SolutionVersion() {

	}

	public SolutionVersion(String appId) {
		this.appId = appId;
	}

	/**
	 * Must run on the SWT UI thread, since Display.getCurrent() is used directly; it returns only
	 * after the shell is disposed.
	 */
	public Map<String, String> open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("应用版本");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(475));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Creates the widgets and performs the network request on the UI thread, so the dialog appears
	 * only after the response has been read.
	 */
	private void createContent() {
		// 表格
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		FormData tableData = new FormData();
		tableData.left = new FormAttachment(0, 5);
		tableData.right = new FormAttachment(100, -5);
		tableData.top = new FormAttachment(0, 5);
		tableData.bottom = new FormAttachment(99, -5);
		table.setLayoutData(tableData);

		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);

		// Indeterminate bar anchored along the bottom edge, 5 scaled pixels high (top at 100%
		// minus 5, bottom at 100%); it starts hidden.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		FormData progressBarLayoutData = new FormData();
		progressBarLayoutData.left = new FormAttachment(0);
		progressBarLayoutData.right = new FormAttachment(100);
		progressBarLayoutData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		progressBarLayoutData.bottom = new FormAttachment(100);
		progressBar.setLayoutData(progressBarLayoutData);
		// 默认设置为不可见
		progressBar.setVisible(false);

		TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setText("版本号");
		column1.setWidth(180);
		TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setText("更新日期");
		column2.setWidth(150);
		TableColumn column3 = new TableColumn(table, SWT.NONE);
		column3.setText("版本介绍");
		column3.setWidth(450);

		String cookie = MarketUtil.getCookie();
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String url = MarketUtil.baseUrl;
			HttpGet httpGet = new HttpGet(
					String.format("%s/developer/appInfo?appId=%s&trailCode=%s", url, appId, MarketUtil.getExperienceCode()));
			httpGet.addHeader("Cookie", cookie);
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				// Any status other than 200, or a non-zero errcode, leaves the table empty without
				// raising an error.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity resEntity = response.getEntity();
					JSONObject jsonobj = JSONObject.parseObject(EntityUtils.toString(resEntity, "utf-8"));

					Integer errorCode = jsonobj.getIntValue("errcode");
					if (errorCode == 0) {
						JSONObject content = jsonobj.getJSONObject("content");
						// One appUserId covers the whole application and is copied onto every
						// version row, so any selected row can supply it.
						String appUserId = content.getString("appUserId");
						JSONArray versions = content.getJSONArray("versionArray");
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						for (int i = 0; i < versions.size(); i++) {
							JSONObject version = versions.getJSONObject(i);
							String showVersion = version.getString("showVersion");
							String serverVersion = version.getString("version");
							// The column shows the display label, falling back to the server
							// version when it is blank. For example, showVersion "" with version
							// "1.2.0" shows "1.2.0", while the row data always keeps the server
							// version.
							if (StringUtils.isBlank(showVersion)) {
								showVersion = serverVersion;
							}
							// uploadDate is read as a timestamp and shown as a yyyy-MM-dd date.
							Timestamp timestamp = version.getTimestamp("uploadDate");
							Date date = new Date(timestamp.getTime());
							JSONArray lines = version.getJSONArray("lines");
							// The description lines are joined with newlines; the tooltip wrapper
							// later splits on them again.
							String versionDesc = String.join("\n", lines.toJavaList(String.class));
							TableItem item = new TableItem(table, SWT.NONE);
							item.setText(new String[] { showVersion, dateFormat.format(date), versionDesc });
							item.setData("appUserId", appUserId);
							item.setData("version", serverVersion);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询版本列表时发生错误", e);
		}

		table.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] items = table.getSelection();
				if (items.length <= 0) {
					return;
				}
				TableItem item = items[0];
				// A fresh map is built from the first selected row's stored data, not from its
				// displayed text, so "version" is always the server version.
				result = new HashMap<String, String>();
				result.put("version", (String)item.getData("version"));
				result.put("appUserId", (String)item.getData("appUserId"));
				shell.close();
			}
		});
		table.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent event) {
				 Point point = new Point(event.x, event.y);
		            TableItem item = table.getItem(point);
		            if (item != null) {
		            	int tmpCol = 0;
		            	for (int i = 0; i < table.getColumnCount(); i++) {
		                    Rectangle rect = item.getBounds(i);
		                    if (rect.contains(point)) {
		                    	tmpCol = i;
		                        break;
		                    }
		                }

		                String text = item.getText(tmpCol); // 获取鼠标位置的文本内容
		                table.setToolTipText(wrapText(text, 50));
		                
		            }
				
			}
			
			// Wraps each newline-separated line at the last space within maxCharactersPerLine
			// characters, or hard at that length when there is none. Original lines are rejoined
			// with newlines and no newline is added after the last one.
			private String wrapText(String text, int maxCharactersPerLine) {
				StringBuilder wrappedText = new StringBuilder();
				String[] lines = text.split("\n");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];

					int start = 0;
					while (start < line.length()) {
						if (start + maxCharactersPerLine >= line.length()) {
							wrappedText.append(line.substring(start));
							break;
						}

						int end = line.lastIndexOf(' ', start + maxCharactersPerLine);
						if (end <= start) {
							end = start + maxCharactersPerLine;
						}

						wrappedText.append(line.substring(start, end)).append("\n");
						start = end + 1;
					}

					if (i < lines.length - 1) {
						wrappedText.append("\n");
					}
				}

				return wrappedText.toString();
			}
			
		});
	}
}
