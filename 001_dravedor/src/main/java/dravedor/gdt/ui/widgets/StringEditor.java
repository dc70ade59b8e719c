/*
 * Edits a string through an SWT Text. The flag passed to BaseEditor makes it single-line, or
 * multi-line with wrapping and a vertical scroll bar.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 字符串输入组件，支持单行和多行输入
 * 其他一些地方可以继承该类，实现对应的业务需求
 */
public class StringEditor extends BaseEditor<String> {

    /**
     * Initialized after the BaseEditor constructor has already set input, so the cast sees the
     * Text built by createInput.
     */
    protected Text text = (Text) input;

    public StringEditor(Composite parent, String labelText) {
        this(parent, labelText, false);
    }

    public StringEditor(Composite parent, String labelText, boolean multiLine) {
        super(parent, labelText, multiLine);

        if (multiLine) {//多行，设置垂直填充，合适调整大小
            FormData fData = (FormData) this.input.getLayoutData();
            // A multi-line editor also stretches to the bottom of its composite, so it grows
            // vertically.
            fData.bottom = new FormAttachment(100);
        }
    }

    @Override
    protected Control createInput(Composite parent, Object params) {
        Text input = null;

        if (params instanceof Boolean && (boolean) params) {
            input = new Text(this, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        } else {
            input = new Text(this, SWT.SINGLE | SWT.BORDER);
        }

        return input;
    }

    @Override
    public String getValue() {
        return text.getText();
    }

    @Override
    public void setValue(String newValue) {
        // Null is shown as empty text, and the caret then goes after the last character, e.g.
        // after abc it sits at offset 3.
        if (newValue == null) {
            newValue = "";
        }
        text.setText(newValue);
        text.setSelection(newValue.length());
    }

    public void selection() {
        text.setSelection(getValue().length());
    }

    @Override
    public void setEditable(boolean readOnly) {
        text.setEditable(readOnly);
        text.setBackground(new Color(null, 245, 248, 240));
    }

    /**
     * Limits how many characters the user can type.
     */
    public void setMaxLength(int maxLength) {
        text.setTextLimit(maxLength);
    }


    public void addModifyListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }

    /**
     * Sets the hint text SWT shows while the field is empty.
     */
    public void setMessage(String errorMsg) {
        text.setMessage(errorMsg);
    }

    public void addVerifyListener(VerifyListener listener) {
        text.addVerifyListener(listener);
    }
}
