/*
 * Empty serializable refresh argument for the tree plugin.
 */
package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树插件的刷新参数
 */
public class TreeRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
