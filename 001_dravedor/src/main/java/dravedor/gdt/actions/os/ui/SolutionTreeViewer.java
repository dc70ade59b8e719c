/*
 * Shows a checkable tree of solution nodes in seven columns (name, deploy form, local version,
 * remote version, action, status, remark), each drawn by its own label provider from a
 * SolutionTreeNode. The input is a SolutionTreeNode array, and the content provider walks each
 * node's children list. A check-state listener ties the checkboxes to each node's Status: checking
 * sets Preparation and unchecking sets Normal. Each change is pushed down to direct children and
 * then recomputed for the node from those children, and the viewer is refreshed so the status
 * column redraws. The viewer must be built on the UI thread, because its font takes
 * Display.getCurrent().
 */
package dravedor.gdt.actions.os.ui;

import core.util.StringUtil;

import dravedor.gdt.actions.os.pojo.SolutionTreeNode;
import dravedor.gdt.actions.os.pojo.SolutionTreeNode.Status;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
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

public class SolutionTreeViewer extends CheckboxTreeViewer {
	/**
	 * A fixed font family at size 9 with style 0 (normal), created on the current display and
	 * applied to the whole tree below.
	 */
	private Font font = new Font(Display.getCurrent(), "微软雅黑", 9, 0);
	
	private Image lyrImg;
	private Image plgImg;
	private Image extImg;

	private Image forbidden;
	private Image preparation;
	private Image syncing;
	private Image finish;
	
