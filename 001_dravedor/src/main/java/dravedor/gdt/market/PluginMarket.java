/*
 * Shows a modal SWT dialog that lists the market plugins for one application and returns the one
 * the user picks. The constructor builds `plgNames`, the namespaces that count as already
 * installed, from the solution plugin manager plus the caller's list, and starts an empty
 * `pluginList`. `open()` builds the widgets, then `query()` POSTs to the market, keeps only
 * entries whose `AppId` equals `appId`, and fills both `pluginList` and the table. Later searches
 * in `keyFilter()` refilter that cached list without a new request. Installed rows are grayed and
 * flagged, and double-clicking any other row stores its details in `result` and closes the shell.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Text;

public class PluginMarket {
	private Shell shell;
	private Table table;
	private String appId;
	private Text searchText;
	private JSONArray pluginList;
	/**
	 * Holds plugin namespaces, compared with each entry's `PluginNameSpace`; it is only tested
	 * with `contains`, so duplicates do no harm.
	 */
	List<String> plgNames;

	/**
	 * Stays null unless a double-click picks a plugin that is not installed, so `open()` returns
	 * null when the user just closes the window.
	 */
	private Map<String, String> result;
	public PluginMarket() {
	}
	public PluginMarket(String appId, List<String> solutionPluginNames) {
		this.appId = appId;
		this.pluginList = new JSONArray(); 
		List<SolutionPluginDefinition> plgs = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(appId);
		plgNames = plgs.stream().map(p->p.getName()).collect(Collectors.toList());
		// A null caller list adds nothing, leaving only the plugins the manager reports for
		// `appId`.
		if(solutionPluginNames!=null) plgNames.addAll(solutionPluginNames);
	}
	
	public Map<String, String> open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("插件列表");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(570), SWTUtils.zoom(425));
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centers on the primary monitor, e.g. bounds x=0, width=1920 and shell width 570 give x =
        // (1920-570)/2 = 675.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		//从market上请求插件列表
		query();
		// Blocks here until the shell is disposed, either by the close button or by the
		// double-click handler.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	private void createContent() {
		searchText = new Text(shell, SWT.BORDER);
		FormData formData = new FormData();
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(50, SWTUtils.zoom(-2));//居中偏移2个像素
		searchText.setLayoutData(formData);
		searchText.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Filtering runs on release of Enter, not on every keystroke.
				if(e.keyCode==SWT.CR) {
					keyFilter();
				}
				
			}
			
		});
		ImageButton queryButton = new ImageButton(shell, Images.loadImage("/search.png"), Images.loadImage("/search_hover.png"));
		queryButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData();
		formData.left = new FormAttachment(searchText, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(searchText, 0, SWT.TOP);
		formData.bottom = new FormAttachment(searchText, SWTUtils.zoom(2), SWT.BOTTOM);
		queryButton.setLayoutData(formData);
		queryButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				keyFilter();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);		
		formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(searchText, SWTUtils.zoom(10), SWT.BOTTOM);
		// Anchors the bottom at 99% of the shell height less 5 pixels, so the table fills the
		// space under the search row.
		formData.bottom = new FormAttachment(99, -5);
		table.setLayoutData(formData);
		
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		
		TableColumn IdColumn = new TableColumn(table, SWT.LEFT);
		IdColumn.setText("插件编号");
		IdColumn.setWidth(180);
		
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText("插件名称");
		nameColumn.setWidth(150);

		TableColumn summaryColumn = new TableColumn(table, SWT.LEFT);
		summaryColumn.setText("简介");
		summaryColumn.setWidth(320);

		// Acts on the first selected row, which the double-click has just selected. The returned
		// map carries column 0 (namespace) as `plgName`, column 1 (name) as `plgLabel`, and the
		// item data set by `query` or `keyFilter` as `appPluginId`.
		table.addListener(SWT.MouseDoubleClick, new Listener() {

			@Override
			public void handleEvent(Event event) {
				TableItem[] selection = table.getSelection();
				if(selection.length <= 0) return;
				TableItem item = selection[0];
				// The "install" flag is set only on rows whose namespace is in `plgNames`, so
				// those rows produce an error dialog instead of a result.
				if("true".equals(item.getData("install"))) {
					MessageDialog.openError(shell, "提示", String.format("插件【%s】已安装", item.getText(0)));
				}else {
					Map<String, String> data = new HashMap<String, String>();
					data.put("plgName", item.getText(0));
					data.put("plgLabel", item.getText(1));
					data.put("appPluginId", (String)item.getData());
					result = data;
					shell.close();
				}
				
			}
			
		});
		// Sets the table tooltip to the full text of the cell under the mouse; if the point is
		// inside no cell's bounds, column 0 is used.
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
            // Splits on newlines, then cuts each paragraph into pieces of at most `maxLength`
            // characters, preferring the last space inside the window. With maxLength 5, "ab
            // cdefgh" becomes "ab\ncdefg\nh": the space at index 2 is the first break, and the
            // next window holds no space so it is cut hard at 8. Empty text yields "".
            private String wrapText(String text, int maxLength) {
                StringBuilder wrappedText = new StringBuilder();
                String[] paragraphs = text.split("\n");
                for(int i=0;i<paragraphs.length;i++) {
                	String paragraph = paragraphs[i];
                	for(int start=0;start<paragraph.length();) {
                		// Uses >= so a remainder of exactly `maxLength` characters stays on one
                		// line without a trailing newline.
                		if (start + maxLength >= paragraph.length()) {// 最后一个片段
                            wrappedText.append(paragraph.substring(start));
                            break;
                        }

                        int breakPoint = paragraph.lastIndexOf(' ', start + maxLength);
                        // Covers no space in the window, or a space right at `start`; either way
                        // the cut is made at exactly `maxLength` characters.
                        if (breakPoint <= start) {
                            breakPoint = start + maxLength;
                        }

                        wrappedText.append(paragraph.substring(start, breakPoint)).append("\n");
                        // 只跳过作为断点的空格
                        start = paragraph.charAt(breakPoint) == ' ' ? breakPoint + 1 : breakPoint;
                	}
                	// Restores the newline between paragraphs; `split` has already dropped
                	// trailing empty paragraphs.
                	if(i<paragraphs.length-1)
                		wrappedText.append("\n");
                }
                return wrappedText.toString();
            }

		});
	}
	@SuppressWarnings("unchecked")
	private void keyFilter() {
		Color gray = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		// 获得搜索文本框中的文字
		table.removeAll();
		String key = searchText.getText();
		// With a blank key this is the same array as `pluginList`, not a copy; the loop below only
		// reads it.
		JSONArray matchList = pluginList;
		if(StringUtils.isNotBlank(key)) {
			matchList = pluginList.stream().filter(m->{
				String appPluginName = ((JSONObject)m).getString("AppPluginName");
				String pluginNameSpace = ((JSONObject)m).getString("PluginNameSpace");
				if(appPluginName.contains(key) || pluginNameSpace.contains(key)) return true;
				return false;
			}).collect(Collectors.toCollection(JSONArray::new));
		}
		for(int i=0;i<matchList.size();i++) {
			JSONObject app = matchList.getJSONObject(i);
			String appPluginName = app.getString("AppPluginName");
			String pluginNameSpace = app.getString("PluginNameSpace");
			String appPluginId = app.getString("AppPluginId");
			String briefIntroduction = app.getString("BriefIntroduction");
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] {pluginNameSpace, appPluginName, briefIntroduction});
			item.setData(appPluginId);
			
			if(plgNames.contains(pluginNameSpace)) {
				item.setForeground(gray);
				item.setData("install", "true");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void query() {
		Color gray = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		String baseUrl = MarketUtil.baseUrl;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httpPost = new HttpPost(String.format("%s/developer/devResourceList", baseUrl));
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			JSONObject body = new JSONObject();
			body.put("isActive", "true");
			body.put("aboutMe", "false");
			body.put("info", appId);
			body.put("type", "plugin");
			
			// The JSON text is sent encoded as UTF-8.
			StringEntity requestEntity = new StringEntity(body.toJSONString(), "utf-8");  
			httpPost.setEntity(requestEntity);
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException("应用市场网络请求错误, http code="+response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
				if(responseResult.getIntValue("errcode")==0) {
					JSONArray content = responseResult.getJSONArray("content");
					for(int i=0;i<content.size();i++) {
						JSONObject app = content.getJSONObject(i);
						String solutionId = app.getString("AppId");
						// The service may return entries for other applications, so only those
						// whose `AppId` matches are cached and shown.
						if(solutionId.equals(appId)) {//只显示当前应用的插件
							// Caching every shown entry here lets `keyFilter` search without
							// another request.
							pluginList.add(app);
							String appPluginName = app.getString("AppPluginName");
							String pluginNameSpace = app.getString("PluginNameSpace");
							String appPluginId = app.getString("AppPluginId");
							String briefIntroduction = app.getString("BriefIntroduction");
							TableItem item = new TableItem(table, SWT.NONE);
							if(plgNames.contains(pluginNameSpace)) {
								item.setForeground(gray);
								item.setData("install", "true");
							}
							
							// The text order matches the column headers (namespace, name,
							// introduction); the item data holds the market plugin id read back on
							// double-click.
							item.setText(new String[] {pluginNameSpace, appPluginName, briefIntroduction});
							item.setData(appPluginId);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件列表时发生错误", e);
		}
		
		
	}
}
