/*
 * Edits a Boolean through a check box laid out by BaseEditor; getValue and setValue read and write
 * its selection.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BooleanEditor extends BaseEditor<Boolean>{

    private Button button;

    public BooleanEditor(Composite parent, String labelText) {
        super(parent, labelText, null);
        this.button = (Button) super.input;
        FormData fd =  (FormData) button.getLayoutData();
        // Aligns the check box 1 pixel below the label's top, instead of the -2 offset the base
        // uses for text inputs.
        fd.top = new FormAttachment(super.label, 1, SWT.TOP);
        button.setLayoutData(fd);
    }

    @Override
    protected Control createInput(Composite parent, Object params) {
        return new Button(this, SWT.CHECK);
    }

    @Override
    public Boolean getValue() {
        return button.getSelection();
    }

    @Override
    public void setValue(Boolean booleanValue) {
        // booleanValue must be non-null, since unboxing a null Boolean throws
        // NullPointerException.
        button.setSelection(booleanValue);
    }

    public void addSelectionListener(SelectionListener listener) {
        button.addSelectionListener(listener);
    }
}
