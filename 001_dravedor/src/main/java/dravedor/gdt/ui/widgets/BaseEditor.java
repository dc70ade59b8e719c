/*
 * Lays out one labelled input row. A right-aligned label fills the first 20 percent of the width,
 * a red asterisk sits just to its right, and the input control supplied by a subclass through
 * createInput runs from 10 pixels past the label to the right edge. The constructor calls
 * createInput before any subclass field initializers run, so subclasses read their control from
 * input afterwards. Tooltip, focus, background and enabled-state calls go to the input. The
 * belowLayoutData and rightLayoutData helpers position the whole editor next to another control.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 已经存在label和输入组件，相似度很高，抽离出共有的，保证格式统一
 *
 * @param <T> 返回值
 */
abstract class BaseEditor<T> extends Composite {

    protected final Label label;
    /**
     * Starts as an asterisk. setRequired swaps its text between the asterisk and an empty string
     * instead of hiding the label.
     */
    private Label required;
    protected final Control input;

    public BaseEditor(Composite parent, String labelText, Object params) {
        super(parent, SWT.NONE);
        this.setLayout(new FormLayout());

        this.label = new Label(this, SWT.RIGHT);
        label.setText(labelText);
        FormData formData = new FormData();
        formData.height = SWTUtils.zoom(20);
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(20);
        formData.top = new FormAttachment(0, 3);
        label.setLayoutData(formData);

        this.required = new Label(this, SWT.CENTER);
        required.setText("*");
        required.setForeground(new Color(this.getDisplay(), 255, 0, 0));
        formData = new FormData();
        formData.left = new FormAttachment(label, SWTUtils.zoom(2), SWT.RIGHT);
        formData.top = new FormAttachment(label, 1, SWT.TOP);
        required.setLayoutData(formData);

        this.input = createInput(parent, params);
        formData = new FormData();
        formData.left = new FormAttachment(label, SWTUtils.zoom(10), SWT.RIGHT);
        formData.top = new FormAttachment(label, -2, SWT.TOP);
        formData.right = new FormAttachment(100);
        input.setLayoutData(formData);
    }

    /**
     * Called from the BaseEditor constructor with the params it received. The returned control
     * gets FormData, so it has to live in this composite's FormLayout.
     */
    protected abstract Control createInput(Composite parent, Object params);

    public abstract T getValue();

    public abstract void setValue(T t);


    /**
     * Moves the label's right edge to ratio percent of the row, capped at 100, e.g. 150 becomes
     * 100. The input moves too because it is attached to the label.
     */
    public void setLabelRatio(int ratio) {
        FormData fd = (FormData) label.getLayoutData();
        fd.right = new FormAttachment(ratio > 100 ? 100 : ratio);
    }

    public void setRequired(boolean isRequire) {
        this.required.setText(isRequire ? "*" : "");
    }

    /**
     * Sets the preferred width on the input's FormData; it applies on the next layout pass.
     */
    public void setWidth(int width) {
        FormData fd = (FormData) input.getLayoutData();
        fd.width = width;
    }


    public void setHeight(int height) {
        FormData fd = (FormData) input.getLayoutData();
        fd.height = height;
    }

    protected void checkSubclass() {

    }

    @Override
    public void setToolTipText(String tip) {
        this.input.setToolTipText(tip);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        input.addFocusListener(listener);
    }

    @Override
    public void setBackground(Color color) {
        input.setBackground(color);
    }

    @Override
    public boolean forceFocus() {
        return input.forceFocus();
    }

    public boolean isEditable() {
        return input.getEnabled();
    }

    public void setEditable(boolean editable) {
        input.setEnabled(editable);
    }

    /**
     * Places this editor under topControl with the same left and right edges, height pixels below
     * it. When isZoom is true, that gap is zoomed first.
     */
    public FormData belowLayoutData(Control topControl, int height, boolean isZoom) {
        FormData formData = new FormData();
        formData.left = new FormAttachment(topControl, 0, SWT.LEFT);
        formData.right = new FormAttachment(topControl, 0, SWT.RIGHT);
        formData.top = new FormAttachment(topControl, isZoom ? SWTUtils.zoom(height) : height, SWT.BOTTOM);
        setLayoutData(formData);
        return formData;
    }


    public FormData belowLayoutData(Control topControl, int height, int widthPercent, boolean isZoom) {
        FormData formData = new FormData();
        formData.left = new FormAttachment(topControl, 0, SWT.LEFT);
        // The right edge is offset from topControl's right edge by widthPercent pixels, not by a
        // percentage.
        formData.right = new FormAttachment(topControl, isZoom ? SWTUtils.zoom(widthPercent) : widthPercent, SWT.RIGHT);
        formData.top = new FormAttachment(topControl, isZoom ? SWTUtils.zoom(height) : height, SWT.BOTTOM);
        setLayoutData(formData);
        return formData;
    }


    public FormData rightLayoutData(Control topControl, int offset, int widthPercent, int height, boolean isZoom) {
        FormData formData = new FormData();
        formData.left = new FormAttachment(topControl, isZoom ? SWTUtils.zoom(offset) : offset, SWT.RIGHT);
        // The right edge sits at widthPercent percent of the parent, shifted by the height
        // argument.
        formData.right = new FormAttachment(widthPercent, isZoom ? SWTUtils.zoom(height) : height);
        formData.top = new FormAttachment(topControl, 0, SWT.TOP);
        setLayoutData(formData);
        return formData;
    }
}
