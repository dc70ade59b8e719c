/*
 * Shows a flat PedestalTreeNode[] as checkbox rows, with one column per node property and a status
 * column that also carries an icon. The content provider accepts only a PedestalTreeNode[] input
 * and reports no children, so every row is top level. Checking or unchecking a row that is not
 * Forbidden gives every row the same check state and sets every row's status to Preparation when
 * checked or Normal when unchecked, then refreshes the labels. The font and the four status icons
 * are created once per viewer when it is constructed.
 */
package dravedor.gdt.actions.os.ui;

import dravedor.gdt.actions.os.pojo.PedestalTreeNode;
import dravedor.gdt.actions.os.pojo.PedestalTreeNode.Status;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

/**
 * 底座各层信息的复选树表格
 *
 */
public class PedestalTreeViewer extends CheckboxTreeViewer {
	
	/**
	 * Display.getCurrent() is non-null only on the UI thread, so the viewer must be constructed
	 * there.
	 */
	private Font font = new Font(Display.getCurrent(), "微软雅黑", 9, SWT.NORMAL);
	
	/**
	 * Status icons are 20 pixels on each side, passed through SWTUtils.zoom.
	 */
	private Image forbidden = Images.loadImage("/osRemoteUpdate/forbidden.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
	
	private Image preparation = Images.loadImage("/osRemoteUpdate/preparation.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
	
	private Image syncing = Images.loadImage("/osRemoteUpdate/syncing.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
	
	private Image finish = Images.loadImage("/osRemoteUpdate/finish.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
	
	public PedestalTreeViewer(Composite parent, int style) {
		super(parent, style);
		FontData fontData = font.getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		Tree tree = this.getTree();
		// The header is hidden, so the column titles set below are not displayed.
		tree.setHeaderVisible(false);
		tree.setFont(font);
		
		// Columns appear in the order they are created: layer, namespace, label, deployment form,
		// local version, remote version, status and remark.
		TreeViewerColumn layer = new TreeViewerColumn(this, SWT.CENTER);
		layer.getColumn().setText("层");
		layer.getColumn().setWidth(SWTUtils.zoom(100));
		layer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getLayerName();
				}
				// Elements that are not PedestalTreeNode fall back to toString, and null becomes
				// an empty string. The other text columns repeat this rule.
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn name = new TreeViewerColumn(this, SWT.CENTER);
		name.getColumn().setText("命名空间");
		name.getColumn().setWidth(SWTUtils.zoom(80));
		name.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getName();
				}
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn label = new TreeViewerColumn(this, SWT.CENTER);
		label.getColumn().setText("标签");
		label.getColumn().setWidth(SWTUtils.zoom(80));
		label.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getLabel();
				}
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn style2 = new TreeViewerColumn(this, SWT.CENTER);
		style2.getColumn().setText("部署形式");
		style2.getColumn().setWidth(SWTUtils.zoom(100));
		style2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					// A source deployment shows "源码", and anything else shows "二进制".
					return pedestalTreeNode.isSourceDeploy() ? "源码" : "二进制";
				}
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn version = new TreeViewerColumn(this, SWT.CENTER);
		version.getColumn().setText("本地版本");
		version.getColumn().setWidth(SWTUtils.zoom(80));
		version.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getLocalVersion();
				}
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn remoteVersion = new TreeViewerColumn(this, SWT.CENTER);
		remoteVersion.getColumn().setText("远程版本");
		remoteVersion.getColumn().setWidth(SWTUtils.zoom(80));
		remoteVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					// The remote version comes from the node's getOSVersion.
					return pedestalTreeNode.getOSVersion();
				}
				return element == null ? "" : element.toString();
			}
		});
		
		TreeViewerColumn status = new TreeViewerColumn(this, SWT.CENTER);
		status.getColumn().setText("状态");
		status.getColumn().setWidth(SWTUtils.zoom(70));
		status.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getStatus().getName();
				}
				return element == null ? "" : element.toString();
			}
			
			@Override
			public Image getImage(Object element) {
				if (element instanceof PedestalTreeNode) {
					// Forbidden and Fail share the forbidden icon, and Preparation, Syncing and
					// Finish each have their own. Normal, and any status not listed, reach the
					// final return null and show no icon.
					Status status = ((PedestalTreeNode)element).getStatus();
					if(status == Status.Forbidden || status == Status.Fail){
						return forbidden;
					}else if(status == Status.Preparation){
						return preparation;
					}else if(status == Status.Syncing){
						return syncing;
					}else if(status == Status.Finish){
						return finish;
					}else if(status == Status.Normal){
					}
				}
				return null;
			}
		});
		
		TreeViewerColumn remark = new TreeViewerColumn(this, SWT.LEFT);
		remark.getColumn().setText("备注");
		remark.getColumn().setWidth(SWTUtils.zoom(180));
		remark.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof PedestalTreeNode) {
					PedestalTreeNode pedestalTreeNode = (PedestalTreeNode) element;
					return pedestalTreeNode.getRemark();
				}
				return element == null ? "" : element.toString();
			}
		});
		// The provider is flat: getChildren is always empty and hasChildren is always false.
		this.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				return new Object[] {};
			}
			
			@Override
			public Object getParent(Object element) {
				return null;
			}
			
			@Override
			public boolean hasChildren(Object element) {
				return false;
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Any input other than a PedestalTreeNode[], including null, yields no rows.
				return (inputElement instanceof PedestalTreeNode[]) ? ((PedestalTreeNode[])inputElement) : new Object[] {};
			}
			
			@Override
			public void dispose() {}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
		
		this.addCheckStateListener(event ->{
			PedestalTreeNode pedestalTreeNode = (PedestalTreeNode)event.getElement();
			// A click on a Forbidden row leaves every row's state and status as they were.
			if(pedestalTreeNode.getStatus() == Status.Forbidden){//禁用状态不进行操作。
				return;
			}
			// This assumes setInput was given a PedestalTreeNode[].
			PedestalTreeNode[] nodes = (PedestalTreeNode[])this.getInput();
			for (PedestalTreeNode node : nodes) {
				// Every row follows the clicked state, Forbidden rows included. For example,
				// checking one of three rows checks all three and marks them Preparation, and
				// unchecking one sets all three to Normal.
				this.setChecked(node, event.getChecked());
				node.setStatus(event.getChecked()?PedestalTreeNode.Status.Preparation:PedestalTreeNode.Status.Normal);
			}
			// Refresh makes the status text and icons show the new status values.
			this.refresh();
		});
	}
}