	public SolutionTreeViewer(Composite parent, int style) {
		super(parent, style);
		// Status icons are loaded as 20x20 scaled by SWTUtils.zoom so they stay the same visual
		// size on high-DPI screens.
		this.forbidden = Images.loadImage("/osRemoteUpdate/forbidden.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
		this.preparation = Images.loadImage("/osRemoteUpdate/preparation.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
		this.syncing = Images.loadImage("/osRemoteUpdate/syncing.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
		this.finish = Images.loadImage("/osRemoteUpdate/finish.png", SWTUtils.zoom(20), SWTUtils.zoom(20));

		this.lyrImg = Images.getIcon("layer/Lyr.png");
		this.plgImg = Images.getIcon("layer/Plg.png");
		this.extImg = Images.getIcon("layer/Ext.png");
		
		FontData[] fontData = this.font.getFontData();
		fontData[0].setStyle(SWT.BOLD);

		Tree tree = this.getTree();
		tree.setHeaderVisible(false);
		tree.setFont(font);
		{// 名称
			TreeViewerColumn nameColumn = new TreeViewerColumn(this, SWT.CENTER);
			nameColumn.getColumn().setText("应用/插件");
			nameColumn.getColumn().setWidth(SWTUtils.zoom(300));
			nameColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						String label = node.getLabel();
						String name = node.getName();
						// With label "Orders" and name "ord" this gives "Orders(ord)"; a blank
						// label falls back to the bare name.
						return StringUtil.isBlank(label) ? name : String.format("%s(%s)", label, name);

					} else {
						return element == null ? "" : element.toString();
					}
				}
				
				@Override
				public Image getImage(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						// Picks the icon by layer name ("app", "plg" or "ext"); any other layer
						// gets no icon. getLayerName() is expected to be non-null, because equals
						// is called on it.
						if (node.getLayerName().equals("app")) {
							return lyrImg;
						} else if (node.getLayerName().equals("plg")) {
							return plgImg;
						} else if (node.getLayerName().equals("ext")) {
							return extImg;
						} else {
							return null;
						}
					}
					return null;
				}
			});
		}
		
		{// 部署类型
			TreeViewerColumn nameColumn = new TreeViewerColumn(this, SWT.CENTER);
			nameColumn.getColumn().setText("部署形式");
			nameColumn.getColumn().setWidth(SWTUtils.zoom(80));
			nameColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						return node.isSourceDeploy() ? "源码" : "二进制";
						
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
			});
		}
		
		{// 本地版本
			TreeViewerColumn idColumn = new TreeViewerColumn(this, SWT.CENTER);
			idColumn.getColumn().setText("本地版本");
			idColumn.getColumn().setWidth(SWTUtils.zoom(80));
			idColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						return node.getLocalVersion();
						
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
			});
		}
		{// 远程版本
			TreeViewerColumn idColumn = new TreeViewerColumn(this, SWT.CENTER);
			idColumn.getColumn().setText("远程版本");
			idColumn.getColumn().setWidth(SWTUtils.zoom(80));
			idColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						return node.getOSVersion();
						
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
			});
		}
		{// 操作
			TreeViewerColumn idColumn = new TreeViewerColumn(this, SWT.CENTER);
			idColumn.getColumn().setText("操作");
			idColumn.getColumn().setWidth(SWTUtils.zoom(80));
			idColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						// Forbidden rows show no action text. Otherwise the action depends on the
						// remote version: a blank remote version gives the install label and a
						// filled one gives the update label.
						if (node.getStatus() == Status.Forbidden) {
							return "";
						}
						if (StringUtils.isBlank(node.getOSVersion())) {
							return "安装";
						} else {
							return "更新";
						}
						
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
			});
		}
		{// 状态
			TreeViewerColumn idColumn = new TreeViewerColumn(this, SWT.CENTER);
			idColumn.getColumn().setText("状态");
			idColumn.getColumn().setWidth(SWTUtils.zoom(70));
			idColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						// Only "app" layer rows show a status; rows in other layers leave the cell
						// empty.
						if (node.getLayerName().equals("app")) {
							return node.getStatus().getName();
						} else {
							return "";
						}
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
				@Override
				public Image getImage(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						if (!node.getLayerName().equals("app")) {
							return null;
						}
						
						SolutionTreeNode.Status status = node.getStatus();
						// Forbidden and Fail share one icon. Normal and any unlisted status show
						// text only.
						if (status == Status.Forbidden || status == Status.Fail) {
							return forbidden;
							
						} else if (status == Status.Preparation) {
							return preparation;
							
						} else if (status == Status.Syncing) {
							return syncing;
							
						} else if (status == Status.Finish) {
							return finish;
							
						} else if (status == Status.Normal) {
							return null;
							
						} else {
							return null;
						}
						
					} else {
						return null;
					}
				}
				
			});
		}
		{// 备注
			// Remark is the only left-aligned column, so longer free text reads from the start.
			TreeViewerColumn idColumn = new TreeViewerColumn(this, SWT.LEFT);
			idColumn.getColumn().setText("备注");
			idColumn.getColumn().setWidth(SWTUtils.zoom(180));
			idColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof SolutionTreeNode) {
						SolutionTreeNode node = (SolutionTreeNode) element;
						return node.getRemark();
					} else {
						return element == null ? "" : element.toString();
					}
				}
				
			});
		}
		this.setContentProvider(new ITreeContentProvider() {
			
			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof SolutionTreeNode) {
					SolutionTreeNode node = (SolutionTreeNode) element;
					// A node counts as expandable only when its children list is non-empty.
					return node.getChildren().size() > 0 ? true : false;
				}
				return false;
			}
			
			@Override
			public Object getParent(Object element) {
				// Returning null means the viewer cannot find a node's parent, so check changes
				// here never climb above the node that was clicked.
				return null;
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Any input other than a SolutionTreeNode array yields an empty tree.
				if (inputElement instanceof SolutionTreeNode[]) {
					return (SolutionTreeNode[]) inputElement;
				} else {
					return new Object[0];
				}
			}
			
			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof SolutionTreeNode) {
					SolutionTreeNode node = (SolutionTreeNode) parentElement;
					return node.getChildren().toArray();
				} else {
					return new Object[0];
				}
			}
			
			@Override
			public void dispose() {
			}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		
		this.addCheckStateListener((CheckStateChangedEvent event) -> {
			// The cast assumes every element in the tree is a SolutionTreeNode, which holds when
			// the content provider above supplied them.
			SolutionTreeNode element = (SolutionTreeNode) event.getElement();
			boolean checked = event.getChecked();
			
			if (checked) {
				this.handleChecked(element);
				
			} else {
				this.handleUnchecked(element);
			}
			// Refresh is needed because the handlers change Status values that the status and
			// action columns read when they draw.
			this.refresh();
		});
	}
	
	private void handleChecked(SolutionTreeNode element) {
		// A Forbidden node cannot be selected: its box is unchecked again at once and its status
		// is left as it is.
		if (element.getStatus() == Status.Forbidden) {
			this.setChecked(element, false);
			return;
		}
		element.setStatus(Status.Preparation);
		this.updateChildrenStatus(element, true);
		// The node itself is passed, so this recomputes the clicked node's own box from the
		// children just updated, not its tree parent.
		this.updateParentStatus(element);
	}
	
	private void handleUnchecked(SolutionTreeNode element) {
		// Forbidden nodes are left untouched on uncheck, so they keep their status.
		if (element.getStatus() == Status.Forbidden) {
			return;
		}
		element.setStatus(Status.Normal);
		this.updateChildrenStatus(element, false);
		this.updateParentStatus(element);
	}
	
	/**
	 * Only direct children are visited; grandchildren keep their status and checkbox. Each child
	 * is overwritten, including one whose status was Forbidden.
	 */
	private void updateChildrenStatus(SolutionTreeNode parent, boolean checked) {
		for (SolutionTreeNode child : parent.getChildren()) {
			child.setStatus(checked ? Status.Preparation : Status.Normal);
			this.setChecked(child, checked);
		}
	}
	
	private void updateParentStatus(SolutionTreeNode parent) {
		// A leaf node (no children) keeps the state its handler just gave it.
		if (parent == null || parent.getChildren().size() == 0) {
			return;
		}
		
		boolean allChecked = true;
		boolean someChecked = false;
		
		// Only Preparation counts as checked; any other status, such as Normal or Forbidden,
		// clears allChecked.
		for (SolutionTreeNode child : parent.getChildren()) {
			if (child.getStatus() == Status.Preparation) {
				someChecked = true;
			} else {
				allChecked = false;
			}
		}
		
		// Example: three children with two in Preparation and one Normal gives allChecked false
		// and someChecked true, so the node is grayed and kept in Preparation. Three in
		// Preparation would check it fully, and none would uncheck it and set Normal.
		if (allChecked) {
			this.setChecked(parent, true);
			parent.setStatus(Status.Preparation);
		} else if (someChecked) {
			// Grayed marks the partial state without changing whether the box is checked.
			this.setGrayed(parent, true);
			parent.setStatus(Status.Preparation);
		} else {
			this.setChecked(parent, false);
			parent.setStatus(Status.Normal);
		}
	}
	
}
