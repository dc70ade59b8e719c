/*
 * Wraps an SWT Combo as a labelled string editor whose value is the combo's current text.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * 下拉框选择组件
 */
public class ComboEditor extends BaseEditor<String> {

    private Combo combo;

    public ComboEditor(Composite parent, String labelText, String... items) {
        // Passes true, so this constructor always builds a read-only combo.
        super(parent, labelText, true);
        this.combo = (Combo) super.input;

        // A call with no items gives an empty array, which still reaches setItems; only an
        // explicit null array skips it.
        if (items != null) {
            setItems(items);
        }
    }

    public ComboEditor(Composite parent, String labelText, boolean isReadOnly, String... items) {
        super(parent, labelText, isReadOnly);
        this.combo = (Combo) super.input;

        if (items != null) {
            setItems(items);
        }
    }


    @Override
    protected Control createInput(Composite parent, Object params) {
        // params must be a non-null Boolean, which both constructors pass; true gives
        // SWT.READ_ONLY.
        int style = ((Boolean) params) ? SWT.READ_ONLY : SWT.NONE;
        return new Combo(this, style);
    }

    @Override
    public String getValue() {
        return combo.getText();
    }

    @Override
    public void setValue(String s) {
        combo.setText(s);
    }

    public String[] getItems() {
        return combo.getItems();
    }

    public void setItems(String... items) {
        combo.setItems(items);
    }

    public void addModifyListener(ModifyListener listener) {
        combo.addModifyListener(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
        combo.addSelectionListener(listener);
    }

    /**
     * Fires the combo's Selection listeners directly, with event.widget set to this editor instead
     * of the inner combo.
     */
    public void notifySelectionListener() {
        Event event = new Event();
        event.widget = this;
        combo.notifyListeners(SWT.Selection, event);
    }
}
