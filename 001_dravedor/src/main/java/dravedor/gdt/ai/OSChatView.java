/*
 * Builds an Eclipse view that shows an AI chat page in an embedded browser, with a rounded input
 * strip below it holding a text box, two icon buttons and a send button. createPartControl reads
 * UI strings from a bundled JSON resource, lays out the widgets, copies the bundled web page into
 * an htmlTemp folder, points the browser at it and registers JavaScript callbacks. Every send path
 * (typed text, editor selection or page callback) ends in a MarkdownConverter call with the text,
 * the static selected value, the browser and the default display. The page can copy, insert or
 * replace code in the active text editor.
 */
package dravedor.gdt.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ai.handlers.MarkdownConverter;
import dravedor.gdt.ai.handlers.XmlToJsonConverter;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Chat view that hosts the AI assistant in an embedded browser.
 */
public class OSChatView extends ViewPart {
	/**
	 * Identifier under which this view is known to the workbench.
	 */
	public static final String ID = "dravedor.gdt.ai.oschatview";
	/**
	 * Localized UI strings, filled from keys of the bundled info.txt JSON when createPartControl
	 * runs and empty until then. They are static, so every instance of the view shares the values
	 * loaded last. Note that the keys "codee" and "codec" fill codeexp and codecom.
	 */
	public static String copyWord = "";
	public static String insert = "";
	public static String replace = "";
	public static String sendEclipseCode = "";
	public static String commentsEclipseCode = "";
	public static String codeexp = "";
	public static String codecom = "";
	public static String send = "";
	public static String msgInfo = "";
	public static String errmsg = "";
	public static int lineCount = 0;
	/**
	 * Choices for the model selector. selected starts as the first entry and only changes to an
	 * entry of this array when an option is clicked. With the single entry "Agent", selected never
	 * equals "ollma-32b", "ollma-70b" or the lowercase "agent" that the send paths compare
	 * against, so each of them takes its final else branch.
	 */
	private static String[] items = {"Agent"};
	private static String selected = items[0];
	/**
	 * Chat page handed to every converter call. It is created part-way through createPartControl,
	 * after info.txt has been read successfully.
	 */
	private Browser browser;

	/**
	 * Builds the view in a fixed order: strings first, then the input strip, the browser, the
	 * buttons, the selector and the text box. After that it copies the web page, loads it,
	 * registers page functions and starts the history load. Each send action reads the static
	 * strings, so those have to be loaded before any widget is usable.
	 */
	@Override

