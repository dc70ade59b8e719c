/*
 * Builds a tab folder for editing a version description and the framework and layer dependencies,
 * and turns the edited rows back into Dependency objects. The constructor calls createContent,
 * which adds the optional description tab and then the dependency tab, whose table is filled by
 * the Add dialog, by initTable from a Layer.xml read in setPedestal, or by direct cell edits. Cell
 * text is the shared state: the first column's label decides which Dependency type getDependencies
 * creates, so labels written by the Add handler and initTable must begin with the same prefixes.
 * textEdit provides the digit-only in-place editor reused by subclasses.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Tabbed composite for editing framework and layer (pedestal) dependencies,
 * with an optional version description tab.
 */
public class PedestalDependencyComposite extends Composite {

	/**
	 * One row per framework or layer dependency: label, major, minor and patch version.
	 */
	private Table pedestal;
	/**
	 * Protected so subclasses can add their own tabs after createContent has built it.
	 */
	protected TabFolder tabFolder;

	/**
	 * 版本说明编辑器
	 */
	private Text versionDescEditor;

	public PedestalDependencyComposite(Composite parent, int style,
			boolean pack) {
		super(parent, style);
		this.setLayout(new GridLayout());
		// createContent is overridable and runs here, before any subclass constructor body, so
		// overrides must not rely on subclass field initializers.
		createContent(pack);
	}

