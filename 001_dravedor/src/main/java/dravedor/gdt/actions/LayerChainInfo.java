/*
 * Opens a window that shows the layer chain: a table of the fixed base layers and, below it, a
 * tree of solutions with their plugins and optional extension. run creates the shell, fills the
 * table and then the tree, and finally passes the shell to showInScreenCenter. The order matters
 * because the tree's layout is attached to the table, and the layer manager field is set before
 * the table rows are loaded. All data comes from managers obtained through ObjectContainer.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 菜单：层链信息
 */
public class LayerChainInfo extends WorkbenchWindowActionDelegateAdapter {
	
	// 窗口
	private Shell shell;

	// 基础层列表
	private Table pedestal;
	
	// 应用树
	private Tree tree;
	
	// 字体
	private Font font;
	
	// 层链管理器
	private LayerDefinationManager layerDefinationManager;
	
	/**
	 * The font is created once per action delegate and shared by every window it opens; only the
	 * base layer table is given this font.
	 */
	public LayerChainInfo() {
		font = new Font(Display.getCurrent(), "微软雅黑", 9, SWT.NORMAL);
	}
	
	/**
	 * Each call builds a new shell and its widgets, replacing the shell, pedestal and tree fields
	 * from any earlier call.
	 */
	@Override
	public void run(IAction action) {
		
		Display display = Display.getCurrent();
		// The active shell is the parent, and the style flags give close, minimize and resize
		// buttons but no maximize button.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		shell.setText("层链信息");
		shell.setLayout(new FormLayout());
		// The 650 by 500 size goes through SWTUtils.zoom, like every pixel size in this class.
		shell.setSize(SWTUtils.zoom(650), SWTUtils.zoom(500));
		
		
		// The table must be built first, because the tree's FormData refers to the pedestal
		// widget.
		buildPedestalLayerTable();
		buildSolutionLayerTree();
		
		showInScreenCenter(shell);
	}
	
	/**
	 * 创建并初始化基础层列表
	 */
	private void buildPedestalLayerTable() {
		
		pedestal = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		pedestal.setHeaderVisible(true);
		pedestal.setLinesVisible(false);
		
		FormData formData = new FormData();
		// The table is inset 5 from the left, right and top edges, and its bottom sits at 25
		// percent of the shell height, so it fills the top quarter.
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		formData.bottom = new FormAttachment(25);
		pedestal.setLayoutData(formData);
		pedestal.setFont(font);
		
		TableColumn layerName = new TableColumn(pedestal, SWT.NONE);
		layerName.setText("层名");
		layerName.setWidth(SWTUtils.zoom(180));
		
		TableColumn layerSpace = new TableColumn(pedestal, SWT.NONE);
		layerSpace.setText("层空间");
		layerSpace.setWidth(SWTUtils.zoom(100));
		
		TableColumn layerLabel = new TableColumn(pedestal, SWT.NONE);
		layerLabel.setText("层标签");
		layerLabel.setWidth(SWTUtils.zoom(100));

		TableColumn LayerDeployMode = new TableColumn(pedestal, SWT.CENTER);
		LayerDeployMode.setText("部署模式");
		LayerDeployMode.setWidth(SWTUtils.zoom(60));
		
		TableColumn currentVersion = new TableColumn(pedestal, SWT.NONE);
		currentVersion.setText("当前版本");
		currentVersion.setWidth(SWTUtils.zoom(80));
		
		// loadPedestal reads this field, so it must be set before the calls below.
		layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);

