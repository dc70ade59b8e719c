/*
 * Shows a modal SWT dialog listing the listed versions of one market plugin and returns the
 * version the user double-clicks. `createContent()` fetches the version history with a GET before
 * the shell is opened, so the window appears only after the request finishes. Only entries whose
 * state label matches the listed state become rows. A status other than 200, or a non-zero
 * `errcode`, leaves the table empty without a message, while an `IOException` becomes a
 * RuntimeException thrown out of `open()`. `result` holds `{"version": versionId}` after a
 * double-click and is null if the window is just closed.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PluginVersion {
	private Shell shell;
	private Table table;
	private String appPluginId;
	
	/**
	 * Set only by the double-click handler.
	 */
	private Map<String, String> result;
	
	public PluginVersion() {
	}
	public PluginVersion(String appPluginId) {
		this.appPluginId = appPluginId;
	}

	public Map<String, String> open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("插件版本");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(475));
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centers the 680x475 (scaled) shell on the primary monitor, e.g. width 1920 gives x =
        // (1920-680)/2 = 620.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		// Blocks until the shell is disposed by closing it or by a double-click on a row.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContent() {
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(99, -5);
		table.setLayoutData(formData);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		TableColumn versionColumn = new TableColumn(table, SWT.NONE);
		versionColumn.setText("版本号");
		versionColumn.setWidth(180);
		
		TableColumn dateColumn = new TableColumn(table, SWT.NONE);
		dateColumn.setText("更新日期");
		dateColumn.setWidth(200);
		
		TableColumn summaryColumn = new TableColumn(table, SWT.NONE);
		summaryColumn.setText("版本介绍");
		summaryColumn.setWidth(400);
		
		// Uses the same market cookie as the plugin list, sent as a header rather than through a
		// cookie store.
		String cookieText = MarketUtil.getCookie();
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			String baseUrl = MarketUtil.baseUrl;
			HttpGet httpGet = new HttpGet(String.format("%s/developer/version/pluginHistory?pluginId=%s&isTrial=false&trialCode=%s", baseUrl,
				appPluginId, MarketUtil.getExperienceCode()));
			httpGet.addHeader("Cookie", cookieText);
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				// A failed status is ignored here rather than thrown, so the dialog opens with no
				// rows.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if(responseResult.getIntValue("errcode")==0) {
						JSONArray content = responseResult.getJSONArray("content");
						for(int i=0;i<content.size();i++) {
							JSONObject versionInfo = content.getJSONObject(i);
							// Rows are kept only when the state label matches exactly; entries in
							// any other state are skipped.
							if("已上架".equals(versionInfo.getString("versionStateName"))) {
								String showVersion = versionInfo.getString("showVersion");
								String version = versionInfo.getString("versionId");
								// Falls back to the raw version id when no display version is
								// given, e.g. blank `showVersion` with `versionId` "v3" shows
								// "v3". The item data always holds `versionId`.
								if(StringUtils.isBlank(showVersion)) showVersion = version;
								String uploadDate = versionInfo.getString("date");
								JSONArray lines = versionInfo.getJSONArray("versionLines");
								// Joins the `content` of each version line with newlines into one
								// summary cell; an empty `versionLines` array gives "".
								String versionSummary = lines.stream()
									.map(l->((JSONObject)l).getString("content"))
									.collect(Collectors.joining("\n"));
								TableItem subItem = new TableItem(table, SWT.NONE);
								subItem.setText(new String[] {showVersion, uploadDate, versionSummary});
								subItem.setData(version);
							}
						}
					}
				}
			} 
		}catch (IOException e) {
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
		// Returns the item data, the version id, not the displayed text, so a row shown with a
		// display version still yields its id.
		table.addListener(SWT.MouseDoubleClick, new Listener() {

			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if(selection.length <= 0) return;
				TableItem item = selection[0];
				result = new HashMap<String, String>();
				result.put("version", (String)item.getData());
				shell.close();
			}
			
		});
		// Sets the table tooltip to the hovered cell's text, wrapped to 50-character lines; if the
		// point is in no cell's bounds, column 0 is used.
		table.addMouseMoveListener(new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent event) {
                Point point = new Point(event.x, event.y);
                TableItem tableItem = table.getItem(point);
                if (tableItem != null) {
                	int tmpCol = 0;
                	for(int i=0;i<table.getColumnCount();i++) {
                		Rectangle rect = tableItem.getBounds(i);
                		if(rect.contains(point)) {
                			tmpCol = i;
                			break;
                		}
                	}
                    // 逐字对文本进行换行处理
                    String tooltipText = wrapText(tableItem.getText(tmpCol), 50);
                    table.setToolTipText(tooltipText);
                }
            }
            // Wraps each newline-separated paragraph at the last space within `maxLength`, or cuts
            // hard when the window holds none. For example, 120 characters without spaces become
            // lines of 50, 50 and 20.
            private String wrapText(String text, int maxLength) {
                StringBuilder wrappedText = new StringBuilder();
                String[] paragraphs = text.split("\n");
                for(int i=0;i<paragraphs.length;i++) {
                	String paragraph = paragraphs[i];
                	for(int start=0;start<paragraph.length();) {
                		if (start + maxLength >= paragraph.length()) {// 最后一个片段
                            wrappedText.append(paragraph.substring(start));
                            break;
                        }

                        int breakPoint = paragraph.lastIndexOf(' ', start + maxLength);
                        // Also triggers when the only space sits at `start`, which keeps the loop
                        // advancing.
                        if (breakPoint <= start) {
                            breakPoint = start + maxLength;
                        }

                        wrappedText.append(paragraph.substring(start, breakPoint)).append("\n");
                        // 只跳过作为断点的空格
                        start = paragraph.charAt(breakPoint) == ' ' ? breakPoint + 1 : breakPoint;
                	}
                	// Adds a newline between paragraphs but not after the last one.
                	if(i<paragraphs.length-1)
                		wrappedText.append("\n");
                }
                return wrappedText.toString();
            }

        });
	}
}
