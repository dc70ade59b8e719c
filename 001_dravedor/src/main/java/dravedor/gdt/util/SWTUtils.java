/*
 * Scales pixel sizes designed for a 1920-wide screen to the current display, and adds double-click
 * editing to one column of an SWT table. Screen size and DPI scale are read once when the class
 * loads, so Display.getDefault() runs at that point. zoom then combines these constants with the
 * primary monitor's zoom and the display DPI on every call. editorTableCell adds a mouse listener
 * that builds a Text over the clicked cell on each double-click and writes its text back when
 * focus is lost or Enter is pressed.
 */
package dravedor.gdt.util;

import java.awt.Toolkit;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.springframework.util.ReflectionUtils;

/**
 * <pre><b>Function:</b>
 *
 * 1、在高分辨率显示器中使用缩放后，界面上的组件尺寸可以使用该类来计算比例
 * 2、SWT 表格单元格双击编辑功能
 * </pre>
 */
public abstract class SWTUtils {

	/**
	 * 设计时所使用的标准屏幕的宽度，这里设定为1920*1080的分辨率
	 */
	private static float STANDARD_SCREEN_WIDTH = 1920;
	/**
	 * Java 在高分辨率屏幕下，可能获得实际分辨率会小于实际分辨率
	 */
	public static final float SCREEN_WIDTH = (float) Toolkit.getDefaultToolkit().getScreenSize().getWidth();

	/**
	 * Both sizes are read from AWT once at class load, so a later change of resolution or zoom is
	 * not picked up.
	 */
	public static final float SCREEN_HEIGHT = (float) Toolkit.getDefaultToolkit().getScreenSize().getHeight();

	/**
	 * 按 96 DPI 计算得到的缩放比例
	 */
	public static final float DPI_SCALE;

	static {
		Point dpi = Display.getDefault().getDPI();
		// This is the horizontal DPI over the 96 baseline; for example, 144 DPI gives 1.5.
		DPI_SCALE = dpi.x / 96.0f;
	}

	/**
	 * 使用反射调用 getDeviceZoom 方法
	 *
	 * @return 显示器当前缩放率
	 */
	public static int getDeviceZoom() {
		// Display.getDeviceZoom is looked up by name on every call and made accessible before it
		// is invoked on the default display. The boxed result is then unboxed to int.
		Method getDeviceZoomMethod = ReflectionUtils.findMethod(Display.class, "getDeviceZoom");
		getDeviceZoomMethod.setAccessible(true);
		int nativeDeviceZoom = (int) ReflectionUtils.invokeMethod(getDeviceZoomMethod, Display.getDefault());
		return nativeDeviceZoom;
	}

	/**
	 * 计算各个组件的缩放比例
	 *
	 * @param source 源数据（该源数据，应是基于1920*1080标准比例提供的数据）
	 * @return 返回该数缩放后的值
	 */
	public static int zoom(int source) {
		Monitor primaryMonitor = Display.getDefault().getPrimaryMonitor();
		// This is an exact float comparison, so only a reported width of exactly 1920 takes this
		// branch. In it a monitor zoom above 96 takes precedence over DPI_SCALE; for example, zoom
		// 150 turns 100 into 150.
		if (SCREEN_WIDTH == STANDARD_SCREEN_WIDTH) {
			if (primaryMonitor.getZoom() > 96) {
				return (int) (source * (primaryMonitor.getZoom() / 96.0f));
			}
			return (int) (source * DPI_SCALE);
		}
		//按显示器缩放率换算实际屏幕宽度
		double actuaScreenWidth = SCREEN_WIDTH / (primaryMonitor.getZoom() / 100.0f);
		Point dpi = Display.getDefault().getDPI();
		//实际宽度不超过标准宽度
		if (actuaScreenWidth <= STANDARD_SCREEN_WIDTH) {
			// When the effective width is at most 1920, the value is only DPI-scaled, and it is
			// returned unchanged at 96 DPI or less.
			if (dpi.x <= 96) {
				return source;
			}
			return (int) (source * (dpi.x / 96.0f));
		}
		//大于1920的分辨率（高分辨率）缩放到 1920 分辨率
		if (dpi.x > 96) {
			// Worked case: a reported width of 2560 at zoom 125 gives 2048. At 120 DPI a source of
			// 100 becomes 2048/1920*100*1.25, about 133.
			return (int) (actuaScreenWidth / STANDARD_SCREEN_WIDTH * source * (dpi.x / 96.0f));
		}
		// For example, 2880 wide at zoom 100 and 96 DPI gives 2880/1920*100 = 150.
		return (int) (actuaScreenWidth / STANDARD_SCREEN_WIDTH * source);
	}

