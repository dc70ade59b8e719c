/*
 * Shows a modal window listing the child entries of a repository URL, one row per entry with its
 * name, author, and the date and message of its first log entry. open() builds the centred shell,
 * fills the table through the shared SVNClient, and then runs its own event loop until the window
 * is disposed, so the caller is blocked until it closes. Hovering over the fourth column shows
 * that cell's text as a tooltip. When a SwitchSVNTagAction is given, double-clicking a single row
 * passes the row's name to it as the version and closes the window.
 */
package dravedor.gdt.svn;

import dravedor.gdt.util.SWTUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;

/**
 * SVN标签版本历史对话框
 *
 */
public class SVNTagHistoryDialog {

    private Shell shell;

    private Table table;

    /**
     * Repository folder whose immediate children become the rows.
     */
    private SVNURL URL;

    /**
     * When this is null, no double-click handler is installed.
     */
    private SwitchSVNTagAction switchSVNTagAction = null;

    private Logger log = Logger.getLogger(SVNTagHistoryDialog.class);

    public SVNTagHistoryDialog() {
    }

    public SVNTagHistoryDialog(SVNURL URL) {
        this.URL = URL;
    }

    public SVNTagHistoryDialog(SVNURL layerURL, SwitchSVNTagAction switchSVNTagAction) {
        this.URL = layerURL;
        this.switchSVNTagAction = switchSVNTagAction;
    }

    public void open() {
        // Initialize widgets and window
        Display display = Display.getCurrent();
        // Display.getCurrent() is null off the UI thread, so open() must be called on the UI
        // thread. APPLICATION_MODAL blocks input to the other windows while this one is open.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("版本列表");// 设置窗口标题
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(375));

        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        Rectangle rect = shell.getBounds();
        // Centres the window on the primary monitor. Example: a 1920-wide monitor and a 480-wide
        // shell give x = (1920 - 480) / 2 = 720.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);


        createContent();

        // Open window
        shell.open();
        shell.layout();
        // Nested event loop: open() returns only after the shell is disposed, for example after
        // the double-click handler closes it.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    private void createContent() {

        table = new Table(shell,  SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        FormData fd = new FormData();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        fd.left = new FormAttachment(0, 5);
        fd.right = new FormAttachment(100, -5);
        fd.top = new FormAttachment(0, 5);
        fd.bottom = new FormAttachment(100, -5);
        table.setLayoutData(fd);

        TableColumn tmpC = new TableColumn(table, SWT.NONE);
        tmpC.setWidth(SWTUtils.zoom(55));
        tmpC.setText("版本号");
        TableColumn CommitByColumn = new TableColumn(table, SWT.NONE);
        CommitByColumn.setWidth(SWTUtils.zoom(80));
        CommitByColumn.setText("提交人");
        TableColumn CommitDateColumn = new TableColumn(table, SWT.NONE);
        CommitDateColumn.setWidth(SWTUtils.zoom(120));
        CommitDateColumn.setText("提交日期");
        TableColumn RemarkColumn = new TableColumn(table, SWT.NONE);
        RemarkColumn.setWidth(SWTUtils.zoom(205));
        RemarkColumn.setText("版本说明");
        try {
            // An SVN error is only logged, leaving the table with whatever rows were added before
            // it.
            buildTable(URL);
        } catch (SVNException e) {
            log.error("构建svn提交历史时出现异常",e);
        }

        /**
         * 在table上添加一个移动事件：MouseMoveListener的子类
         */
        table.addMouseMoveListener(new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent e) {

                Point pt = new Point(e.x, e.y);//  e中得到的点的位置
                // Scans from the first visible row down. The first row whose fourth-column text
                // area holds the pointer sets the tooltip and stops the scan; every row passed
                // over clears it, so pointing anywhere else leaves no tooltip.
                int index = table.getTopIndex();
                while (index < table.getItemCount()) {
                    // 返回 TableItem
                    TableItem item = table.getItem(index);
                    Rectangle rect = item.getTextBounds(3);
                    // 判断 pt 的坐标是否在说明列的文本区域中
                    if (rect.contains(pt)) {
                        String remark = item.getText(3);
                        table.setToolTipText(remark);    //设置tip
                        break;
                    }
                    table.setToolTipText("");    //明确设置为没有tip
                    index++;
                }
            }
        });

        // 双击事件
        if (switchSVNTagAction != null) {
            // Acts only on exactly one selected row with a non-blank name; the first column holds
            // the entry name, which is passed on as the version.
            table.addListener(SWT.MouseDoubleClick, e -> {
                TableItem[] selection = table.getSelection();
                if (selection.length != 1) {
                    return;
                }

                String version = selection[0].getText(0);
                if (StringUtils.isBlank(version)) {
                    return;
                }
                switchSVNTagAction.setVersion(version);

                shell.close();
            });
        }
    }

    /**
     * 构建版本历史
     *
     * @param layerURL
     */
    private void buildTable(SVNURL layerURL) throws SVNException {

        SVNClient svnUtils = SVNClient.get();

        Collection<SVNDirEntry> verionDirs = svnUtils.getChildFile(layerURL);
        // The date pattern is fixed at minute precision and uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        // Names are sorted descending as plain strings, not by number: "v1.9" comes before "v1.10"
        // because '9' is greater than '1'.
        List<SVNDirEntry> dirs = verionDirs.stream().sorted((o1, o2) -> o2.getName().compareTo(o1.getName())).collect(Collectors.toList());

        for(SVNDirEntry svnDirEntry : dirs) {
            // Makes one log request per entry; a null log leaves the date and message cells empty.
            SVNLogEntry log = svnUtils.getFirstSubmitLog(svnDirEntry.getURL());
            String date = log != null ? dateFormat.format(log.getDate()) : "";
            String message = log != null ? log.getMessage() : "";

            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[]{svnDirEntry.getName(),
                    svnDirEntry.getAuthor(), date, message});
        }
    }
}
