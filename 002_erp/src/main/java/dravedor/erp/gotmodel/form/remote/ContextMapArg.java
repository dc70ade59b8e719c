/*
 * Carries one client context map operation: the command type, the key and the value, all
 * serialized together.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端上下文Map操作：cmdType为put、remove或clear
 */
public class ContextMapArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String cmdType;
	public String key;
	public Object value;
}
