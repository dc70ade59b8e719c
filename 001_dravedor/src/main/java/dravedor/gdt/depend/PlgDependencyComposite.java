/*
 * Extends the inherited dependency editor with one more tab that lists solution-plugin
 * dependencies in a table, one row per dependency. Rows come from three places: the add dialog,
 * the `solutionPluginDependency` elements of a dependencies XML element (`initTable`), or a
 * plugin's `ApplicationPlugin.xml` (`setPlugin`, which funnels into `initTable`). Rows leave
 * through `getDependencies`, which turns them back into `SolutionPluginDependency` objects after
 * the inherited ones. All of these paths rely on one fixed column order: solution name, plugin
 * name, then major, minor and patch version at indices 0 to 4.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PlgDependencyComposite extends AppDependencyComposite {

    /**
     * Assigned in `createContent`, so `getDependencies` and `initTable` need that method to have
     * run before they are called.
     */
    protected Table plgTable;

    public PlgDependencyComposite(Composite parent, int style, boolean pack) {
        super(parent, style, pack);
    }

    @Override
    protected void createContent(boolean pack) {
        // The plugin tab is appended to `tabFolder` after whatever tabs the inherited content has
        // already added.
        super.createContent(pack);

        TabItem appDependenciesTab = new TabItem(tabFolder, SWT.NONE);
        appDependenciesTab.setText("插件依赖");

        Composite appDependenciesComposite = new Composite(tabFolder, SWT.NONE);
        appDependenciesComposite.setLayout(new GridLayout(2, false));
        appDependenciesTab.setControl(appDependenciesComposite);

        // `SWT.MULTI` lets several rows be selected, and the remove button deletes all of them at
        // once.
        plgTable = new Table(appDependenciesComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        plgTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        plgTable.setHeaderVisible(true);
        plgTable.setLinesVisible(true);

        Composite topButtonComposite = new Composite(appDependenciesComposite, SWT.NONE);
        topButtonComposite.setLayout(new RowLayout(SWT.RIGHT));
        topButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        Button appAddBtn = new Button(topButtonComposite, SWT.PUSH);
        appAddBtn.setText("添加");
        appAddBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                AddPlgDialog dialog = new AddPlgDialog(plgTable.getShell());
                Dependency dependency = dialog.open();
                // A cancelled dialog yields null, and the table is left unchanged.
                if (dependency == null) {
                    return;
                }
                // Only `SolutionPluginDependency` results become rows, and any other `Dependency`
                // type is ignored; the texts are written in column order 0 to 4.
                if (dependency instanceof SolutionPluginDependency) {
                    SolutionPluginDependency solutionPluginDependency = (SolutionPluginDependency) dependency;
                    TableItem item = new TableItem(plgTable, SWT.NONE);
                    item.setText(new String[] { solutionPluginDependency.getSolutionName(), solutionPluginDependency.getSolutionPluginName(),
                            solutionPluginDependency.getMajorVersion(), solutionPluginDependency.getMinorVersion(),
                            solutionPluginDependency.getPatchVersion() });
                }
            }
        });
        Button appDelBtn = new Button(topButtonComposite, SWT.PUSH);
        appDelBtn.setText("移除");
        appDelBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // With nothing selected the index array is empty, so no row is removed.
                int[] indices = plgTable.getSelectionIndices();
                plgTable.remove(indices);
            }
        });

        // A `LinkedHashMap` keeps insertion order, so the columns are created in the 0 to 4 order
        // that the rest of the class indexes by; each width is scaled through `SWTUtils.zoom`.
        LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>() {
            {
                put("应用编号", 100);
                put("插件编号", 100);
                put("主版本", 50);
                put("次版本", 50);
                put("修订版本", 60);
            }
        };

        for (Iterator<String> iterator = columns.keySet().iterator(); iterator.hasNext();) {
            String col = iterator.next();
            TableColumn column = new TableColumn(plgTable, SWT.CENTER);
            column.setText(col);
            column.setWidth(SWTUtils.zoom(columns.get(col)));
        }

        // Hit-tests the clicked row, then finds the column whose cell bounds contain the point;
        // for example, a click inside the third cell gives `i` = 2, and `textEdit` edits the major
        // version.
        plgTable.addListener(SWT.MouseDown, (event) -> {
            Point pt = new Point(event.x, event.y);
            final TableItem item = plgTable.getItem(pt);
            int tmpCol = 0;
            if (item == null) {
                return;
            }

            for (int i = 0; i < plgTable.getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if (rect.contains(pt)) {
                    tmpCol = i;
                    break;
                }

            }
            final int selectCol = tmpCol;
            // Column 0 stays read-only; a click that lands in no cell's bounds also leaves
            // `tmpCol` at 0, so it does not start an edit.
            if (selectCol == 0) {
                return;
            }
            textEdit(plgTable, item, selectCol);
        });

    }

    @Override
    public List<Dependency> getDependencies() {
        // The inherited dependencies come first and plugin rows are appended in table order; cell
        // texts are taken as they stand, so edited or blank versions pass through unchecked.
        List<Dependency> dependencies = super.getDependencies();
        for (TableItem tableItem : plgTable.getItems()) {
            String solutionName = tableItem.getText(0);
            String pluginId = tableItem.getText(1);
            String majorVersion = tableItem.getText(2);
            String minorVersion = tableItem.getText(3);
            String patchVersion = tableItem.getText(4);
            dependencies.add(new SolutionPluginDependency(solutionName, pluginId, majorVersion, minorVersion, patchVersion));
        }
        return dependencies;
    }

    @Override
    protected void initTable(Element dependencies) {
        // The inherited part receives the same element; `removeAll` keeps a reload from
        // duplicating rows, and a null element leaves the plugin table empty.
        super.initTable(dependencies);
        plgTable.removeAll();
        if (dependencies != null) {
            List<Element> solutionPluginDependencies = dependencies.elements("solutionPluginDependency");
            for (Element solutionPluginDependencu : solutionPluginDependencies) {
                String solutionName = solutionPluginDependencu.elementText("solutionName");
                String solutionPluginName = solutionPluginDependencu.elementText("solutionPluginName");
                TableItem item = new TableItem(plgTable, SWT.NONE);
                String majorVersion = solutionPluginDependencu.elementText("majorVersion");
                String minorVersion = solutionPluginDependencu.elementText("minorVersion");
                String patchVersion = solutionPluginDependencu.elementText("patchVersion");
                item.setText(new String[] { solutionName, solutionPluginName, majorVersion, minorVersion, patchVersion });
            }
        }
    }

    public void setPlugin(SolutionPluginDefinition solutionPluginDefinition) {
        // Looks first for `ApplicationPlugin.xml` in the plugin directory and then under its
        // `model` subfolder; a directory with that name also falls through to the `model` path.
        String solutionPluginDir = solutionPluginDefinition.getSolutionPluginDir();
        File modelDir = new File(solutionPluginDir, "model");
        File solutionPluginConfigFile = new File(solutionPluginDir, "ApplicationPlugin.xml");
        if (!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()) {
            solutionPluginConfigFile = new File(modelDir, "ApplicationPlugin.xml");
        }
        // If neither file exists, the method returns with the current rows left in place rather
        // than cleared.
        if (!solutionPluginConfigFile.exists()) {
            return;
        }

        Element root = FileUtils.readFileToDocument(solutionPluginConfigFile).getRootElement();
        // If there is no `dependencies` child, null reaches `initTable`, which clears the plugin
        // table.
        Element dependencies = root.element("dependencies");
        initTable(dependencies);
    }

}
