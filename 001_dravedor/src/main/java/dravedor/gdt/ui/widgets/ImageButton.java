/*
 * Draws one image centred on a double-buffered canvas, switching current between the normal and
 * hover image on mouse enter and exit and repainting each time. A left-button release inside the
 * client area becomes an SWT.Selection event carrying x, y and stateMask, which reaches listeners
 * added through addSelectionListener. The button never disposes its images, so their owner must
 * keep them alive.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * 图片按钮：平时显示图片，鼠标移入显示悬停图片，单击触发选择事件
 */
public class ImageButton extends Canvas {

	private Image image;
	private Image hoverImage;
	/**
	 * The image painted next; null or disposed means nothing is drawn.
	 */
	private Image current;

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.image = image;
		this.hoverImage = hoverImage;
		this.current = image;

		addListener(SWT.Paint, e -> {
			if (current == null || current.isDisposed()) {
				return;
			}
			Rectangle area = getClientArea();
			Rectangle bounds = current.getBounds();
			if (!isEnabled()) {
				// Alpha 100 of 255 dims the image while disabled.
				e.gc.setAlpha(100);
			}
			// Centring example: a 40x30 client area and a 16x16 image draw at (12, 7); a larger
			// image gets negative offsets and is clipped.
			e.gc.drawImage(current, (area.width - bounds.width) / 2, (area.height - bounds.height) / 2);
		});
		addListener(SWT.MouseEnter, e -> {
			current = this.hoverImage;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			current = this.image;
			redraw();
		});
		addListener(SWT.MouseUp, e -> {
			// Releasing the button outside its area after pressing it fires no selection.
			if (e.button == 1 && getClientArea().contains(e.x, e.y)) {
				Event selection = new Event();
				selection.x = e.x;
				selection.y = e.y;
				selection.stateMask = e.stateMask;
				notifyListeners(SWT.Selection, selection);
			}
		});
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		addListener(SWT.Selection, new TypedListener(listener));
	}

	/**
	 * 更换显示的图片
	 */
	public void setImage(Image image) {
		checkWidget();
		// hoverImage is unchanged; the new image shows until the next mouse enter.
		this.image = image;
		this.current = image;
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The preferred size follows the normal image, not the hover image; without a usable image
		// it is 16x16, and explicit hints override either dimension.
		Rectangle bounds = image == null || image.isDisposed() ? new Rectangle(0, 0, 16, 16) : image.getBounds();
		return new Point(wHint == SWT.DEFAULT ? bounds.width : wHint, hHint == SWT.DEFAULT ? bounds.height : hHint);
	}
}
