/*
 * Carries a timer's id, its delay and repeat count, and the form command, with its argument held
 * as a string.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端定时器：延时（毫秒）、重复次数，到时执行的画面命令及其参数
 */
public class TimerArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String timerId;
	public long delay;
	public long repeatCount;
	public String formCmd;
	public String formCmdArgObject;
}
