/*
 * Carries a failed Ant build's full log, returned by getMessage, with the layer it belongs to, and
 * classifies the javac errors found after the first compile: marker. An error line reporting a
 * missing package sets ref_Error and any other javac error sets compile_Error, so both flags can
 * be true.
 */
package dravedor.gdt.ant;

public class AntBuildFailException extends Exception {

	private static final long serialVersionUID = -6014224834063895123L;
	private String message;
	private String layerInfo;

	private boolean ref_Error = false;// 是否有引用错误
	private boolean compile_Error = false;// 存在其它报错

	public AntBuildFailException(String layerInfo, String log) {
		this.layerInfo = layerInfo;
		this.message = log;
		if (log.contains("compile:")) {
			log = log.substring(log.indexOf("compile:"));
			String[] logs = log.split(System.lineSeparator());
			for (String logLine : logs) {
				if (logLine.contains("[javac]") && logLine.contains("错误:")) {
					// Skips the seven-character [javac] tag and the space after it, so a line
					// reading "[javac] Foo.java:3: 错误: x" keeps "Foo.java:3: 错误: x".
					logLine = logLine.substring(logLine.indexOf("[javac]") + 8);
					if (logLine.contains("程序包") && logLine.contains("不存在")) {
						ref_Error = true;
					} else {
						compile_Error = true;
					}
				}
			}
		}
	}

	public String getLayerInfo() {
		return layerInfo;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public boolean isRef_Error() {
		return ref_Error;
	}

	public boolean isCompile_Error() {
		return compile_Error;
	}

}
