/*
 * Shows a confirmation dialog listing the database tables the caller passes in, with a row count
 * for each, and asks whether to delete them. The constructor reads the connection settings from
 * the model element, opens a JDBC connection through the inner DatabaseConnection class, and fills
 * tableNameMaps with one count per table. open() then builds the window and blocks in the SWT
 * event loop until the window is disposed. It returns the flag that the confirm and cancel buttons
 * set. The details button shows or hides a sorted table of the counts and resizes the window to
 * fit.
 */
package dravedor.gdt.page;

import dravedor.gdt.util.SWTUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** 
 * 清除多余表操作确认界面
 */
public class CleanTableConfirmPage {

	private Shell shell;
	private Shell parentShell;
	
	/**
	 * A SQLException from connecting or from any count is caught outside the loop, so the map
	 * keeps only the tables counted before the failure. The label and the detail table both show
	 * that map.
	 */
	public CleanTableConfirmPage(Shell parentShell,List<String> tables,Element model) {
		this.parentShell = parentShell;
		// Each setting is the trimmed text of a direct child Property element, matched by its name
		// attribute.
		String username = ((Element) model.selectSingleNode("./Property[@name='database.username']")).getTextTrim();
		String password = ((Element) model.selectSingleNode("./Property[@name='database.password']")).getTextTrim();
		String url = ((Element) model.selectSingleNode("./Property[@name='database.url']")).getTextTrim();
		DatabaseConnection databaseConnection = null;
		try {
			databaseConnection = new DatabaseConnection(url, username, password);
			databaseConnection.connect();
			for (String tableName : tables) {
				long recordCount = databaseConnection.getTableRecordCount(tableName);
				// tableNameMaps is initialised by its field initializer before this body runs,
				// even though it is declared further down.
				tableNameMaps.put(tableName, recordCount);
			}
		} catch (SQLException e) {
		} finally {
			try {
				// If connect() failed, connection is still null, and close() skips it.
				databaseConnection.close();
			} catch (SQLException e) {}
		}
	}
	
	/**
	 * Stays false unless confirm is pressed, so closing the window with its title-bar button also
	 * returns false.
	 */
	private boolean result = false;
	