	/**
	 * 表格单元格双击编辑
	 *
	 * @param table       表格
	 * @param columnIndex 可以编辑的列
	 */
	public static void editorTableCell(Table table, int columnIndex) {
		/*
		 * 为Table添加一个鼠标监听器，监听编辑事件
		 */
		table.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
			// The listener acts only when exactly one row is selected; an empty or multiple
			// selection ignores the double-click.
			TableItem[] selectionItems = table.getSelection();
			if (selectionItems == null || selectionItems.length != 1) {
				return;
			}
			// The click must land inside the columnIndex cell of that row, measured from the
			// cell's left edge by the column width and the item height. Clicks anywhere else do
			// nothing.
			TableItem tableItem = selectionItems[0];
			//获取单元格的边界
			Rectangle bounds = tableItem.getBounds(columnIndex);
			//获取可编辑列 columnIndex
			TableColumn tableColumn = table.getColumn(columnIndex);
			//只编辑 columnIndex 列的值
			if (e.x >= bounds.x && e.x <= bounds.x + tableColumn.getWidth() &&
					e.y >= bounds.y && e.y <= bounds.y + table.getItemHeight()) {
				//新建表格编辑器
				TableEditor tableEditor = new TableEditor(table);
				if (tableEditor.getEditor() != null) {
					//释放原有编辑控件
					tableEditor.getEditor().dispose();
				}
				//创建用于编辑的文本框
				Text itemText = new Text(table, SWT.NONE);
				//设定虚拟文本编辑框的高度
				itemText.computeSize(SWT.DEFAULT, table.getItemHeight());
				//获取当前选中的文本内容
				String value = tableItem.getText(columnIndex);
				// The Text starts with the cell's current text fully selected, so typing replaces
				// it.
				itemText.setText(value);
				//设置文本焦点
				itemText.forceFocus();
				//将该表格内容选中
				itemText.selectAll();
				/*
				 * 设置编辑器尺寸并绑定到单元格
				 */
				tableEditor.grabHorizontal = true;
				tableEditor.minimumHeight = itemText.getSize().y;
				tableEditor.minimumWidth = itemText.getSize().x;
				// grabHorizontal stretches the Text to the cell width, and the minimum size is
				// taken from the Text's size before it is attached.
				tableEditor.setEditor(itemText, tableItem, columnIndex);
				// Losing focus commits the edit: the typed text is written into the same cell and
				// the Text is disposed, so each double-click builds a fresh editor.
				itemText.addFocusListener(FocusListener.focusLostAdapter(event -> {
					Control currentEditor = tableEditor.getEditor();
					tableEditor.setEditor(currentEditor, tableItem, columnIndex);
					/*
					 * 一旦文本失去焦点，则更新table文本内容
					 */
					String newValue = itemText.getText();
					tableItem.setText(columnIndex, newValue);
					// This listener and the Enter handler both dispose the same Text, and the
					// check keeps it from being disposed a second time.
					if (!itemText.isDisposed()) {
						//释放
						itemText.dispose();
					}
				}));
				/*
				 * 为文本域添加键盘监听事件
				 */
				itemText.addKeyListener(KeyListener.keyPressedAdapter(event -> {
					//一旦发生回车事件，则更新table内容
					if (event.keyCode == 13) {
						// Enter (key code 13) commits the edit the same way as losing focus.
						Control currentEditor = tableEditor.getEditor();
						tableEditor.setEditor(currentEditor, tableItem, columnIndex);
						String newValue = itemText.getText();
						tableItem.setText(columnIndex, newValue);
						if (!itemText.isDisposed()) {
							//释放
							itemText.dispose();
						}
					}
				}));
			}
		}));
	}
}