	protected void createContent(boolean pack) {
		tabFolder = new TabFolder(this, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The description tab, when present, comes before the dependency tab.
		if(pack) {
			createDescriptionTab();
		}
		createPedestalTab();
	}
	

	private void createDescriptionTab() {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("版本描述");

		versionDescEditor = new Text(tabFolder,
				SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		// Starts the editor with a fill-in template of added, adjusted and removed items.
		versionDescEditor.setText("【新增】\r\n" + "1、新增xxxx；\r\n"
				+ "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n"
				+ "2、调整xxx;\r\n" + "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n"
				+ "2、删除xxx;");

		tabItem.setControl(versionDescEditor);

	}

	private void createPedestalTab() {
		TabItem dependenciesTab = new TabItem(tabFolder, SWT.NONE);
		dependenciesTab.setText("底座依赖");

		Composite dependenciesComposite = new Composite(tabFolder, SWT.NONE);
		dependenciesComposite.setLayout(new GridLayout(2, false));
		dependenciesTab.setControl(dependenciesComposite);

		pedestal = new Table(dependenciesComposite,
				SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		// The table fills the left grid column and spans five rows, while the button row sits at
		// the top of the right column.
		pedestal.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		pedestal.setHeaderVisible(true);
		pedestal.setLinesVisible(true);

		Composite topButtonComposite = new Composite(dependenciesComposite,
				SWT.NONE);
		topButtonComposite.setLayout(new RowLayout(SWT.RIGHT));
		topButtonComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, false, false));
		Button appAddBtn = new Button(topButtonComposite, SWT.PUSH);
		appAddBtn.setText("添加");
		appAddBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				AddPedestalDialog dialog = new AddPedestalDialog(
						pedestal.getShell());
				Dependency dependency = dialog.open();

				if (dependency == null) {
					return;
				}

				// Only FrameworkDependency and LayerDependency results add rows; any other type
				// and a null result add nothing.
				if (dependency instanceof FrameworkDependency) {
					FrameworkDependency frameworkDependency = (FrameworkDependency) dependency;

					TableItem item = new TableItem(pedestal, SWT.NONE);
					// This label is matched exactly by getDependencies to rebuild a
					// FrameworkDependency, so the two strings must stay identical.
					item.setText(new String[] { "框架版本",
							frameworkDependency.getMajorVersion(),
							frameworkDependency.getMinorVersion(),
							frameworkDependency.getPatchVersion(), });

				} else if (dependency instanceof LayerDependency) {
					LayerDependency layerDependency = (LayerDependency) dependency;

					// The row is created before the layer name is checked, so a name other than
					// iny or obj leaves a row with empty cells.
					TableItem item = new TableItem(pedestal, SWT.NONE);
					String layerName = layerDependency.getLayerName();
					// These labels use full-width parentheses while initTable uses ASCII ones;
					// getDependencies only checks the prefix, so both forms are read back.
					if (layerName.equals("iny")) {
						item.setText(
								new String[] {
										String.format("行业层（%s）",
												layerDependency.getNameSpace()),
										layerDependency.getMajorVersion(),
										layerDependency.getMinorVersion(),
										layerDependency.getPatchVersion(), });
					} else if (layerName.equals("obj")) {
						item.setText(
								new String[] {
										String.format("对象层（%s）",
												layerDependency.getNameSpace()),
										layerDependency.getMajorVersion(),
										layerDependency.getMinorVersion(),
										layerDependency.getPatchVersion(), });
					}

				}

			}
		});
		Button appDelBtn = new Button(topButtonComposite, SWT.PUSH);
		appDelBtn.setText("移除");
		appDelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int[] indices = pedestal.getSelectionIndices();
				pedestal.remove(indices);
			}
		});

		// Insertion order fixes the column order as label, major, minor, patch, which matches the
		// cell indices read in getDependencies.
		@SuppressWarnings("serial")
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>() {
			{
				put("依赖名称", 140);
				put("主版本", 70);
				put("次版本", 70);
				put("修订版本", 70);
			}
		};

		for (String col : columns.keySet()) {
			TableColumn column = new TableColumn(pedestal, SWT.CENTER);
			column.setText(col);
			column.setWidth(SWTUtils.zoom(columns.get(col)));
		}

		Composite buttonComposite = new Composite(dependenciesComposite,
				SWT.NONE);
		buttonComposite.setLayout(new GridLayout(1, false));

		// Version columns are edited in place; the name column is read-only
		pedestal.addListener(SWT.MouseDown, event -> {

			Point pt = new Point(event.x, event.y);
			TableItem item = pedestal.getItem(pt);

			int tmpCol = 0;

			if (item == null) {
				return;
			}

			// Finds the column whose cell bounds contain the click; column 0 and clicks outside
			// every cell open no editor.
			for (int i = 0; i < pedestal.getColumnCount(); i++) {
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

			textEdit(pedestal, item, selectCol);
		});

	}

	/**
	 * Opens an in-place numeric editor on the given cell.
	 */
	public void textEdit(Table table, TableItem item, int selectCol) {
		// The selection index is captured now so it can be restored after the edit ends. A new
		// TableEditor is created on each call, so each edit uses its own editor and key state.
		final int selectionIndex = table.getSelectionIndex();
		final TableEditor editor = new TableEditor(table);
		Control oldEditor = editor.getEditor();
		if (oldEditor != null) {
			oldEditor.dispose();
		}
		final Text changeItemText = new Text(table, SWT.CENTER);
		changeItemText.computeSize(SWT.DEFAULT, table.getItemHeight());
		editor.grabHorizontal = true;
		// Size hints come from the new Text widget.
		editor.minimumHeight = changeItemText.getSize().y;
		editor.minimumWidth = changeItemText.getSize().x;
		editor.setEditor(changeItemText, item, selectCol);

		String labelText = item.getText(selectCol);
		changeItemText.setFont(item.getFont());
		changeItemText.setText(labelText);
		// Focus plus select-all lets the first keystroke replace the old value.
		changeItemText.forceFocus();
		changeItemText.selectAll();
		changeItemText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent focusEvent) {
				// Losing focus ends the edit: the typed text is written into the cell, the Text
				// widget is disposed and the earlier row selection is restored.
				Control defaultEditor = editor.getEditor();
				editor.setEditor(defaultEditor, item, selectCol);
				String changedText = changeItemText.getText();
				String originalText = item.getText(selectCol);
				// When the typed and stored text are both empty the cell is rewritten with its own
				// text; in every other case the typed text replaces it.
				if (changedText.equals(originalText) && changedText.equals("")) {
					item.setText(selectCol, item.getText(selectCol));
				} else {
					item.setText(selectCol, changedText);
				}
				changeItemText.dispose();
				table.select(selectionIndex);
			}
		});
		// Only digits are accepted
		changeItemText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Text text = (Text) e.getSource();
				// Builds the text as it would look after the change; with "12" and "a" inserted at
				// position 2 this gives "12a", which fails the pattern and is rejected. Deleting
				// to an empty string passes because the pattern allows zero digits.
				String newText = text.getText().substring(0, e.start) + e.text
						+ text.getText().substring(e.end);
				if (!newText.matches("^\\d*$")) {
					e.doit = false;
				}
			}
		});
		// The second Enter release moves focus back to the table, ending the edit
		changeItemText.addKeyListener(new KeyAdapter() {
			// Starts false for each editor, so the first Enter release only sets it and the second
			// one leaves the editor.
			private boolean entryKeyIn = false;

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					if (entryKeyIn) {
						// Moving focus to the table fires focusLost above, which commits the
						// value.
						table.forceFocus();
					} else {
						entryKeyIn = true;
					}
				}
			}
		});
	}

	/**
	 * Returns an empty string when the description tab was not created.
	 */
	public String getDescription() {
		if (versionDescEditor == null) {
			return "";
		}

		return versionDescEditor.getText();
	}

	/**
	 * Rows are mapped by their label: an exact framework label, or an object-layer or
	 * industry-layer prefix. Rows with any other label are skipped.
	 */
	public List<Dependency> getDependencies() {

		List<Dependency> dependencies = new ArrayList<>();

		TableItem[] items = pedestal.getItems();
		for (TableItem tableItem : items) {
			String type = tableItem.getText(0);
			String majorVersion = tableItem.getText(1);
			String minorVersion = tableItem.getText(2);
			String patchVersion = tableItem.getText(3);
			if (type.equals("框架版本")) {
				dependencies.add(new FrameworkDependency(majorVersion,
						minorVersion, patchVersion));
			} else if (type.startsWith("对象层")) {
				// The namespace is taken from the registered obj layer, not from the text in the
				// row label.
				LayerDefination objLayer = ObjectContainer
						.getInstance(LayerDefinationManager.class)
						.getLayer("obj");

				dependencies.add(new LayerDependency("obj",
						objLayer.getLayerNamespace(), majorVersion,
						minorVersion, patchVersion));
			} else if (type.startsWith("行业层")) {
				LayerDefination inyLayer = ObjectContainer
						.getInstance(LayerDefinationManager.class)
						.getLayer("iny");

				dependencies.add(new LayerDependency("iny",
						inyLayer.getLayerNamespace(), majorVersion,
						minorVersion, patchVersion));
			}
		}

		return dependencies;

	}

	public void setPedestal(LayerDefination layerDefination) {

		// Looks for Layer.xml in the layer directory and falls back to the layer's model
		// directory. If neither file exists, the method returns and the table keeps its rows.
		String layerPath = layerDefination.getLayerDir();
		File layerConfigFile = new File(layerPath, "Layer.xml");
		if (!layerConfigFile.isFile() || !layerConfigFile.exists()) {
			layerConfigFile = new File(layerDefination.getLayerModelDir(),
					"Layer.xml");
		}

		if (!layerConfigFile.exists()) {
			return;
		}

		Element root = FileUtils
				.readFileToDocument(layerConfigFile)
				.getRootElement();
		Element dependencies = root.element("dependencies");
		initTable(dependencies);

	}

	protected void initTable(Element dependencies) {
		// Clears first, so reloading replaces the rows and never appends to them; a null element
		// leaves the table empty.
		pedestal.removeAll();

		if (dependencies != null) {

			// dom4j returns only the first frameworkDependency child, so at most one framework row
			// is created.
			Element frameworkDependency = dependencies.element("frameworkDependency");
			if (frameworkDependency != null) {
				TableItem item = new TableItem(pedestal, SWT.NONE);
				String majorVersion = frameworkDependency
						.elementText("majorVersion");
				String minorVersion = frameworkDependency
						.elementText("minorVersion");
				String patchVersion = frameworkDependency
						.elementText("patchVersion");
				item.setText(new String[] { "框架版本", majorVersion, minorVersion,
						patchVersion });
			}

			List<Element> layerDependencies = dependencies
					.elements("layerDependency");
			for (Element layerDependency : layerDependencies) {
				String layer = layerDependency.elementText("layer");
				String type = "";
				if ("obj".equals(layer)) {
					type = "对象层";
				} else if ("iny".equals(layer)) {
					type = "行业层";
				} else {
					// Layers other than obj and iny are skipped and get no row.
					continue;
				}
				TableItem item = new TableItem(pedestal, SWT.NONE);
				String majorVersion = layerDependency.elementText("majorVersion");
				String minorVersion = layerDependency.elementText("minorVersion");
				String patchVersion = layerDependency.elementText("patchVersion");
				// The label becomes the layer prefix with the namespace in ASCII parentheses, for
				// example obj with namespace ns gives the object-layer label followed by "(ns)".
				item.setText(new String[] { type + "("
						+ layerDependency.elementText("nameSpace") + ")",
						majorVersion, minorVersion,
						patchVersion });
			}

		}
	}

}