	/**
	 * Blocks the caller until the shell is disposed, so it must run on the SWT display thread.
	 */
	public boolean open() {
		createContent();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	protected void createContent() {
	    shell = new Shell(parentShell, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
	    shell.setText("清除确认");
	    shell.setLayout(new FormLayout());
	    shell.setSize(SWTUtils.zoom(320), SWTUtils.zoom(150));
	    Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
	    Rectangle rect = shell.getBounds();
	    // Centres the shell on the primary monitor. For example, with a monitor at x 0 that is
	    // 1920 wide and a shell 320 wide, x = (1920 - 320) / 2 = 800.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    shell.setLocation(x, y);
	    
	    Label label = new Label(shell, SWT.CENTER | SWT.WRAP);
	    // Counts only the tables with at least one row. For example, {a=0, b=5, c=12} yields "3
	    // tables, 2 with data".
	    long recordCount = tableNameMaps.values().stream().filter(count->count>0).count();
	    label.setText(String.format("数据库存在%d张表GOT不存在（其中%d张表存在数据），是否删除这些多余表，多余表清单查看详情", tableNameMaps.size(),recordCount));
	    FormData form = new FormData();
	    form.left = new FormAttachment(0, SWTUtils.zoom(20));
	    form.right = new FormAttachment(100, SWTUtils.zoom(-20));
	    form.top = new FormAttachment(0, SWTUtils.zoom(20));
	    label.setLayoutData(form);
	   
	    
	    // The three buttons share three equal-width grid columns. The composite is attached only
	    // to the right edge and to the bottom of the label.
	    Composite cp = new Composite(shell, SWT.NONE);
	    cp.setLayout(new GridLayout(3,true));
	    form = new FormData();
	    form.right = new FormAttachment(100, SWTUtils.zoom(-10));
	    form.top = new FormAttachment(label, SWTUtils.zoom(10), SWT.BOTTOM);
	    cp.setLayoutData(form);
	    Button ok = new Button(cp, SWT.PUSH);
	    ok.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    ok.setText("确认");
	    Button cacel = new Button(cp, SWT.PUSH);
	    cacel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    cacel.setText("取消");
	    
	    Button more = new Button(cp, SWT.PUSH);
	    more.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    more.setText("详情>>");
	    
	    
	    // The table is attached below the buttons and to the shell's bottom edge, so it only gets
	    // real height after the details button enlarges the shell to 300.
	    final Table table = new Table(shell, SWT.BORDER);
	    form = new FormData();
	    form.top = new FormAttachment(cp, SWTUtils.zoom(10), SWT.BOTTOM);
	    form.left = new FormAttachment(0, SWTUtils.zoom(10));
	    form.right = new FormAttachment(100, SWTUtils.zoom(-10));
	    form.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
	    table.setLayoutData(form);
	    table.setVisible(false);
	    // 设置表头是否可见
	    table.setHeaderVisible(true);
	    TableColumn column1 = new TableColumn(table, SWT.NULL);
	    column1.setText("表名");
	    column1.setWidth(SWTUtils.zoom(200));
	    TableColumn column2 = new TableColumn(table, SWT.NULL);
	    column2.setText("记录数");
	    column2.setWidth(SWTUtils.zoom(60));
	    
	    // 先按记录数降序排后按表名升序排
	    tableNameMaps.entrySet().stream().sorted((o1,o2)->{
	    	// Long values are compared with equals, not ==, because they are boxed. For example,
	    	// {a=0, b=5, c=5} lists b, c, a: higher counts come first, and equal counts fall back
	    	// to name order.
	    	if(o1.getValue().equals(o2.getValue())) {
				return o1.getKey().compareTo(o2.getKey());
			}
			return o2.getValue().compareTo(o1.getValue());
	    	}).forEach(tableName->{
	    		TableItem tableItem = new TableItem(table, SWT.NULL);
		    	tableItem.setText(0, tableName.getKey());
		    	tableItem.setText(1, tableName.getValue()+"");
	    	});
	    
	    // Setting result before shell.close() matters: closing disposes the shell, which ends the
	    // loop in open() and returns result.
	    ok.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent arg0) {
	            result = true;   
	            shell.close();
	        }
	    });
	    cacel.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent arg0) {
	            result = false;   
	            shell.close();
	        }
	    });
	    more.addSelectionListener(new SelectionAdapter() {
	    	
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		// Toggles the detail table, switching between the collapsed height of 150 and the
	    		// expanded height of 300 (both scaled by zoom).
	    		if(table.isVisible()) {
	    			table.setVisible(false);
	    			more.setText("详情>>");
	    			shell.setSize(SWTUtils.zoom(320), SWTUtils.zoom(150));
	    		}else {	    			
	    			table.setVisible(true);
	    			more.setText("<<隐藏");
	    			shell.setSize(SWTUtils.zoom(320), SWTUtils.zoom(300));
	    		}
	    	}
		});
	}
	
	/** 
	 * 缓存数据库表及其记录数
	 */
	private  Map<String,Long> tableNameMaps = new HashMap<>();
	
    /**
     * Holds the credentials until connect() is called. connection stays null before then, and
     * getTableRecordCount needs it set.
     */
    class DatabaseConnection {
        private String url;
        private String user;
        private String password;
        private Connection connection;

        public DatabaseConnection(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        // 获取数据库连接
        public void connect() throws SQLException {
            connection = DriverManager.getConnection(url, user, password);
        }

        // 关闭连接
        public void close() throws SQLException {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        }
        
        /** 
         * 获取数据库表的记录数
         * @param tableName
         * @return 记录数
         * @throws SQLException
         */
        public long getTableRecordCount(String tableName) throws SQLException {
            // COUNT(*) returns a single row, so the method falls back to 0 only if the driver
            // returns no row at all.
            String sql = "SELECT COUNT(*) FROM " + tableName;
            try (PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            }
            return 0;
        }
    }
}
