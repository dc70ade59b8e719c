/*
 * Command returned to the client. It is built with a name, then given a target and an argument
 * through setters that return this, as in new CommandTask("showDialog").setArg(dialog). Targets
 * that are never set stay null.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 返回客户端执行的命令：命令名、作用的控件（或输入域、数据源组）及参数
 */
public class CommandTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cmd;
	private String control;
	private String editor;
	private String group;
	private Object arg;

	public CommandTask(String cmd) {
		this.cmd = cmd;
	}

	public CommandTask setArg(Object arg) {
		this.arg = arg;
		return this;
	}

	public CommandTask setControl(String control) {
		this.control = control;
		return this;
	}

	public CommandTask setEditor(String editor) {
		this.editor = editor;
		return this;
	}

	public CommandTask setGroup(String group) {
		this.group = group;
		return this;
	}

	public String getCmd() {
		return cmd;
	}

	public String getControl() {
		return control;
	}

	public String getEditor() {
		return editor;
	}

	public String getGroup() {
		return group;
	}

	public Object getArg() {
		return arg;
	}
}