		// Rows appear in this fixed sys, obj, iny, ent order; any layer that is missing is
		// skipped, so the table can have fewer than four rows.
		loadPedestal("sys", "系统层(sys)");
		loadPedestal("obj", "对象层(obj)");
		loadPedestal("iny", "行业层(iny)");
		loadPedestal("ent", "企业层(ent)");
	}
	
	/**
	 * 加载基础层列表
	 * @param layerId
	 * @param layerName
	 */
	private void loadPedestal(String layerId, String layerName) {
		
		// Two guards: a row is added only when the layer exists and getLayer also returns a
		// non-null definition.
		if (!layerDefinationManager.layerExists(layerId)) {
			return;
		}
		
		LayerDefination pedestalInfo = layerDefinationManager.getLayer(layerId);
		
		if (pedestalInfo == null) {
			return;
		}
		
		TableItem tableItem = new TableItem(pedestal, SWT.NONE);
		tableItem.setText(0, layerName);
		tableItem.setText(1, pedestalInfo.getLayerNamespace());
		tableItem.setText(2, pedestalInfo.getLayerLabel());
		// Only the Package deployment mode is labelled 二进制; every other mode is labelled 源码.
		tableItem.setText(3, pedestalInfo.getDeploymentMode().equals(LayerDeploymentMode.Package) ? "二进制" : "源码");
		tableItem.setText(4, pedestalInfo.getLayerVersion());        
	}
	
	/**
	 * 创建并初始化应用树
	 */
	private void buildSolutionLayerTree() {
		
		tree = new Tree(shell, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(false);

		FormData formData = new FormData();
		// The tree shares the table's left and right edges, starts 5 below the table and ends 5
		// above the shell bottom, filling the rest of the window.
		formData.left = new FormAttachment(pedestal, 0, SWT.LEFT);
		formData.right = new FormAttachment(pedestal, 0, SWT.RIGHT);
		formData.top = new FormAttachment(pedestal, SWTUtils.zoom(5), SWT.BOTTOM);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
		tree.setLayoutData(formData);
		
		TreeColumn solutionName = new TreeColumn(tree, SWT.NONE);
		solutionName.setText("应用/插件");
		solutionName.setWidth(SWTUtils.zoom(180));
		
		TreeColumn solutionId = new TreeColumn(tree, SWT.NONE);
		solutionId.setText("编号");
		solutionId.setWidth(SWTUtils.zoom(200));

		TreeColumn solutionDeployMode = new TreeColumn(tree, SWT.CENTER);
		solutionDeployMode.setText("部署模式");
		solutionDeployMode.setWidth(SWTUtils.zoom(60));

		TreeColumn solutionCurrentVersion = new TreeColumn(tree, SWT.NONE);
		solutionCurrentVersion.setText("当前版本");
		solutionCurrentVersion.setWidth(SWTUtils.zoom(80));
		
		// 应用管理器
		SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);

		// 插件管理器
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		
		// 扩展管理器
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		
		// Each solution becomes a top-level item; its children are its plugins, followed by at
		// most one extension item.
		List<SolutionDefinition> solutionDefinitions = solutionManager.getSolutions();
		
		for (SolutionDefinition solutionDefinition : solutionDefinitions) {
			
			// 应用	
			TreeItem solutionItem = new TreeItem(tree, SWT.NONE);
			solutionItem.setImage(Images.getIcon("layer/Lyr.png"));
			// If the label is blank (null, empty or only whitespace, by StringUtils.isNotBlank),
			// the name is shown instead; for example, a label of "  " shows the solution name.
			solutionItem.setText(0, StringUtils.isNotBlank(solutionDefinition.getSolutionLabel()) ? solutionDefinition.getSolutionLabel() : solutionDefinition.getSolutionName());
			solutionItem.setText(1, solutionDefinition.getSolutionName());
			solutionItem.setText(2, solutionDefinition.getDeploymentMode().equals(SolutionDeploymentMode.Package) ? "二进制" : "源码");
			solutionItem.setText(3, solutionDefinition.getSolutionVersion());
			
			// 应用插件
			List<SolutionPluginDefinition> solutionPlugins = pluginManager.getSolutionPlugins(solutionDefinition.getSolutionName());
			for (SolutionPluginDefinition pluginInfo : solutionPlugins) {
				TreeItem pluginItem = new TreeItem(solutionItem, SWT.NONE);
				pluginItem.setImage(Images.getIcon("layer/Plg.png"));
				pluginItem.setText(0, StringUtils.isNotBlank(pluginInfo.getLabel()) ? pluginInfo.getLabel() : pluginInfo.getName());
				pluginItem.setText(1, pluginInfo.getName());
				pluginItem.setText(2, pluginInfo.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package) ? "二进制" : "源码");
				pluginItem.setText(3, pluginInfo.getVersion());
			}
			
			// 应用扩展
			SolutionExtensionDefinition extInfo = extensionManager.getSolutionExtension(solutionDefinition.getSolutionName());
			// The extension is optional; a null result adds no child item.
			if (extInfo != null) {
				
				TreeItem extItem = new TreeItem(solutionItem, SWT.NONE);
				extItem.setImage(Images.getIcon("layer/Ext.png"));
				extItem.setText(0, "应用扩展");
				// An extension has no identifier of its own, so the id column is left empty.
				extItem.setText(1, "");
				extItem.setText(2, extInfo.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Package) ? "二进制" : "源码");
				extItem.setText(3, extInfo.getExtensionVersion());
			}
		}
	}
}
