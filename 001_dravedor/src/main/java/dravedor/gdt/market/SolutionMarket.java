/*
 * Shows a modal dialog where the user searches a remote application market and picks an
 * application not yet installed locally, returning its id. The constructor records the "obj"
 * layer's label and the names of local solutions. open() builds and centres the window, then runs
 * an event loop until the window is disposed and returns whatever the double-click handler stored
 * in result. Each search, started by Enter or the search button, clears the table, POSTs the query
 * and adds one row per returned app. Rows whose id matches a local solution name are greyed and
 * tagged as installed, and hovering over a cell shows its text, wrapped, as a tooltip.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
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

public class SolutionMarket {

	private Shell shell;
	private Text searchText;
	private Table table;

	private String layerNamespace;
	/**
	 * Names of the locally defined solutions; queryApp compares each market AppId against this
	 * list, so an app counts as installed when its id equals a solution name.
	 */
	List<String> appNames;

	/**
	 * Stays null unless a selectable row is double-clicked, so open() returns null when the window
	 * is closed any other way.
	 */
	private String result;

	public SolutionMarket() {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = manager.getLayer("obj");
		layerNamespace = layerDefination.getLayerLabel();

		SolutionDefinitionManager app = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		List<SolutionDefinition> solutions = app.getSolutions();
		appNames = solutions.stream().map(solution -> solution.getSolutionName()).collect(Collectors.toList());
	}

	/**
	 * Must run on the SWT UI thread, because Display.getCurrent() returns null on other threads
	 * and the next line would then fail.
	 */
	public String open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("应用列表");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(560-10), SWTUtils.zoom(447-22));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor; for example, a monitor at x=0 that is 1920
		// wide and a shell 550 wide give x = 0 + (1920 - 550) / 2 = 685.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		// Nested event loop that blocks the caller until the shell is disposed, either by the
		// close button or by the double-click handler after it has set result.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	private void createContent() {
		
		searchText = new Text(shell, SWT.BORDER);
		FormData formData = new FormData();
		formData = new FormData();
		formData.top =  new FormAttachment(0,SWTUtils.zoom(5));
		formData.left = new FormAttachment(0,SWTUtils.zoom(5));
		// The search field spans from the left margin to the middle of the shell, minus a 2-pixel
		// gap before the button.
		formData.right = new FormAttachment(50,SWTUtils.zoom(-2));
		searchText.setLayoutData(formData);
		searchText.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent event) {
				// Only Enter triggers a search; typing alone does not query the market.
				if (event.keyCode == SWT.CR) {
					queryApp();
				}

			}

			@Override
			public void keyPressed(KeyEvent event) {
				
			}
		});
		
		// 原图,哈弗图
		ImageButton addButton = new ImageButton(shell, Images.loadImage("/search.png"),
				Images.loadImage("/search_hover.png"));
		addButton.setBackground(Display.getCurrent()
				.getSystemColor(SWT.COLOR_WHITE));
		formData = new FormData();
		// Places the button just right of the search field, aligned with its top and extending 2
		// scaled pixels below its bottom.
		formData.left = new FormAttachment(searchText,SWTUtils.zoom(3),SWT.RIGHT);
		formData.top = new FormAttachment(searchText,0,SWT.TOP);
		formData.bottom = new FormAttachment(searchText,SWTUtils.zoom(2),SWT.BOTTOM);
		addButton.setLayoutData(formData);
		addButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				queryApp();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		
		// 表格
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		FormData tableData = new FormData();
		tableData.left = new FormAttachment(0, 5);
		tableData.right = new FormAttachment(100, -5);
		tableData.top = new FormAttachment(searchText, SWTUtils.zoom(10), SWT.BOTTOM); // 与searchText的底部距离为10
		// The table fills the remaining width and runs from 10 scaled pixels under the search
		// field to 5 pixels above 99% of the shell height.
		tableData.bottom = new FormAttachment(99, -5);
		table.setLayoutData(tableData);
		
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		// 创建列
		TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setText("应用编号");
		column1.setWidth(180);
		
		TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setText("应用名称");
		column2.setWidth(150);
		
		TableColumn column3 = new TableColumn(table, SWT.NONE);
		column3.setText("简介");
		column3.setWidth(320);
		
		
		

		table.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] items = table.getSelection();
				if (items.length <= 0) {
					return;
				}
				TableItem item = items[0];
				// Only rows that queryApp matched against a local solution carry "install" =
				// "true"; every other row is selectable.
				Boolean isInstalled = "true".equals(item.getData("install"));
				if (isInstalled) {
					MessageDialog.openError(shell, "提示", String.format("应用【%s】已安装", item.getText(0)));
				} else {
					// The first selected row's first column, which holds the AppId, becomes the
					// dialog's result.
					result = item.getText(0);
					shell.close();
				}

			}
		});
		
		table.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent event) {
				 Point point = new Point(event.x, event.y);
		            // getItem returns null over empty table space, so the tooltip keeps its
		            // previous text there.
		            TableItem item = table.getItem(point);
		            if (item != null) {
		            	// Falls back to the first column when the pointer lies inside no cell's
		            	// bounds.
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
			
			// Splits on existing newlines, then cuts each line at the last space at or before
			// start + maxCharactersPerLine, or hard at that position if no space lies after start.
			// For example, with a maximum of 5, "ab cd ef" finds a space at index 5, emits "ab
			// cd\n", resumes at 6, and then appends "ef".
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

					// Restores the newline between original lines but adds none after the last.
					if (i < lines.length - 1) {
						wrappedText.append("\n");
					}
				}

				return wrappedText.toString();
			}
			
		});


	}

	/**
	 * Replaces the whole table with the results for the current search text; a non-zero errcode
	 * leaves the table empty without a message.
	 */
	private void queryApp() {
		Color gray = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		// 重新加载应用列表
		table.removeAll();	
		
		
		String url = MarketUtil.baseUrl;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String findName = searchText.getText();
			// Body fields: info carries the search text, domains the "obj" layer label, and type
			// restricts results to apps.
			HttpPost httpPost = new HttpPost(String.format("%s/developer/devResourceList", url));
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			JSONObject data = new JSONObject();
			data.put("isActive", "true");
			data.put("aboutMe", "false");
			data.put("info", findName);
			data.put("domains", layerNamespace);
			data.put("type", "app");

			// 设置请求体
			StringEntity entity = new StringEntity(data.toJSONString(), "utf-8");
			httpPost.setEntity(entity);

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				if (response.getStatusLine().getStatusCode() != 200) {
					// A non-200 status, and any IOException below, surface as a RuntimeException
					// thrown out of the key or button handler.
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				} else {
					HttpEntity resEntity = response.getEntity();
					JSONObject jsonobj = JSONObject.parseObject(EntityUtils.toString(resEntity, "utf-8"));

					Integer errorCode = jsonobj.getIntValue("errcode");
					if (errorCode == 0) {
						JSONArray apps = jsonobj.getJSONArray("content");
						for (int i = 0; i < apps.size(); i++) {
							JSONObject app = apps.getJSONObject(i);
							String appName = app.getString("AppName");
							String appId = app.getString("AppId");
							String summary = app.getString("BriefIntroduction");
							TableItem item = new TableItem(table, SWT.NONE);
							item.setText(new String[] { appId, appName, summary });

							// Greys out and tags apps already present locally, so the double-click
							// handler rejects them with an error dialog instead of returning them.
							if (appNames.contains(appId)) {
								item.setForeground(gray);
								item.setData("install", "true");
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询应用列表时发生错误", e);
		} 
	}

}
