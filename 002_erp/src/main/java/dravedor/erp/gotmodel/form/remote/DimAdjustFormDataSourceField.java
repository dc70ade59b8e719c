/*
 * A serializable type with no fields, so a serialized instance carries only its class.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 维度字段调整数据源字段的参数（作为命令参数发送到客户端）
 */
public class DimAdjustFormDataSourceField implements Serializable {
	private static final long serialVersionUID = 1L;
}
