/*
 * Carries one client call in public fields. Either an existing instance or classType with
 * className picks the object to call. methodName names the method, and argType and argValue hold
 * the argument type names and values.
 */
package dravedor.erp.framework.core;

import java.util.List;

/**
 * 客户端发来的远程调用命令，由ServiceDispatcher.callWithCommand执行
 */
public class Command {

	/** 命令类型，普通的远程调用为null */
	public CommandType commandType;

	/** 调用对象的类型：service、layerForm、layerReport、job、new */
	public String classType;

	public String className;

	public String methodName;

	/** 参数类型名称，见CommandHelper.getClass */
	public List<String> argType;

	public List<Object> argValue;

	/** 已有的调用对象，不为null时不再按classType和className查找 */
	public Object instance;

	public String instanceType;

	public String instanceId;

	/** 客户端请求的唯一标识 */
	public String requestUUID;

	public CommandType getCommandType() {
		return commandType;
	}
}
