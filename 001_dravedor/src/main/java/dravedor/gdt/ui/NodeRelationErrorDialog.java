/*
 * Shows relation errors in a table inside its own shell. open() first calls createContent, which
 * builds the shell and table and adds one row per RelationError, then runs an SWT event loop until
 * the user closes the shell. Each row goes from the error's property to its GOTNode and on to that
 * node's entity, so each link in that chain must be non-null.
 */
package dravedor.gdt.ui;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.gdt.util.RelationError;
import dravedor.gdt.util.SWTUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 对话框，显示节点之间关联错误信息
 *
 */
public class NodeRelationErrorDialog {

    /**
     * Set by createContent, so each call to open() builds a fresh window.
     */
    private Shell shell;
    private Shell parentShell;
    private String title;
    private List<RelationError> errorInfos;

    /**
     * Only stores its arguments. No widget exists until open() runs, and errorInfos must be
     * non-null by then because the loop iterates it directly.
     */
    public NodeRelationErrorDialog(Shell parent, String title, List<RelationError> errorInfos) {
        this.errorInfos = errorInfos;
        this.title = title;
        this.parentShell = parent;
    }

    private void createContent() {
        shell = new Shell(parentShell, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        shell.setText(title);
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(1000), SWTUtils.zoom(400));

        // set shell to center
        Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
        // The shell is centered on the primary monitor, not on parentShell. For a monitor at x 0
        // that is 1920 wide and a shell 1000 wide, x = 0 + (1920 - 1000) / 2 = 460.
        Rectangle rect = shell.getBounds();
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        // The table is pinned 5 pixels inside every edge of the shell, so it follows the resizable
        // window.
        Table detailTable = new Table(shell, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        detailTable.setHeaderVisible(true);
        detailTable.setLinesVisible(true);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 5);
        formData.left = new FormAttachment(0, 5);
        formData.right = new FormAttachment(100, -5);
        formData.bottom = new FormAttachment(100, -5);
        detailTable.setLayoutData(formData);

        TableColumn entityColumn = new TableColumn(detailTable, SWT.LEFT, 0);
        entityColumn.setText("实体");
        entityColumn.setWidth(SWTUtils.zoom(400));

        TableColumn innerColumn = new TableColumn(detailTable, SWT.LEFT, 1);
        innerColumn.setText("内部节点");
        innerColumn.setWidth(SWTUtils.zoom(300));

        TableColumn propertyColumn = new TableColumn(detailTable, SWT.LEFT, 2);
        propertyColumn.setText("属性");
        propertyColumn.setWidth(SWTUtils.zoom(80));

        TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 3);
        descriptionColumn.setText("描述");
        descriptionColumn.setWidth(SWTUtils.zoom(180));

        for (RelationError errorInfo : errorInfos) {
            NodeProperty property = errorInfo.getProperty();
            GOTNode gotNode = property.getGOTNode();
            EntityNode entity = gotNode.getEntity();

            // The entity and inner node cells both show the type followed by the name in brackets,
            // e.g. type Entity and name A give Entity【A】.
            String entityInfo = String.format("%s【%s】", entity.getNodeType(), entity.getName());
            String innerInfo = String.format("%s【%s】", gotNode.getNodeType(), gotNode.getName());
            String propertyInfo = property.getName();
            TableItem item = new TableItem(detailTable, SWT.NONE);
            item.setText(new String[]{entityInfo, innerInfo, propertyInfo, errorInfo.getDescription()});
        }

    }


    public void open() {

        createContent();

        shell.open();
        Display display = shell.getDisplay();
        // Blocks the caller until the shell is disposed, dispatching events and sleeping while
        // none are queued.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }


}
