/*
 * Caches SWT images read from icons/gdt/ through this class's class loader, keyed by path and
 * optional size, and recreates any cached image found disposed. Images are created on the default
 * display and stay in the static map for reuse; nothing here disposes them. Method icons come from
 * a lazily created JDT JavaElementImageProvider instead of the file cache.
 */
package dravedor.gdt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.internal.ui.viewsupport.JavaElementImageProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * 插件图片：从插件包的 icons/gdt 下读取并缓存，缺少的图片用空白占位图标
 */
public final class Images {

	private static Logger log = Logger.getLogger(Images.class);

	private static final String ICON_DIR = "icons/gdt/";
	private static final String PLACEHOLDER = "placeholder.png";

	/**
	 * Guarded by synchronizing on the map itself; getIcon(IMethod) holds the class lock instead, a
	 * separate lock.
	 */
	private static final Map<String, Image> images = new HashMap<>();

	private static JavaElementImageProvider javaElementImageProvider;

	private Images() {
	}

	/**
	 * @param path icons/gdt 下的路径，如 /select/select_ON.png
	 */
	public static Image loadImage(String path) {
		return loadImage(path, -1, -1);
	}

	/**
	 * 按指定宽高缩放后的图片
	 */
	public static Image loadImage(String path, int width, int height) {
		// A leading slash is dropped so /a.png and a.png share one entry. Size applies only when
		// both values are positive: (/select/a.png, 16, 16) gives key select/a.png@16x16, while
		// (/select/a.png, 16, -1) uses select/a.png unscaled.
		String name = path.startsWith("/") ? path.substring(1) : path;
		String key = width > 0 && height > 0 ? name + "@" + width + "x" + height : name;
		synchronized (images) {
			Image image = images.get(key);
			if (image == null || image.isDisposed()) {
				ImageData data = readImageData(name);
				if (width > 0 && height > 0) {
					data = data.scaledTo(width, height);
				}
				image = new Image(Display.getDefault(), data);
				images.put(key, image);
			}
			return image;
		}
	}

	/**
	 * 图标，如 layer/Lyr.png
	 */
	public static Image getIcon(String path) {
		return loadImage(path);
	}

	/**
	 * Java 方法的图标（按可见性等修饰）
	 */
	public static synchronized Image getIcon(IMethod method) {
		// Created on first use and reused for later calls.
		if (javaElementImageProvider == null) {
			javaElementImageProvider = new JavaElementImageProvider();
		}
		return javaElementImageProvider.getImageLabel(method,
				JavaElementImageProvider.OVERLAY_ICONS | JavaElementImageProvider.SMALL_ICONS);
	}

	private static ImageData readImageData(String name) {
		InputStream in = Images.class.getClassLoader().getResourceAsStream(ICON_DIR + name);
		// A missing resource falls back to the placeholder, logged only at debug level, so a
		// lookup by a wrong name still yields an image when the placeholder exists.
		if (in == null) {
			log.debug("缺少图片" + name + "，使用占位图标");
			in = Images.class.getClassLoader().getResourceAsStream(ICON_DIR + PLACEHOLDER);
		}
		try (InputStream input = in) {
			return new ImageData(input);
		} catch (IOException e) {
			throw new IllegalStateException("读取图片错误：" + name, e);
		}
	}
}