	public void createPartControl(Composite parentC) {
		parentC.setBackground(parentC.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Expands both ways so the single content composite always fills the view, and its
		// FormLayout attachments track the view size.
		ScrolledComposite  scrolledComposite = new ScrolledComposite(parentC, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		Composite content = new Composite(scrolledComposite, SWT.NONE);
		content.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		content.setLayout(new FormLayout());
		content.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.setContent(content);
		try {
            // 读取资源文件并将其转换为字符串
            InputStream inputStream = OSChatView.class.getResourceAsStream("info.txt");
            // When info.txt cannot be found, createPartControl ends here. No input strip, browser,
            // page functions or history load are created, and only the empty white area is left.
            if (inputStream == null) {
                System.out.println("文件未找到！");
                return;
            }

            // Reads the resource as UTF-8 and joins its lines with no separator. The JSON must
            // therefore still parse once its line breaks are dropped, and a value split across
            // lines loses that break.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String finalstr = sb.toString();

            // fastjson's getString yields null for an absent key, so any key left out of info.txt
            // leaves the matching static field null rather than empty.
            JSONObject obj = JSONObject.parseObject(finalstr);
            copyWord = obj.getString("copyWord");
            sendEclipseCode = obj.getString("sendEclipseCode");
            commentsEclipseCode = obj.getString("commentsEclipseCode");
            codeexp = obj.getString("codee");
            codecom = obj.getString("codec");
            send = obj.getString("send");
            insert = obj.getString("insert");
            replace = obj.getString("replace");
            msgInfo = obj.getString("msgInfo");
            errmsg = obj.getString("errmsg");
            // 关闭资源
            reader.close();
        } catch (IOException e) {
            // On a read error the stack trace is printed and building continues with whatever
            // strings were already assigned.
            e.printStackTrace();
        }
		content.setLayout(new FormLayout());
		// Rounded input strip docked to the bottom of the content. Its top is 80 px above the
		// bottom edge and its height is 80, with 20 px margins left and right.
		final Composite roundedWrapper = new Composite(content, SWT.DOUBLE_BUFFERED);
	    roundedWrapper.setLayout(new FormLayout());
	    FormData wrapperData = new FormData();
	    wrapperData.top = new FormAttachment(100, -80);
	    wrapperData.left = new FormAttachment(0, 20);
	    wrapperData.right = new FormAttachment(100, -20); 
	    wrapperData.height = 80;
	    // JavaScript is enabled because the page drives the chat and calls the BrowserFunctions
	    // registered below. The browser spans from the top to 71 px above the bottom, so it ends 9
	    // px (80 − 71) below the top of the input strip.
	    browser = new Browser(content, SWT.NONE);
	    browser.setJavascriptEnabled(true);
	    FormData browserData = new FormData();
	    browserData.top = new FormAttachment(0);
	    browserData.left = new FormAttachment(0);
	    browserData.right = new FormAttachment(100);
	    browserData.bottom = new FormAttachment(100, -71);
	    browser.setLayoutData(browserData);
	    roundedWrapper.setLayoutData(wrapperData);
	    // Draws the strip's look by hand: a white rounded fill over the whole client area, then a
	    // 2 px gray border inset by 1 px so the stroke stays inside. For a 300×80 area the border
	    // starts at (1,1) with size 298×78 and 20 px corner arcs.
	    roundedWrapper.addPaintListener(new PaintListener() {
	        @Override
	        public void paintControl(PaintEvent e) {
	            e.gc.setAntialias(SWT.ON);
	            Rectangle rect = roundedWrapper.getClientArea();
	            e.gc.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));  // 白色背景
	            e.gc.fillRoundRectangle(0, 0, rect.width, rect.height, 20, 20);
	            e.gc.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_GRAY));  // 灰色边框
	            e.gc.setLineWidth(2);
	            e.gc.drawRoundRectangle(1, 1, rect.width - 2, rect.height - 2, 20, 20);
	        }
	    });
	    // Uses the system transparent color for the strip's own background. The visible white
	    // comes from the rounded fill in the paint listener.
	    roundedWrapper.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
	    // One converter is shared by all send paths of this view, both those on the UI thread and
	    // those on worker threads.
	    final MarkdownConverter mdc = new MarkdownConverter();
        // First icon button, 40×25 px at x 10–50 on the strip's bottom row, from 30 px to 5 px
        // above its bottom edge. The label "codee" makes createRoundedButton draw codee.png and
        // show codeexp as its tooltip.
        Canvas sendButton = new Canvas(roundedWrapper, SWT.NONE);
        FormData sendData = new FormData();
	    sendData.top = new FormAttachment(100, -30);
	    sendData.left = new FormAttachment(0, 10);
	    sendData.right = new FormAttachment(0, 50);
	    sendData.bottom = new FormAttachment(100, -5);
	    sendButton.setLayoutData(sendData);
	    // Runs on mouse-up on the UI thread. It does nothing while a reply is in progress, and it
	    // needs the active editor to be a text editor with a non-empty text selection. Only the
	    // message building and the converter call move to a new thread; the editor is read here on
	    // the UI thread.
	    createRoundedButton(sendButton, "codee",new Runnable() {
	            @Override
	            public void run() {
					if (MarkdownConverter.isTalking) {
	            		return;
	            	}
					IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                    // 确保获取的编辑器是 ITextEditor 类型
                    if (!(editorPart instanceof ITextEditor)) {
						return;
                    }
                    ITextEditor textEditor = (ITextEditor) editorPart;
                    // 获取文件路径
                    IEditorInput editorInput = textEditor.getEditorInput();
                    // The IFile adapter is null for editors not backed by a workspace file. The
                    // path and name are only printed and are not used further.
                    IFile file = editorInput.getAdapter(IFile.class);
					String filePath = "";
                    if (file != null) {
					    filePath = file.getLocation().toOSString();
                        String fileName = file.getName();
                        System.out.println("文件路径: " + filePath);
                        System.out.println("文件名: " + fileName);
                    } else {
                        System.out.println("无法获取编辑文件的信息。");
                    }
                    ISelectionProvider selectionProvider = textEditor.getSelectionProvider();
					ISelection selection = selectionProvider.getSelection();
                    if (!(selection instanceof ITextSelection)) {
                        return;
                    }
                    ITextSelection textSelection = (ITextSelection) selection;
                    // Captured as final before the worker starts, so the worker uses the text read
                    // on the UI thread and never touches the editor.
                    final String selectedTextFinal = textSelection.getText();
					if (selectedTextFinal == null || "".equals(selectedTextFinal)) {
						return;
	            	}
	            	Thread t = new Thread(new Runnable() {
	            		public void run() {
							String title = "";
							title = sendEclipseCode;
							// Wraps the escaped selection in the page's code-block markup: a title
							// div with the sendEclipseCode text, a header whose right part shows
							// copyWord and calls the page's handleCopy() on click, and the code in
							// pre/code. Escaping keeps characters such as < in the code from being
							// read as tags.
							String message = "<div>" + title + "</div>" + "<div class=\"code-wrap\"><div class=\"code-title\"><div class=\"left\"></div><div class=\"right\" onclick=\"handleCopy()\">" + copyWord + "</div></div><div class=\"code\">\r\n"
									+ "<pre><code>" + escapeHtml(selectedTextFinal) + "</code></pre>" + "</div></div></div>";
	            			
						// Dispatch repeated in every send path: the two ollma names go to getInfo
						// and anything else goes to getInfoAgent. The last two arguments are
						// always empty strings.
						if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
	            			mdc.getInfo(message, selected, browser,Display.getDefault(),"","");
						} else if ("agent".equals(selected)) { //if selection is agent
							mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
						} else {
							mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
						}
		               }
					});
	            	t.start();
				 }
	          });
	            // Second icon button at x 60–100 on the same row, whose label "codec" gives
	            // codec.png and the codecom tooltip. Its action matches the first button's except
	            // that the message title is commentsEclipseCode.
	            Canvas cancelButton = new Canvas(roundedWrapper, SWT.NONE);
	            FormData cancelData = new FormData();
	        	cancelData.top = new FormAttachment(100, -30);
	    	    cancelData.left = new FormAttachment(0, 60);
	    	    cancelData.right = new FormAttachment(0, 100);
	    	    cancelData.bottom = new FormAttachment(100, -5);
	        	cancelButton.setLayoutData(cancelData);
	        	createRoundedButton(cancelButton, "codec",new Runnable() {
		            @Override
		            public void run() {
						if (MarkdownConverter.isTalking) {
		            		return;
		            	}
						IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	                    if (!(editorPart instanceof ITextEditor)) {
							return;
	                    }
	                    ITextEditor textEditor = (ITextEditor) editorPart;
	                    // 获取文件路径
	                    IEditorInput editorInput = textEditor.getEditorInput();
	                    IFile file = editorInput.getAdapter(IFile.class);
						String filePath = "";
	                    if (file != null) {
						    filePath = file.getLocation().toOSString();
	                        String fileName = file.getName();
	                        System.out.println("文件路径: " + filePath);
	                        System.out.println("文件名: " + fileName);
	                    } else {
	                        System.out.println("无法获取编辑文件的信息。");
	                    }
	                    ISelectionProvider selectionProvider = textEditor.getSelectionProvider();
						ISelection selection = selectionProvider.getSelection();
						if (!(selection instanceof ITextSelection)) {
	                        return;
	                    }
	                    ITextSelection textSelection = (ITextSelection) selection;
	                    final String selectedText = textSelection.getText();
		            	if (selectedText == null || "".equals(selectedText)) {
							return;
		            	}
		            	Thread t = new Thread(new Runnable() {
		            		public void run() {
								String title = "";
								title = commentsEclipseCode;
								String message = "<div>" + title + "</div>" + "<div class=\"code-wrap\"><div class=\"code-title\"><div class=\"left\"></div><div class=\"right\" onclick=\"handleCopy()\">" + copyWord + "</div></div><div class=\"code\">\r\n"
										+ "<pre><code>" + escapeHtml(selectedText) + "</code></pre>" + "</div></div></div>";
		            			
							if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
		            			mdc.getInfo(message, selected, browser,Display.getDefault(),"","");
							} else if ("agent".equals(selected)) { //if selection is agent
								mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
							} else {
								mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
							}
			               }
						});
		            	t.start();
					 }
		          });
	            // Text send button at the right of the row, from 80 px to 10 px left of the
	            // strip's right edge, so 70 px wide. Its label is the send string, which has no
	            // image, so createRoundedButton draws the text centered.
	            Canvas sendMsgButton = new Canvas(roundedWrapper, SWT.NONE);
		        FormData sendMsgData = new FormData();
		        sendMsgData.top = new FormAttachment(100, -30);
		        sendMsgData.left = new FormAttachment(100, -80);
		        sendMsgData.right = new FormAttachment(100, -10);
		        sendMsgData.bottom = new FormAttachment(100, -5);
		        sendMsgButton.setLayoutData(sendMsgData);
		        // Selector face, a child of content rather than of the strip: 80 px wide at x
		        // 130–210 on the same 25 px row. It starts hidden, and moveAbove(null) puts it at
		        // the top of its siblings' drawing order.
		        final Canvas dropdownCanvas = new Canvas(content, SWT.DOUBLE_BUFFERED);
		        dropdownCanvas.setVisible(false);
		        FormData dropdownData = new FormData();
		        dropdownData.top = new FormAttachment(100, -30);
		        dropdownData.left = new FormAttachment(0, 130);
		        dropdownData.right = new FormAttachment(0, 210);
		        dropdownData.bottom = new FormAttachment(100, -5);
		        
		        dropdownCanvas.moveAbove(null);
		        dropdownCanvas.setLayoutData(dropdownData);
		        // One-element array so the listeners, which can only capture effectively final
		        // locals, can still change the open flag.
		        boolean[] isDropdownOpen = {false};
		        // Centers the selected name when it fits within the width minus 10 px. Otherwise
		        // it drops characters from the end until the rest fits beside "..." and draws from
		        // x 5. For an 80 px face availableWidth is 70; if "..." measures 12 px, the
		        // shortened text may be at most 58 px. The loop stops at an empty string, leaving
		        // only the ellipsis.
		        dropdownCanvas.addPaintListener(event -> {
		            event.gc.setAntialias(SWT.ON);
		            Rectangle rect = dropdownCanvas.getClientArea();
		            event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		            event.gc.setLineWidth(2);
		            event.gc.drawRoundRectangle(1, 1, rect.width - 2, rect.height - 2, 10, 10);
		            event.gc.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		            Point textSize = event.gc.textExtent(selected);
		            int availableWidth = rect.width - 10;
		            int textY = (rect.height - textSize.y) / 2;
		            if (textSize.x <= availableWidth) {
		                int textX = (rect.width - textSize.x) / 2;
		                event.gc.drawText(selected, textX, textY, true);
		            } else {
		                int textX = 5;
		                String ellipsis = "...";
		                int ellipsisWidth = event.gc.textExtent(ellipsis).x;
		                int maxWidth = availableWidth - ellipsisWidth;
		                String shortenedText = selected;
		                while (event.gc.textExtent(shortenedText).x > maxWidth && shortenedText.length() > 0) {
		                    shortenedText = shortenedText.substring(0, shortenedText.length() - 1);
		                }
		                event.gc.drawText(shortenedText + ellipsis, textX, textY, true);
		            }
		        });
		        // Popup list of the choices, hidden and on top of its siblings. Its white rounded
		        // fill and 1 px gray border come from the paint listener below rather than from
		        // the background color alone.
		        final Composite dropdownList = new Composite(content, SWT.DOUBLE_BUFFERED);
		        dropdownList.setVisible(false);
		        dropdownList.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		        dropdownList.moveAbove(null);
		        dropdownList.addPaintListener(event -> {
		            GC gc = event.gc;
		            Rectangle rect = dropdownList.getClientArea();
		            int arc = 15;
		            gc.setAntialias(SWT.ON);
		            gc.setBackground(dropdownList.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		            gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height, arc, arc);
		            gc.setForeground(dropdownList.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		            gc.setLineWidth(1);
		            gc.drawRoundRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1, arc, arc);
		        });
		        FormData dropdownListData = new FormData();
		        // The list grows 25 px per item and its bottom sits 31 px above the content's
		        // bottom, just above the selector row. With one item, top is at −56 and bottom at
		        // −31, giving 25 px. At x 115–225 it is 110 px wide, reaching 15 px past the
		        // selector on each side.
		        dropdownListData.top = new FormAttachment(100, -31 - items.length * 25); 
		        dropdownListData.left = new FormAttachment(0, 115); 
		        dropdownListData.right = new FormAttachment(0, 225); 
		        dropdownListData.bottom = new FormAttachment(100, -31); 
		        dropdownList.setLayoutData(dropdownListData);
		        // One column with 5 px margins and no vertical gap, so the 20 px option rows sit
		        // flush against each other.
		        GridLayout gridLayout = new GridLayout(1, false);
		        gridLayout.marginHeight = 5;
		        gridLayout.marginWidth = 5;
		        gridLayout.verticalSpacing = 0;
		        dropdownList.setLayout(gridLayout);

		        // Each option is a Canvas that stores its name under the data key "text". The
		        // paint listener reads the name back and draws the current choice in white on gray
		        // and the others in black on white.
		        for (String option : items) {
		            Canvas optionCanvas = new Canvas(dropdownList, SWT.NONE);
		            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		            gridData.heightHint = 20;
		            optionCanvas.setLayoutData(gridData);
		            optionCanvas.setData("text", option);
		            optionCanvas.addPaintListener(event -> {
		                String text = (String) optionCanvas.getData("text");
		                event.gc.setAntialias(SWT.ON);
		                Rectangle rect = optionCanvas.getClientArea();
		                int arcWidth = 5;
		                int arcHeight = 5;
		                if (text.equals(selected)) {
		                    event.gc.setBackground(optionCanvas.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		                    event.gc.fillRoundRectangle(0, 0, rect.width, rect.height, arcWidth, arcHeight);
		                    event.gc.setForeground(optionCanvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		                } else {
		                    event.gc.setBackground(optionCanvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		                    event.gc.fillRoundRectangle(0, 0, rect.width, rect.height, arcWidth, arcHeight);
		                    event.gc.setForeground(optionCanvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		                }
		                Point textSize = event.gc.textExtent(text);
		                int textX = (rect.width - textSize.x) / 2;
		                int textY = (rect.height - textSize.y) / 2;
		                event.gc.drawText(text, textX, textY, true);
		            });
		            optionCanvas.addMouseListener(new MouseAdapter() {
		                public void mouseDown(MouseEvent e) {
		                	// Makes the clicked option the selection, redraws the selector face so
		                	// it shows the new name, and closes the list by hiding it and clearing
		                	// the open flag.
		                	selected = (String) optionCanvas.getData("text");
		                    dropdownCanvas.redraw();
		                    dropdownList.setVisible(false);
		                    isDropdownOpen[0] = false;
		                }
		            });
		        }
		        // 创建 StyledText
		        final StyledText textBox = new StyledText(roundedWrapper, SWT.WRAP);
		        // 隐藏垂直滚动条
		        if (textBox.getVerticalBar() != null) {
		            // The null check is needed because a text box created without a scroll style
		            // has no vertical bar to hide.
		            textBox.getVerticalBar().setVisible(false);
		        }
		        // 添加 FocusListener
		        textBox.addFocusListener(new FocusAdapter() {
		            // msgInfo acts as a placeholder. On focus the box is cleared only if it still
		            // holds exactly msgInfo, and on focus loss the placeholder is restored only
		            // when the box is empty, so typed text survives focus changes.
		            @Override
		            public void focusGained(FocusEvent e) {
		            	final String text = textBox.getText();
		            	if (msgInfo.equals(text)) {
		            		textBox.setText("");
		            	}
		            }

		            @Override
		            public void focusLost(FocusEvent e) {
		            	final String text = textBox.getText();
		                if ("".equals(text)) {
		                	textBox.setText(msgInfo);
		                }
		            }
		        });

		        // 设置提示文本
		        textBox.setText(msgInfo);
               // Unlike the icon buttons, this action calls the converter directly on the UI
               // thread. It does nothing while the placeholder is shown or a reply is in progress,
               // and it clears the box after handing the text over.
               createRoundedButton(sendMsgButton, send, new Runnable() {
					@Override
					public void run() {
						if (msgInfo.contentEquals(textBox.getText())) {
							return;
						}
						if (MarkdownConverter.isTalking) {
		            		return;
		            	}
						if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
							mdc.getInfo(textBox.getText(), selected, browser,Display.getDefault(),"","");
						} else if ("agent".equals(selected)) { //if selection is agent
							mdc.getInfoAgent(textBox.getText(), selected, browser,Display.getDefault(),"","");
						} else {
							mdc.getInfoAgent(textBox.getText(), selected, browser,Display.getDefault(),"","");
						}
						textBox.setText("");
					}
		        });
            	textBox.setCaretOffset(0);
                textBox.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		        textBox.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                textBox.setFont(content.getFont());
	    	    FormData textData = new FormData();
		        textData.top = new FormAttachment(0, 10);
		        textData.left = new FormAttachment(0, 10);
		        textData.right = new FormAttachment(100, -10);
		        // Ends 31 px above the strip's bottom, so the box stays clear of the 25 px button
		        // row that begins 30 px from that edge.
		        textData.bottom = new FormAttachment(100, -31);  // 留出空间给按钮
		        textBox.setLayoutData(textData);
		        textBox.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));	
		        // Enter sends and Ctrl+Enter adds a line break. Setting e.doit to false stops
		        // StyledText from inserting its own newline after a send. Ctrl+Enter appends "\n"
		        // at the end of the text, not at the caret.
		        textBox.addKeyListener(new KeyAdapter() {
		            @Override
		            public void keyPressed(KeyEvent e) {
		                // 检查按下的键
		                if (e.keyCode == SWT.CR) {
		                    // 如果按下 Return 键
		                    if ((e.stateMask & SWT.CTRL) != 0) {
		                        // 如果同时按下 Ctrl 键，换行
		                        textBox.append("\n");
		                    } else {
		                        // 如果只按下 Return 键，阻止默认行为
		                        if (MarkdownConverter.isTalking) {
		            	            // While a reply is in progress, Enter is swallowed so no
		            	            // newline is typed and nothing is sent.
		            	            e.doit = false;
		            	    	    return;
		            	    	} 
		                    	// A box holding only "\r\n" counts as empty and is not sent.
		                    	if ("\r\n".equals(textBox.getText())) {
	            	    	    	e.doit = false;
	            	    	    	return;
	            	    	    }
		                    	// Sends on the UI thread, like the send button, then clears the
		                    	// box. A box showing the placeholder is not filtered on this path.
		                    	if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
									mdc.getInfo(textBox.getText(), selected, browser,Display.getDefault(),"","");
								} else if ("agent".equals(selected)) { //if selection is agent
									mdc.getInfoAgent(textBox.getText(), selected, browser,Display.getDefault(),"","");
								} else {
									mdc.getInfoAgent(textBox.getText(), selected, browser,Display.getDefault(),"","");
								}
		                    	textBox.setText("");
		                        e.doit = false;
		                    }
		                }
		            }
		        });
		        
		     // 复制整个文件夹到临时目录
		        String projectDir = System.getProperty("user.dir");
		        // The web page is served from htmlTemp under the JVM working directory (user.dir),
		        // so every view in the same process writes to and reads from one folder.
		        System.out.println("当前项目目录: " + projectDir);
		        File outputDir = new File(projectDir + "/htmlTemp");
				// mkdirs creates any absent parents. The exists check retries with mkdir, and the
				// Files check further down makes one more attempt before copying.
				outputDir.mkdirs();
				if (!outputDir.exists()){ 
			    	outputDir.mkdir(); 
			    } 
		        // Bundle that holds this class. Without it the bundled page cannot be located, so
		        // the method stops before the browser gets a URL or any page function is
		        // registered.
		        final Bundle bundle = FrameworkUtil.getBundle(OSChatView.class);

	            if (bundle == null) {
	                System.err.println("无法获取插件 Bundle");
	                return;
	            }

	         // 确保目标目录存在
	            Path targetPath = Paths.get(outputDir.getAbsolutePath());
	            if (!Files.exists(targetPath)) {
	                try {
	                    Files.createDirectories(targetPath);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    return;
	                }
	            }

	            // 获取 "resource/ai/" 目录下的所有资源
	            
	            Enumeration<String> entries =  bundle.getEntryPaths("resource/ai/");
	            // A null enumeration is only logged. The loop then copies nothing, but the browser
	            // is still pointed at index.html, which must then already be in htmlTemp.
	            if (entries == null) {
	                System.err.println("资源目录不存在");
	            }
	            // 递归处理所有资源
	            while (entries != null && entries.hasMoreElements()) {
	                // Each top-level entry is handed to processResource, which recurses into
	                // folders.
	                String resourcePath = entries.nextElement();
	                processResource(bundle, resourcePath, outputDir);
	            }
	            // Loads the copied page through a file URL made by concatenating the folder's
	            // absolute path with /index.html.
	            browser.setUrl("file:///" + outputDir.getAbsolutePath() + "/index.html");
	            // Exposes sendMessage(text) to the page, and the first argument must be a string.
	            // The text is sent on a new thread and true is returned at once, before any reply;
	            // a call with no arguments returns false. This path does not check isTalking.
	            new BrowserFunction(browser, "sendMessage") {  
		            @Override
		            public Object function(Object[] arguments) {
		                if (arguments != null && arguments.length > 0) {
		                    final String object = (String) arguments[0];
		                    Thread t = new Thread(new Runnable() {
			            		public void run() {
			                    if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
									mdc.getInfo(object, selected, browser,Display.getDefault(),"","");
								} else if ("agent".equals(selected)) { //if selection is agent
									mdc.getInfoAgent(object, selected, browser,Display.getDefault(),"","");
								} else {
									mdc.getInfoAgent(object, selected, browser,Display.getDefault(),"","");
								}
			               }
						});
		            	    t.start();
		                    return true;  // 返回成功
		                }
		                return false;  // 返回失败
		            }
		        };
		        
	            // Exposes copyCode(text, type) to the page: type 0 copies to the system clipboard
	            // through AWT, 1 inserts at the caret of the active text editor, and 2 replaces
	            // its selection. The second argument is read whenever the first exists, so both
	            // are required. JavaScript numbers arrive as Double and are unboxed for the
	            // comparisons. Any other type does nothing, and true is returned in every case.
	            new BrowserFunction(browser, "copyCode") {
		            @Override
		            public Object function(Object[] arguments) {
		                if (arguments.length > 0) {
		                    final Object object = arguments[0];
		                    Double type = (Double) arguments[1];
		                    if (type == 0) { // copy
		                    	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		                        // 将 JavaScript 传递的字符串放入系统剪切板
		                        StringSelection stringSelection = new StringSelection(object.toString());
		                        clipboard.setContents(stringSelection, null);
		                        System.out.println("内容已放入剪切板！");
		                    } else if (type == 1) {// insert
		                    	// 获取当前活动窗口中的活动编辑器
		                		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		                		if (editor instanceof ITextEditor) {
		                			ITextEditor textEditor = (ITextEditor) editor;
		                    	    insertAtCursor(textEditor,(String)object);
		                		}
		                    } else if (type == 2) {// replace
		                    	// 获取当前活动窗口中的活动编辑器
		                		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		                		if (editor instanceof ITextEditor) {
		                			ITextEditor textEditor = (ITextEditor) editor;
		                			replaceSelectedText(textEditor, (String)object);
		                		}
		                    }
		                }
		                  // 返回成功
		                return true;
		            }
		        };
		        // Page-triggered form of the first icon button. It returns false when there is no
		        // text editor or text selection; otherwise it starts a worker and returns true. It
		        // neither checks isTalking nor skips an empty selection, so an empty code block
		        // can be sent.
		        new BrowserFunction(browser, "sendEclipseCode") {
		            @Override
		            public Object function(Object[] arguments) {
		            	IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                        // 确保获取的编辑器是 ITextEditor 类型
                        if (!(editorPart instanceof ITextEditor)) {
                            return false;
                        }
                        ITextEditor textEditor = (ITextEditor) editorPart;
                        // 获取文件路径
                        IEditorInput editorInput = textEditor.getEditorInput();
                        IFile file = editorInput.getAdapter(IFile.class);
    					String filePath = "";
                        if (file != null) {
    					    filePath = file.getLocation().toOSString();
                            String fileName = file.getName();
                            System.out.println("文件路径: " + filePath);
                            System.out.println("文件名: " + fileName);
                        } else {
                            System.out.println("无法获取编辑文件的信息。");
                        }
                        ISelectionProvider selectionProvider = textEditor.getSelectionProvider();
						ISelection selection = selectionProvider.getSelection();
                        if (!(selection instanceof ITextSelection)) {
                            return false;
                        }
                        ITextSelection textSelection = (ITextSelection) selection;
                        final String selectedTextFinal = textSelection.getText();
                        Thread t = new Thread(new Runnable() {
		            		public void run() {
		            			String title = "";
								title = sendEclipseCode;
								String message = "<div>" + title + "</div>" + "<div class=\"code-wrap\"><div class=\"code-title\"><div class=\"left\"></div><div class=\"right\" onclick=\"handleCopy()\">" + copyWord + "</div></div><div class=\"code\">\r\n"
										+ "<pre><code>" + escapeHtml(selectedTextFinal) + "</code></pre>" + "</div></div></div>";
		            			if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
		            				mdc.getInfo(message, selected, browser,Display.getDefault(),"","");
								} else if ("agent".equals(selected)) { //if selection is agent
									mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
								} else {
									mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
								}
			               }
						});
		            	t.start();  
		                return true;  // 返回成功
		            }
		        };
		        // Same as sendEclipseCode, but the message is titled with commentsEclipseCode,
		        // matching the second icon button.
		        new BrowserFunction(browser, "commentsEclipseCode") {
		            @Override
		            public Object function(Object[] arguments) {
		            	IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                        // 确保获取的编辑器是 ITextEditor 类型
                        if (!(editorPart instanceof ITextEditor)) {
                            return false;
                        }
                        ITextEditor textEditor = (ITextEditor) editorPart;
                        // 获取文件路径
                        IEditorInput editorInput = textEditor.getEditorInput();
                        IFile file = editorInput.getAdapter(IFile.class);
    					String filePath = "";
                        if (file != null) {
    					    filePath = file.getLocation().toOSString();
                            String fileName = file.getName();
                            System.out.println("文件路径: " + filePath);
                            System.out.println("文件名: " + fileName);
                        } else {
                            System.out.println("无法获取编辑文件的信息。");
                        }
                        ISelectionProvider selectionProvider = textEditor.getSelectionProvider();
						ISelection selection = selectionProvider.getSelection();
                        if (!(selection instanceof ITextSelection)) {
                            return false;
                        }
                        ITextSelection textSelection = (ITextSelection) selection;
                        final String selectedText = textSelection.getText();
                        Thread t = new Thread(new Runnable() {
		            		public void run() {
		            			String title = "";
								title = commentsEclipseCode;
								String message = "<div>" + title + "</div>" + "<div class=\"code-wrap\"><div class=\"code-title\"><div class=\"left\"></div><div class=\"right\" onclick=\"handleCopy()\">" + copyWord + "</div></div><div class=\"code\">\r\n"
										+ "<pre><code>" + escapeHtml(selectedText) + "</code></pre>" + "</div></div></div>";
		            			if ("ollma-32b".equals(selected) || "ollma-70b".equals(selected)) {
		            				mdc.getInfo(message, selected, browser,Display.getDefault(),"","");
								} else if ("agent".equals(selected)) { //if selection is agent
									mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
								} else {
									mdc.getInfoAgent(message, selected, browser,Display.getDefault(),"","");
								}
			               }
						});
		            	t.start();  
		                return true;  // 返回成功
		            }
		        };
		        // Runs once per view creation, off the UI thread. It reads
		        // htmlTemp/chatHistory.xml through XmlToJsonConverter, keeps id and role for each
		        // entry and renames display to content, then passes the reversed array to mdc.init
		        // with the browser and display.
		        Thread initt = new Thread(new Runnable() {
            		public void run() {		            			
		            	// 将 xml 转化为 json
		            	final File outputhistoryDir = new File(projectDir + "/htmlTemp");
						outputhistoryDir.mkdirs();
						// Uses the same htmlTemp folder the page was copied into, so history and
						// page share one location.
						final String FILE_PATH = outputhistoryDir.getAbsolutePath() + "/chatHistory.xml"; 
		        		final JSONArray xmlToJson = XmlToJsonConverter.xmlToJson(FILE_PATH);
		                final JSONArray msgarray = new JSONArray();
		                for (Object one:xmlToJson) {
		                	final JSONObject objone = (JSONObject) one;
		                	final String id = objone.getString("id");
		                	final String role = objone.getString("role");
		                	final String diplay = objone.getString("display");
		                	final JSONObject objadd = new JSONObject();
		                	objadd.put("id", id);
		                	objadd.put("role", role);
		                	objadd.put("content", diplay);
		                	msgarray.add(objadd);
		                }
		                // Reverses the converter's order through a Java list. For entries A, B, C
		                // the page receives C, B, A.
		                List<Object> list = msgarray.toJavaList(Object.class);
		                Collections.reverse(list);
		                JSONArray reversedJsonArray = new JSONArray(list);
		                mdc.init(browser,Display.getDefault(),reversedJsonArray);
					}
				});
            	initt.start();
	}

	@Override
	public void setFocus() {
		// Gives keyboard focus to the chat page rather than to the input box.
		browser.setFocus();
	}
	/**
	 * Returns the full text of the active text editor's document, or an empty string when there is
	 * no active window or the active editor is not a text editor. The text comes from the document
	 * the provider holds for the editor input, so unsaved edits are included.
	 */
	public String getCurrentCodeFromEditor() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    if (window != null) {
	        IEditorPart editorPart = window.getActivePage().getActiveEditor();
	        if (editorPart instanceof ITextEditor) {
	            ITextEditor textEditor = (ITextEditor) editorPart;
	            IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
	            return document.get();  // 获取编辑器中的整段文本
	        }
	    }
	    return "";
	}
    /**
     * Handle single resource (file or folder)
     */
	private void processResource(Bundle bundle, String resourcePath, File outputDir) {
        // Every error for this entry is printed and swallowed, so one failed file does not stop
        // the caller from copying the remaining entries.
        try {
            // Get resource URL
            URL resourceUrl = bundle.getEntry(resourcePath);
            if (resourceUrl == null) {
                return;
            }

            // Turns the bundle entry URL into a file: URL. Building a URI from the protocol and
            // path quotes characters such as spaces before Paths.get converts it to a local file.
            URL fileUrl = FileLocator.toFileURL(resourceUrl);
            File sourceFile = Paths.get(new URI(fileUrl.getProtocol(), fileUrl.getPath(), null)).toFile();
            // The target keeps the path below resource/ai/, so resource/ai/css/main.css becomes
            // htmlTemp/css/main.css. replaceFirst takes a regular expression, which matches
            // literally here because the prefix has no special characters.
            File targetFile = new File(outputDir, resourcePath.replaceFirst("resource/ai/", ""));

            // Folders are recreated and their entries walked through processResource again, so
            // nesting of any depth is copied; plain files go to copyFile, which overwrites
            // existing copies.
            if (sourceFile.isDirectory()) {
                // Process directory
                targetFile.mkdirs();
                // Recursively process directory contents
                Enumeration<String> subEntries = bundle.getEntryPaths(resourcePath);
                while (subEntries != null && subEntries.hasMoreElements()) {
                    String subPath = subEntries.nextElement();
                    processResource(bundle, subPath, outputDir);
                }
            } else {
                // Process file
                copyFile(sourceFile, targetFile);
                System.out.println("解压: " + sourceFile + " -> " + targetFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy single file
     */
    private void copyFile(File source, File dest) throws IOException {
        // Ensure parent directory exists
        Files.createDirectories(dest.getParentFile().toPath());
        // Copy file
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * Replaces the five characters that are special in HTML text or attribute values with entities
     * and copies every other character unchanged. For example, a<b && c="x" becomes a&lt;b
     * &amp;&amp; c=&quot;x&quot;. The text must not be null, since its length is read first.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Turns a plain Canvas into a button. It paints a gray rounded border, then a bundled icon or
     * the centered label, and runs onClick on mouse-up. Only the labels "codee" and "codec" map to
     * images and tooltips; any other label is drawn as text.
     */
    private void createRoundedButton(Canvas canvas, String label, Runnable onClick) {
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                e.gc.setAntialias(SWT.ON);
                Rectangle rect = canvas.getClientArea();
                e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));  // 灰色边框
                e.gc.setLineWidth(2);
                e.gc.drawRoundRectangle(
                    1,1,
                    rect.width - 2,
                    rect.height - 2,
                    10, 10);
                // The icon stream is opened and the Image created on every paint, then disposed
                // right after drawing, so no Image outlives a paint call.
                InputStream inputStream = null;
                if ("codee".equals(label)) {
                	inputStream = OSChatView.class.getResourceAsStream("codee.png");
                } else if ("codec".equals(label)) {
                	inputStream = OSChatView.class.getResourceAsStream("codec.png");
                }
                if (inputStream != null) {
                    Image image = new Image(canvas.getDisplay(), inputStream);
                    // Each side of the icon is clamped to the button separately and then centered.
                    // A 32×32 image in a 40×25 button gets a 32×25 target at (4, 0), so it is
                    // squeezed vertically rather than scaled evenly.
                    Rectangle imgBounds = image.getBounds();
                    
                    // 按钮的尺寸
                    int buttonWidth = rect.width;
                    int buttonHeight = rect.height;
                    
                    // 计算图标的实际显示大小（不超过按钮大小）
                    int iconWidth = Math.min(imgBounds.width, buttonWidth);
                    int iconHeight = Math.min(imgBounds.height, buttonHeight);
                    // 计算图标居中的位置
                    int iconX = (buttonWidth - iconWidth) / 2;
                    int iconY = (buttonHeight - iconHeight) / 2;
                    // 绘制图标
                    e.gc.drawImage(image, 
                    			0, 0, imgBounds.width, imgBounds.height, // 源图像大小
                    			iconX, iconY, iconWidth, iconHeight      // 目标显示大小
                    		);
                    // 清理资源
                    image.dispose();
                } else {
	                // Without an image the label is centered. In a 70×25 button, a 30×15 text
	                // starts at (20, 5).
	                e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));  // 黑色文字
	                // 计算文本的位置以确保它居中
	                Point textSize = e.gc.textExtent(label);
	                int textX = (rect.width - textSize.x) / 2;
	                int textY = (rect.height - textSize.y) / 2;
	                e.gc.drawText(label, textX, textY, true);
                } 
            }
        });
        // 添加鼠标监听器来处理点击事件 
        canvas.addMouseListener(new MouseAdapter() {
        	 @Override
             public void mouseUp(MouseEvent e) {
                 // A release of any mouse button over the canvas runs the action, because the
                 // event's button is not checked.
                 onClick.run();  // 执行传入的 Runnable
             }
        });
        // Tooltips come from the strings loaded from info.txt, so they are empty or null if that
        // load did not set them.
        if ("codee".equals(label)) {
        	canvas.setToolTipText(codeexp); 
        } else if ("codec".equals(label)) {
        	canvas.setToolTipText(codecom); 
        } 
        // 添加鼠标移动监听器来改变鼠标样式
        canvas.addMouseTrackListener(new MouseTrackAdapter() {
            // Shows the hand cursor while the pointer is over the button; setting null restores
            // the control's default cursor on exit.
            @Override
            public void mouseEnter(MouseEvent e) {
                // 当鼠标进入按钮区域时改变鼠标样式
                canvas.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
            }
            @Override
            public void mouseExit(MouseEvent e) {
                // 当鼠标离开按钮区域时恢复默认鼠标样式
                canvas.setCursor(null);
            }
        });
    }
    /**
     * Replaces the editor's current selection in its document with newText. An empty selection has
     * length 0, so the text is inserted at the caret instead. Nothing happens for a null editor or
     * a non-text selection, and an invalid offset is only printed.
     */
    public static void replaceSelectedText(ITextEditor editor, String newText) {
        if (editor == null) {
            return;
        }
        IDocumentProvider provider = editor.getDocumentProvider();
        IDocument document = provider.getDocument(editor.getEditorInput());
        // The selection is taken from the editor site's provider, so it reflects the editor's
        // caret and selection at the moment of the call.
        ISelection selection = editor.getSite().getSelectionProvider().getSelection();
        if (selection instanceof ITextSelection) {
            ITextSelection textSelection = (ITextSelection) selection;
                try {
                    // 用新的文本替换当前选中的内容
                    document.replace(textSelection.getOffset(), textSelection.getLength(), newText);
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
        }
    }
    /**
     * Inserts at the start of the current selection without removing it, then moves the caret to
     * the end of the inserted text. For offset 10 and a 5-character text, the caret ends at 15
     * with nothing selected.
     */
    public static void insertAtCursor(ITextEditor editor, String textToInsert) {
        if (editor == null) {
            return;
        }

        IDocumentProvider provider = editor.getDocumentProvider();
        IDocument document = provider.getDocument(editor.getEditorInput());
        ISelection selection = editor.getSite().getSelectionProvider().getSelection();

        if (selection instanceof ITextSelection) {
            ITextSelection textSelection = (ITextSelection) selection;
            try {
                // 在当前光标的位置插入文本，而不替换选中的内容
                document.replace(textSelection.getOffset(), 0, textToInsert);
                // 重新设定光标位置，将光标放在插入文本的末尾
                editor.selectAndReveal(textSelection.getOffset() + textToInsert.length(), 0);
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }
    }
}
