/*
 * Shows a modal dialog listing the published versions of one layer and writes the version picked
 * by double-click back into a StringEditor. open builds the shell, centres it on the primary
 * monitor, fills the table and runs its own event loop until the shell is disposed, so the call
 * blocks. The market service is queried only for the layer names "obj" and "iny". For those, the
 * code takes the array keyed by the layer name, finds the entry whose doMain matches, and adds one
 * row per version, storing its layerurl value as item data. The double-click and tooltip listeners
 * are attached only in that same branch.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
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

public class LayerVersion {
	private Shell shell;
	private Table table;
	private String doMainId;
	private String doMain;
	private StringEditor layerVersionEditor;
	private String layerName;
	public LayerVersion() {
	}
	/**
	 * doMain and doMainId are sent in the request, and doMain also selects the matching response
	 * entry; layerName decides whether a query runs and which response array is read.
	 */
	public LayerVersion(StringEditor layerVersionEditor,String doMain,String doMainId,String layerName) {
		this.layerVersionEditor =  layerVersionEditor;
		this.doMainId = doMainId;
		this.doMain = doMain;
		this.layerName = layerName;
	}

	public void open() {
		// Display.getCurrent is null off the UI thread, so open must be called on it.
		Display display = Display.getCurrent();
		
		Shell parent = display.getActiveShell();
		shell = new Shell(parent,  SWT.CLOSE | SWT.APPLICATION_MODAL);
		
		shell.setText("层版本");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(630), SWTUtils.zoom(475));
		Rectangle ps = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle ss = shell.getBounds();
        // Centring example: on a 1920-pixel monitor at origin 0, a 630-pixel-wide shell gets x =
        // (1920 - 630) / 2 = 645.
        int x = ps.x + (ps.width - ss.width) / 2;
        int y = ps.y + (ps.height - ss.height) / 2;
        shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		createContent();
		shell.open();
		shell.layout();
		// The loop returns only after the shell is disposed, for example by the double-click
		// handler's shell.close.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Initialize the contents of the window.
	 */
	private void createContent() {
		
		table = new Table(shell, SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData formData_1 = new FormData();
		formData_1.left = new FormAttachment(0, 5);
		formData_1.right = new FormAttachment(100, -5);
		formData_1.top = new FormAttachment(0, 5);
		formData_1.bottom = new FormAttachment(99, -5);
		table.setLayoutData(formData_1);
		
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		
		TableColumn column_layerName = new TableColumn(table, SWT.NONE);
		column_layerName.setText("版本号");
	    column_layerName.setWidth(120);
	    
	    TableColumn column_layerDesc = new TableColumn(table, SWT.NONE);
	    column_layerDesc.setText("更新日期");
	    column_layerDesc.setWidth(200);

	    TableColumn column_layerVersion = new TableColumn(table, SWT.NONE);
	    column_layerVersion.setText("版本介绍");
	    column_layerVersion.setWidth(440);
	    
	    // For any other layer name the table stays empty and gets no listeners.
	    if("obj".equals(layerName) || "iny".equals(layerName)) {
	    	try (CloseableHttpClient client =  HttpClients.createDefault()){
	    		String baseUrl = MarketUtil.baseUrl;
	    		String url = String.format("%s/developer/devResourceList",baseUrl);
	    		HttpPost httpPost = new HttpPost(url);
	    		// The request carries the market cookie and experience code, and the body is sent
	    		// as a UTF-8 JSON string.
	    		httpPost.addHeader("Cookie", MarketUtil.getCookie());
	    		JSONObject params = new JSONObject();
	    		params.put("isTrial", "false");
	    		params.put("doMain", doMain);
	    		params.put("doMainId", doMainId);
	    		params.put("trailCode", MarketUtil.getExperienceCode());
	    		params.put("type", "layer");
	    		StringEntity entity = new StringEntity(params.toJSONString(),"utf-8");
	    		httpPost.setEntity(entity);
	    		try (CloseableHttpResponse response = client.execute(httpPost)){
	    			// A non-200 status, a nonzero errcode or no entry for doMain leaves the table
	    			// empty without any error shown.
	    			if(response.getStatusLine().getStatusCode()==200) {
		    			HttpEntity res = response.getEntity();
		    			String resStr = EntityUtils.toString(res, "utf-8");
		    			JSONObject result = JSONObject.parseObject(resStr);;
		    			// getIntValue reads a missing errcode as 0, so a reply without it counts
		    			// as success.
		    			boolean isSuccess =  result.getIntValue("errcode")==0 ? true : false;
		    			if(isSuccess) {
		    				JSONArray developPage = result.getJSONArray(layerName);
		    				Optional<Object> optional = developPage.stream().filter(d->{
		    					return doMain.equals(((JSONObject)d).getString("doMain"));		
		    				}).findFirst();
		    				if(optional.isPresent()) {
		    					JSONObject doMainVersionContent = (JSONObject) optional.get();
		    					JSONArray content = doMainVersionContent.getJSONArray("content");
		    					if(content != null) {
		    						for(int i=0;i<content.size();i++) {
		    							// Each element is re-parsed from its string form, so
		    							// entries stored either as JSON strings or as objects are
		    							// both handled.
		    							JSONObject versionInfo = JSON.parseObject(content.getString(i));
		    							String version = versionInfo.getString("version");
		    							String uploadDate = versionInfo.getString("upshelfDate");
		    							String descriptions = versionInfo.getString("descriptions");
										String url2 = versionInfo.getString("layerurl");
		    							TableItem item = new TableItem(table, SWT.NONE);
		    							item.setText(new String[]{version,uploadDate,descriptions});
										item.setData(url2);
		    						}
		    					} else {
		    						// Returning here also skips attaching the double-click and
		    						// tooltip listeners below.
		    						return;
		    					}
		    				}
		    			}
	    			}
	    		} 	    		
	    	}catch(IOException e) 
			{
				// The IOException is rethrown unchecked and propagates out of open before the
				// shell is opened.
				throw new RuntimeException("查询版本列表时发生错误",e);
			}
	    
		    table.addListener(SWT.MouseDoubleClick, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					// The current selection is used rather than the row under the pointer, and a
					// double-click with no selection is ignored.
					TableItem[] items = table.getSelection();
					if(items.length <= 0) {
						return;
					}
					TableItem item = items[0];
					if(layerVersionEditor != null) {
						// Column 0 holds the version text; the row's layerurl value goes into the
						// editor's data.
						layerVersionEditor.setValue(item.getText(0));
						layerVersionEditor.setData(item.getData());
					}
					shell.close();
				}
			});
		    table.addMouseMoveListener(new MouseMoveListener() {
		        public void mouseMove(MouseEvent event) {
		           Point pt = new Point(event.x, event.y);
		           TableItem item = table.getItem(pt);
		           if (item == null) return;

		           // If the pointer lies in no cell, for example in a gap between cells, column
		           // 0's text is used.
		           int tmpCol = 0;
		           for (int i = 0; i < table.getColumnCount(); i++) {
		              Rectangle rect = item.getBounds(i);
		              if (rect.contains(pt)) {
		                 tmpCol = i;
		                 break;
		              }
		           }
		          
		           String itemText = item.getText(tmpCol);
		           String wrappedText = wrapText(itemText, 50); 
		           
		           // The tooltip belongs to the whole table and is replaced on every mouse move
		           // over a row.
		           table.setToolTipText(wrappedText);
		        }
		        
		        // Lines are split at newlines, and any line longer than maxLength is broken at the
		        // last space at or before the limit, with the space dropped. With maxLength 50, a
		        // 60-character line with a space at index 45 becomes characters 0 to 44, a
		        // newline, then characters 46 to 59. A line with no usable space is cut hard at 50
		        // characters.
		        private String wrapText(String text, int maxLength) {
		            StringBuilder wrappedText = new StringBuilder();
		            String[] paragraphs = text.split("\n");
		            
		            for (int i = 0; i < paragraphs.length; i++) {
		                String paragraph = paragraphs[i];
		                int start = 0;
		                
		                while (start < paragraph.length()) {
		                    int end = start + maxLength;
		                    if (end >= paragraph.length()) {
		                        wrappedText.append(paragraph.substring(start));
		                        break;
		                    }
		                    
		                    // only a space used as break point is skipped
		                    int next = end;
		                    int nextSpace = paragraph.lastIndexOf(' ', end);
		                    // Requiring the space to be strictly after start keeps a space at
		                    // start from producing an empty line and looping without progress.
		                    if (nextSpace > start) {
		                        end = nextSpace;
		                        next = end + 1;
		                    }
		                    
		                    wrappedText.append(paragraph.substring(start, end)).append("\n");
		                    start = next;
		                }
		                
		                // A newline is re-added between paragraphs only; split drops trailing
		                // empty strings, so trailing newlines are lost.
		                if (i < paragraphs.length - 1) {
		                    wrappedText.append("\n");
		                }
		            }
		            
		            return wrappedText.toString();
		        }
		     });
	    }
	}
}
