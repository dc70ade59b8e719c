/*
 * Creates Eclipse resource markers carrying a message, character range, severity and optional line
 * number, with a shortcut for error markers of the plugin's layer mark type.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.ui.JavaPlugin;

/**
 *  标记工具类
 */
public abstract class MarkUtil {
	private static Logger log = Logger.getLogger(MarkUtil.class);

	/**
	 * Used by createLayerMark as the type of every layer marker.
	 */
	public static final String MARK_TYPE_LAYER = new StringBuilder().append(JavaPlugin.getPluginId()).append(".layersMark").toString();
	

	/**
	 * 创建一个标记
	 * 
	 * @param resource
	 *            标记所在的资源
	 * @param markType
	 *            标记类型
	 * @param severity
	 *            严重程度
	 * @param start
	 *            起始字符位置
	 * @param end
	 *            结束字符位置
	 * @param lineNumber
	 *            行号，大于0时才设置
	 * @param message
	 *            标记显示的信息
	 * @return 创建成功返回true，否则返回false
	 */
	public static boolean createMark(IResource resource, String markType, int severity, int start, int end, int lineNumber, String message) {
		try {
			IMarker marker = resource.createMarker(markType);
			// marker显示的信息
			marker.setAttribute(IMarker.MESSAGE, message);
			// 起始字符位置
			marker.setAttribute(IMarker.CHAR_START, start);
			// 结束字符位置
			marker.setAttribute(IMarker.CHAR_END, end);
			// 严重程度：信息、警告或错误
			marker.setAttribute(IMarker.SEVERITY, severity);
			
			// Line numbers of zero or below leave the attribute unset, so only the character range
			// is recorded.
			if(lineNumber>0){
				marker.setAttribute(IMarker.LINE_NUMBER,lineNumber);
			}
			return true;
		} catch (CoreException e) {
			// A CoreException from creating the marker or setting any attribute is logged and
			// reported as false instead of being thrown.
			log.error("创建标记失败", e);
		}
		return false;
	}

	public static boolean createLayerMark(IResource resource, int start, int length,int lineNumber, String message) {
		// Turns a length into an end offset: start 10 with length 5 gives end 15, always at error
		// severity.
		return createMark(resource, MarkUtil.MARK_TYPE_LAYER, IMarker.SEVERITY_ERROR, start, start+length, lineNumber, message);
	}

	
}
