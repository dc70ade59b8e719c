/*
 * Gives a JFace dialog with OK and Cancel buttons and an empty FormLayout area for subclasses to
 * fill; the result is kept in value. On OK, the subclass's dialogOK runs before the dialog closes,
 * so it can still read live widgets and store the result. Any other button clears value, so
 * getValue returns null after a cancel.
 */
package dravedor.gdt.ui.widgets;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.widgets.WidgetFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 输入对话框，允许用户获取特定结果
 */
public abstract class InputDialog<T> extends Dialog {

    private String title;

    private Button okButton;

    protected T value;

    public InputDialog(String title) {
        // Parents the dialog on the active workbench shell reported by the JDT plugin.
        this(JavaPlugin.getActiveWorkbenchShell(), title);
    }

    public InputDialog(Shell shell, String title) {
        super(shell);
        // A null, empty or whitespace-only title falls back to Input Dialog.
        this.title = StringUtils.isBlank(title) ? "Input Dialog" : title;
    }


    /**
     * @param newShell the shell
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (title != null) {
            newShell.setText(title);
        }
        // Leaves the dialog's shell with no icon.
        newShell.setImage(null);
    }


    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            dialogOK();
        } else {
            value = null;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * click OK button
     */
    protected abstract void dialogOK();

    /**
     * @param parent the parent composite
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter triggers it. The reference is kept so subclasses can
        // reach it through getOKButton.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * @param parent the parent composite
     * @return Control
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        FormLayout layout = new FormLayout();
        Composite composite = WidgetFactory.composite(SWT.NONE)
                .layout(layout)
                .layoutData(new GridData(GridData.FILL_BOTH))
                .create(parent);
        // INHERIT_FORCE makes child controls take this composite's background.
        composite.setBackgroundMode(SWT.INHERIT_FORCE);

        applyDialogFont(composite);

        return composite;
    }

    public T getValue() {
        return value;
    }

    /**
     * Returns null until the button bar has been created.
     */
    protected Button getOKButton() {
        return okButton;
    }
}
