/*
 * Shows a solution dependency tab in the superclass's tab folder, after its tabs, as a table of
 * one row per solution with name and three version parts. The Add button takes a row from an
 * AddSolutionDialog, Remove deletes the selected rows, and clicks on version cells open the
 * inherited numeric in-place editor. setSolution loads a solution's Application.xml and calls the
 * overridden initTable, which refills the inherited pedestal table and then this table.
 * getDependencies returns the superclass's list with one SolutionDependency per row appended.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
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

/**
 * Adds an application (solution) dependency tab to the pedestal dependency
 * composite.
 */
public class AppDependencyComposite extends PedestalDependencyComposite {

	/**
	 * One row per solution dependency; cells 0 to 3 hold name, major, minor and patch version, the
	 * order that getDependencies and initTable rely on.
	 */
	private Table appTable;

	public AppDependencyComposite(Composite parent, int style, boolean pack) {
		super(parent, style, pack);
	}

	/**
	 * Runs from the superclass constructor, so tabFolder already exists here. Calling super first
	 * places the app tab after the description and pedestal tabs.
	 */
	@Override
	protected void createContent(boolean pack) {
		super.createContent(pack);
		createAppTab();
	}

	private void createAppTab() {
		TabItem appDependenciesTab = new TabItem(tabFolder, SWT.NONE);
		appDependenciesTab.setText("应用依赖");

		Composite appDependenciesComposite = new Composite(tabFolder, SWT.NONE);
		appDependenciesComposite.setLayout(new GridLayout(2, false));
		appDependenciesTab.setControl(appDependenciesComposite);

		appTable = new Table(appDependenciesComposite,
				SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		appTable.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		appTable.setHeaderVisible(true);
		appTable.setLinesVisible(true);

		Composite topButtonComposite = new Composite(
				appDependenciesComposite, SWT.NONE);
		topButtonComposite.setLayout(new RowLayout(SWT.RIGHT));
		topButtonComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, false, false));
		Button appAddBtn = new Button(topButtonComposite, SWT.PUSH);
		appAddBtn.setText("添加");
		appAddBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				AddSolutionDialog dialog = new AddSolutionDialog(
						appTable.getShell());
				Dependency dependency = dialog.open();

				// A null dialog result adds nothing, and a result that is not a SolutionDependency
				// is ignored too.
				if (dependency == null) {
					return;
				}

				if (dependency instanceof SolutionDependency) {
					SolutionDependency solutionDependency = (SolutionDependency) dependency;

					TableItem item = new TableItem(appTable, SWT.NONE);
					item.setText(new String[] {
							solutionDependency.getSolutionName(),
							solutionDependency.getMajorVersion(),
							solutionDependency.getMinorVersion(),
							solutionDependency.getPatchVersion(), });

				}

			}
		});
		Button appDelBtn = new Button(topButtonComposite, SWT.PUSH);
		appDelBtn.setText("移除");
		appDelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected the index array is empty and no rows are removed.
				int[] indices = appTable.getSelectionIndices();
				appTable.remove(indices);
			}
		});

		// LinkedHashMap keeps insertion order, so columns are created as name, major, minor,
		// patch, lining up with cell indices 0 to 3. Widths go through SWTUtils.zoom before use.
		@SuppressWarnings("serial")
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>() {
			{
				put("应用编号", 140);
				put("主版本", 70);
				put("次版本", 70);
				put("修订版本", 70);
			}
		};

		for (String col : columns.keySet()) {
			TableColumn column = new TableColumn(appTable, SWT.CENTER);
			column.setText(col);
			column.setWidth(SWTUtils.zoom(columns.get(col)));
		}

		// Version columns are edited in place; the name column is read-only
		appTable.addListener(SWT.MouseDown, event -> {

			Point pt = new Point(event.x, event.y);
			TableItem item = appTable.getItem(pt);

			// If the click falls inside no cell's bounds, tmpCol stays 0 and the click is handled
			// like one on the read-only name column.
			int tmpCol = 0;

			if (item == null) {
				return;
			}

			for (int i = 0; i < appTable.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);

				if (rect.contains(pt)) {
					tmpCol = i;
					break;
				}

			}
			final int selectCol = tmpCol;

			if (selectCol == 0) {
				return;
			}

			textEdit(appTable, item, selectCol);
		});

	}

	@Override
	public List<Dependency> getDependencies() {
		// Pedestal dependencies come first in the returned list and solution rows follow in table
		// order.
		List<Dependency> dependencies = super.getDependencies();

		for (TableItem tableItem : appTable.getItems()) {
			String solutionName = tableItem.getText(0);
			String majorVersion = tableItem.getText(1);
			String minorVersion = tableItem.getText(2);
			String patchVersion = tableItem.getText(3);
			dependencies.add(new SolutionDependency(solutionName,
					majorVersion, minorVersion, patchVersion));
		}

		return dependencies;
	}

	@Override
	protected void initTable(Element dependencies) {

		// The super call clears and refills the pedestal table, and this table is then cleared. A
		// null element therefore leaves both tables empty.
		super.initTable(dependencies);

		appTable.removeAll();

		if (dependencies != null) {
			List<Element> solutionDependencies = dependencies
					.elements("solutionDependency");
			// Each solutionDependency child becomes one row; rows keep the document's order.
			for (Element solutionDependency : solutionDependencies) {
				String solutionName = solutionDependency
						.elementText("solutionName");
				TableItem item = new TableItem(appTable, SWT.NONE);
				String majorVersion = solutionDependency
						.elementText("majorVersion");
				String minorVersion = solutionDependency
						.elementText("minorVersion");
				String patchVersion = solutionDependency
						.elementText("patchVersion");
				item.setText(new String[] { solutionName, majorVersion,
						minorVersion, patchVersion });
			}

		}

	}

	/**
	 * Looks for Application.xml in the solution directory first and then in its model
	 * subdirectory. If neither exists, the method returns and both tables keep their current rows.
	 * Otherwise the root's dependencies element feeds initTable.
	 */
	public void setSolution(SolutionDefinition solutionDefinition) {

		File solutionDir = new File(solutionDefinition.getSolutionDir());
		File modelDir = new File(solutionDir, "model");
		File solutionConfigFile = new File(solutionDir, "Application.xml");
		if (!solutionConfigFile.exists()) {
			solutionConfigFile = new File(modelDir, "Application.xml");
		}
		if (!solutionConfigFile.exists()) {
			return;
		}

		Element root = FileUtils
				.readFileToDocument(solutionConfigFile)
				.getRootElement();
		Element dependencies = root.element("dependencies");
		initTable(dependencies);

	}
}
