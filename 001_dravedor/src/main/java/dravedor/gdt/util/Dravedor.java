package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * 插件的问题标记：HQL检查、实体XML检查、层规范检查
 */
public abstract class Dravedor {
	private static Logger log = Logger.getLogger(Dravedor.class);

	/** HQL检查问题标记 */
	public static final String HQL_MARKER_ID = "dravedor.gdt.hqlMarker";

	/** 实体XML文件问题标记 */
	public static final String XML_MARKER_ID = "dravedor.gdt.xmlMarker";

	/** 层规范问题标记，即CodeVerify经MarkUtil创建的标记 */
	public static final String LAYER_MARKER_ID = MarkUtil.MARK_TYPE_LAYER;

	/**
	 * 在资源上创建一个错误标记
	 * 
	 * @param resource 标记所在的资源
	 * @param markerId 标记类型
	 * @param start 起始字符位置
	 * @param end 结束字符位置
	 * @param message 标记显示的信息
	 */
	public static void createMarker(IResource resource, String markerId, int start, int end, String message) {
		MarkUtil.createMark(resource, markerId, IMarker.SEVERITY_ERROR, start, end, 0, message);
	}

	/**
	 * 删除资源上某类型的全部标记
	 * 
	 * @param resource 标记所在的资源
	 * @param markerId 标记类型
	 */
	public static void deleteMarker(IResource resource, String markerId) {
		try {
			resource.deleteMarkers(markerId, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			log.error("删除标记失败", e);
		}
	}
}
