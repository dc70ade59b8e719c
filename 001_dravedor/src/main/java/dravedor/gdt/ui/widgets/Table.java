/*
 * Extends the SWT table with in-place cell editing. A double-click finds the cell under the
 * pointer, disposes any open editor and asks cellBindEditor for a new control, which TableEditor
 * lays over that cell at full width. A selection change also disposes the open editor, so at most
 * one editor is alive at a time. getRecords reads rows back as text arrays, and addRecord adds
 * rows.
 */
package dravedor.gdt.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 支持双击单元格编辑的表格
 */
public class Table extends org.eclipse.swt.widgets.Table {

    private TableEditor tableEditor;

    public Table(Composite parent, String[] columns) {

        super(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);

        setHeaderVisible(true);
        setLinesVisible(true);

        for (String column : columns) {
            TableColumn col = new TableColumn(this, SWT.CENTER);
            col.setText(column);
        }

        // Hook for subclasses to adjust columns once all of them exist; the default does nothing.
        configureColumn(getColumns());

        addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // tableEditor is assigned later in the constructor, but selection events only
                // arrive after construction ends.
                Control oldEidtor = tableEditor.getEditor();
                if (oldEidtor != null && !oldEidtor.isDisposed()) {
                    oldEidtor.dispose();
                }
            }
        });

        // 编辑
        addListener(SWT.MouseDoubleClick, mouseDoubleClickListener);
        tableEditor = new TableEditor(this);
        tableEditor.grabHorizontal = true;
    }

    protected void configureColumn(TableColumn[] columns) {

    }

    /**
     * An empty checkSubclass lets this class extend an SWT widget, which SWT otherwise refuses.
     */
    protected void checkSubclass() {
        // Allow subclassing
    }

    /**
     * A field initializer, so it is already set when the constructor registers it for
     * double-clicks.
     */
    private Listener mouseDoubleClickListener = new Listener() {
        @Override
        public void handleEvent(Event event) {
            // 允许双击编辑
            Point pt = new Point(event.x, event.y);
            final TableItem item = getItem(pt);
            if (item == null) {
                return;
            }

            // 获取对应单元格
            int column = -1;
            // Checks each column's bounds in the clicked row. column stays -1 when the point lies
            // past the last column.
            for (int i = 0; i < getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if (rect.contains(pt)) {
                    column = i;
                    break;
                }
            }

            // 移除旧的输入控件
            Control oldEidtor = tableEditor.getEditor();
            // Disposed before the column check, so a double-click outside every cell still closes
            // any open editor.
            if (oldEidtor != null && !oldEidtor.isDisposed()) {
                oldEidtor.dispose();
            }

            // 双击位置不在任何单元格内
            if (column < 0) {
                return;
            }

            Control newEditor = cellBindEditor(item, column, getColumn(column).getText());
            tableEditor.setEditor(newEditor, item, column);
        }
    };

    /**
     * 对表格进行双击时，弹出编辑控件，结束的时候，一定要将对应的输入控件释放了，不然点击其他单元格的时候，以前的单元格就会出现编辑框
     *
     * @param tableItem 被编辑的行
     * @param columnIndex 被编辑的列
     * @param text 列标题
     * @return 编辑控件
     */
    protected Control cellBindEditor(final TableItem tableItem, final int columnIndex, String text) {

        final Text inputText = new Text(this, SWT.NONE);

        inputText.setText(tableItem.getText(columnIndex));

        // Each keystroke is copied into the cell, so the item already holds the new text when the
        // editor is disposed.
        inputText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                tableItem.setText(columnIndex, inputText.getText());
            }
        });

        return inputText;
    }


    /**
     * 返回表格数据
     *
     * @return 每行各列的文本
     */
    public List<Object[]> getRecords() {
        List<Object[]> records = new ArrayList<>();
        for (TableItem item : getItems()) {
            Object[] columns = new Object[getColumnCount()];
            for (int i = 0; i < getColumnCount(); i++) {
                // Each value is the cell's text, so the arrays always hold strings.
                columns[i] = item.getText(i);
            }
            records.add(columns);
        }
        return records;
    }

    /**
     * 增加记录
     *
     * @param columns 各列的值
     * @return 新增的表格行
     */
    public TableItem addRecord(String[] columns) {
        TableItem tableItem = new TableItem(this, SWT.NONE);
        // A null array, or one whose length differs from the column count (e.g. two values for
        // three columns), still adds a row, but an empty one, and that row is selected.
        if (columns != null && columns.length == getColumnCount()) {
            tableItem.setText(columns);
        }
        // 将新增的放到最后，同时设置上
        setSelection(tableItem);
        return tableItem;
    }


    /**
     * 清除所有record
     */
    public void cleanRecords() {
        removeAll();
    }
}
