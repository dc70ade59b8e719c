/*
 * Empty serializable refresh argument for the radio plugin.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

/**
 * 单选插件的刷新参数
 */
public class RadioRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
