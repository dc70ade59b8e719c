/*
 * Provides a workbench action that opens a modal dialog for creating a solution from a namespace,
 * a name and a label. run builds the three editors and buttons and attaches two kinds of
 * listeners. Modify listeners roll each keystroke back to the last accepted text, kept under the
 * widget data key "lastText". Focus-lost listeners tint a field pink and swap its tooltip when
 * keywords or length fail. buttonOK re-runs stricter checks, joins namespace and name, then
 * creates the solution through SolutionService and IDEProjectManager in that order.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.osgi.JDTService;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/***********************************************************************************************************************
 * 创建应用
 */
public class CreateSolutionAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * 命名空间最小长度
     */
    private final int NAMESPACE_MIN_LENGTH = 1;

    /**
     * 命名空间最大长度
     */
    private final int NAMESPACE_MAX_LENGTH = 20;

    /**
     * 应用名称最小长度
     */
    private final int NAME_MIN_LENGTH = 1;

    /**
     * 应用名称最大长度
     */
    private final int NAME_MAX_LENGTH = 15;

    /**
     * Dialog窗口
     */
    private Shell shell;

    /**
     * "确定"按钮
     */
    private Button button_Confirm;

    /**
     * 命名空间输入框
     */
    private StringEditor namespaceEditor;

    /**
     * 应用名称输入框
     */
    private StringEditor nameEditor;

    /**
     * 应用标签输入框
     */
    private StringEditor labelEditor;

    /**
     * 运行
     */
    @Override
    public void run(IAction action) {

        Display display = Display.getCurrent();
        // The shell is kept in a field so that buttonOK can use it as the parent of its message
        // dialogs and close it after success.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("创建应用");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(180));

        // The pink background marks an invalid field and white restores it; both handlers below
        // share these two instances.
        Color pink = new Color(display, 255, 218, 185);
        Color white = new Color(display, 255, 255, 255);

        int labelRatio = 25;

        namespaceEditor = new StringEditor(shell, "应用空间");
        namespaceEditor.setMessage("例：dravedor.df");
        namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
        namespaceEditor.setLabelRatio(labelRatio);
        // Typing is capped at 25 characters, while the focus-lost handler and buttonOK reject
        // anything longer than NAMESPACE_MAX_LENGTH (20), so 21 to 25 characters can be typed but
        // are flagged.
        namespaceEditor.setMaxLength(25);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        namespaceEditor.setLayoutData(formData);

        nameEditor = new StringEditor(shell, "应用名称");
        nameEditor.setMessage("例：invent");
        nameEditor.setToolTipText("仅支持字母(a-zA-Z)");
        nameEditor.setLabelRatio(labelRatio);
        nameEditor.setMaxLength(NAME_MAX_LENGTH);
        nameEditor.belowLayoutData(namespaceEditor, 10, true);

        labelEditor = new StringEditor(shell, "应用标签");
        labelEditor.setMessage("例：库存管理");
        labelEditor.setLabelRatio(labelRatio);
        labelEditor.setMaxLength(20);
        labelEditor.belowLayoutData(nameEditor, 10, true);

        namespaceEditor.addModifyListener(e -> {
            String namespace = namespaceEditor.getValue();
            // A blank field resets the remembered text, so a later invalid keystroke rolls back to
            // empty.
            if (StringUtils.isBlank(namespace)) {
                namespaceEditor.setData("lastText", "");
                return;
            }

            // The pattern lets a segment be empty, so "dravedor." passes while typing is still in
            // progress. It also matches "a..", which is why the double dot is rejected separately;
            // a leading dot fails the first segment.
            if (!(namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*") ) || namespace.indexOf("..") != -1) {
                // An invalid edit is replaced by the last accepted text, or by empty when nothing
                // has been accepted yet.
                String lastText = (String) namespaceEditor.getData("lastText");
                namespaceEditor.setValue(lastText == null ? "" : lastText);
                return;
            }
            namespaceEditor.setData("lastText", namespace);
        });

        namespaceEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
            String namespace = namespaceEditor.getValue();

            // Skips validation only when the field is blank and has never been edited. A field
            // cleared after editing has "lastText" set to "", so it falls through and fails the
            // minimum-length check.
            if (StringUtils.isBlank(namespace) && namespaceEditor.getData("lastText") == null) {
                namespaceEditor.setData("lastText", "");
                return;
            }

            if (!validateKeywords(namespace)) {
                namespaceEditor.setBackground(pink);
                namespaceEditor.setToolTipText("提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
                return;
            }

            // Runs only after the keyword check passes, so a keyword error keeps its own tooltip
            // and is not overwritten here.
            if (namespace.length() > NAMESPACE_MAX_LENGTH || namespace.length() < NAMESPACE_MIN_LENGTH) {
                namespaceEditor.setBackground(pink);
                namespaceEditor.setToolTipText(String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", NAMESPACE_MIN_LENGTH, NAMESPACE_MAX_LENGTH));
            } else {
                namespaceEditor.setBackground(white);
                namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
            }
        }));

        nameEditor.addModifyListener(e -> {
            String solutionName = nameEditor.getValue();

            if (StringUtils.isBlank(solutionName)) {
                nameEditor.setData("lastText", "");
                return;
            }

            // Letters and digits are accepted, and dots are not; anything else rolls back as in
            // the namespace field.
            if (!solutionName.matches("^[a-zA-Z0-9]+")) {
                String lastText = (String) nameEditor.getData("lastText");
                nameEditor.setValue(lastText == null ? "" : lastText);
                return;
            }
            nameEditor.setData("lastText", solutionName);
        });

        // Unlike the namespace handler there is no early return on blank: an empty name passes
        // validateKeywords, then fails length 0 < NAME_MIN_LENGTH and turns pink.
        nameEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
            String solutionName = nameEditor.getValue();

            if (!validateKeywords(solutionName)) {
                nameEditor.setBackground(pink);
                nameEditor.setToolTipText("提示：应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
                return;
            }

            if (solutionName.length() > NAME_MAX_LENGTH || solutionName.length() < NAME_MIN_LENGTH) {
                nameEditor.setBackground(pink);
                nameEditor.setToolTipText(String.format("提示：应用名称长度不符合长度要求，最小长度%s，最大长度%s", NAME_MIN_LENGTH, NAME_MAX_LENGTH));
            } else {
                nameEditor.setBackground(white);
                nameEditor.setToolTipText("仅支持字母和数字(a-zA-Z0-9)");
            }
        }));

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Confirm's right edge sits at 45% of the width and Cancel's left edge at 55%, which
        // leaves the two buttons centred with a gap between them.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        // Cancel's bottom is attached to Confirm's bottom so that both stay on one line.
        formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        showInScreenCenter(shell);
    }

    /**
     * 确定
     */
    private void buttonOK(SelectionEvent e) {
        // Every check is repeated here because the focus-lost handlers only colour fields and
        // never block the button.
        String namespace = namespaceEditor.getValue();
        if (StringUtils.isBlank(namespace)) {
            MessageDialog.openInformation(shell, "提示", "应用空间不允许为空");
            return;
        }

        // This pattern is stricter than the typing filter: the first segment must be letters only
        // and every later segment non-empty. "dravedor.df" passes, while "9x" and "a." fail.
        if (!namespace.matches("^[a-zA-Z]+(\\.[a-zA-Z0-9]+)*")) {
            MessageDialog.openInformation(shell, "提示", "应用空间无效，仅支持大小写字母与数字");
            return;
        }

        if (!validateKeywords(namespace)) {
            MessageDialog.openInformation(shell, "提示", "提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
            return;
        }

        if (namespace.length() > NAMESPACE_MAX_LENGTH || namespace.length() < NAMESPACE_MIN_LENGTH) {
            MessageDialog.openInformation(shell, "提示", String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", NAMESPACE_MIN_LENGTH, NAMESPACE_MAX_LENGTH));
            return;
        }

        String name = nameEditor.getValue();
        if (StringUtils.isBlank(name)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
            return;
        }
        if (!name.matches("^[a-zA-Z0-9]+")) {
            MessageDialog.openInformation(shell, "提示", "应用名称无效，仅支持大小写字母与数字");
            return;
        }

        if (!validateKeywords(name)) {
            MessageDialog.openInformation(shell, "提示", "应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
            return;
        }

        if (name.length() > NAME_MAX_LENGTH || name.length() < NAME_MIN_LENGTH) {
            MessageDialog.openInformation(shell, "提示", String.format("应用名称长度不符合长度要求，最小长度%s，最大长度%s", NAME_MIN_LENGTH, NAME_MAX_LENGTH));
            return;
        }

        // The label is checked only for blank; its length is limited by the editor's 20-character
        // cap.
        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "应用标签不允许为空");
            return;
        }

        // The full solution name is namespace and name joined by a dot, e.g. "dravedor.df" and
        // "invent" give "dravedor.df.invent".
        String solutionName = String.format("%s.%s", namespace, name);

        try {
            // The model solution is created first, so a failure here skips creating the IDE
            // project.
            SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
            solutionService.createSolution(solutionName, label, false, false);

            //创建Solution对应的Eclipse中的项目
            IDEProjectManager projectManager = ObjectContainer.getInstance(IDEProjectManager.class);
            projectManager.createSolution(solutionName);

            // The success message is shown while the shell is still open, and the "LayerChange"
            // notification is sent only after it closes.
            MessageDialog.openInformation(shell, "提示", String.format("%s应用创建成功", solutionName));
            shell.close();

            //通知监听者Layer已变更
            JDTService.getInstance().notifyListeners("LayerChange");

        } catch (Throwable ex) {
            // Catching Throwable also reports Errors; the dialog stays open with the entered
            // values so the user can retry.
            log.error(String.format("创建%s应用错误", solutionName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }

    /**
     * 校验是否包含指定关键字
     */
    private boolean validateKeywords(String text) {
        // Blank text counts as valid here because blank input is handled by each caller's own
        // checks.
        if (StringUtils.isBlank(text)) { return true;}

        // Splitting on dots makes the check per segment: "dravedor.SYS" is rejected, but "system"
        // or "apps" is allowed, since only a whole segment equal to a reserved word matches.
        String[] items = text.split("\\.");

        if (items.length > 0) {
            String[] parts = items;
            for (String part : parts) {
                // The comparison ignores case, so "Sys", "APP" and "Layers" are rejected the same
                // way as their lowercase forms.
                if ("sys".equalsIgnoreCase(part) || "obj".equalsIgnoreCase(part) || "iny".equalsIgnoreCase(part) ||
                        "ent".equalsIgnoreCase(part) || "app".equalsIgnoreCase(part) || "plg".equalsIgnoreCase(part) ||
                        "ext".equalsIgnoreCase(part) || "layers".equalsIgnoreCase(part)) {
                    return false;
                }
            }
        }
        return true;
    }
}
