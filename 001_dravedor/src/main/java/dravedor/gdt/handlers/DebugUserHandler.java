/*
 * Toggles a mode in which Java line breakpoints stop only when the current `UserSession` belongs
 * to a chosen user id. The on/off flag and the id are stored in the preference store under
 * `DebugUserEnable` and `DebugUserId`. `execute` inverts the flag and, when turning the mode on,
 * asks for the id. It then rewrites every line breakpoint's condition through `doDebugUser`, saves
 * the flag and refreshes the command's UI element, which `updateElement` draws from the stored
 * flag. The constructor registers the handler as a breakpoint listener, so breakpoints added while
 * the mode is on receive the same condition. Only conditions that are blank or match the generated
 * form are changed, so hand-written conditions are preserved.
 */
package dravedor.gdt.handlers;

import dravedor.erp.framework.security.UserSession;
import dravedor.gdt.ui.widgets.InputDialog;
import dravedor.gdt.util.PluginLog;
import dravedor.gdt.util.PreferenceStoreUtil;
import dravedor.gdt.util.SWTUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class DebugUserHandler extends AbstractHandler implements IElementUpdater, IBreakpointListener {

    private static final Logger log = Logger.getLogger(DebugUserHandler.class);

    public DebugUserHandler() {
        IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
        // This registration is what makes `breakpointAdded` run for each new breakpoint.
        breakpointManager.addBreakpointListener(this);
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Command command = event.getCommand();
        if (command == null) {
            return null;
        }
        // The target state is the inverse of the stored one; for example, a stored false means
        // this call is switching the mode on and prompts for the id.
        boolean enableDebugUser = !PreferenceStoreUtil.getBooleanValue("DebugUserEnable");
        String userId = null;
        if (enableDebugUser) {
            userId = getDebugUserId();
            // A cancelled or blank id returns before any breakpoint or preference is touched, so
            // the mode stays off.
            if (StringUtils.isBlank(userId)) {
                return null;
            }
            // The id is stored before the loop because `doDebugUser` reads it from preferences
            // rather than taking it as a parameter.
            PreferenceStoreUtil.setValue("DebugUserId", userId);
        }
        IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
        IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();
        // Each line breakpoint is handled on its own; a failure is logged with the resource name
        // and the loop continues with the rest.
        for (final IBreakpoint breakpoint : breakpoints) {
            if (breakpoint instanceof IJavaLineBreakpoint) {
                final IJavaLineBreakpoint lineBreakpoint = (IJavaLineBreakpoint) breakpoint;
                try {
                    this.doDebugUser(lineBreakpoint, enableDebugUser);
                } catch (Throwable e) {
                    log.error(String.format("调试用户错误：%s, %s", lineBreakpoint.getMarker().getResource().getName(), enableDebugUser), e);
                }
            }
        }
        // 保存
        PreferenceStoreUtil.setValue("DebugUserEnable", enableDebugUser);
        if (StringUtils.isNotBlank(userId)) {
            PreferenceStoreUtil.setValue("DebugUserId", userId);
        }
        // 刷新
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Refreshing the command id makes the workbench call `updateElement`, so the icon, tooltip
        // and checked state follow the flag just saved.
        ICommandService commandService = workbenchWindow.getService(ICommandService.class);
        commandService.refreshElements("dravedor.gdt.commands.debugUser", null);

        return null;

    }

    /**
     * Returns the entered id, or null when the dialog is not closed with OK.
     */
    private String getDebugUserId() {

        InputDialog<String> dialog = new InputDialog<String>("调试用户") {
            private Text text;

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite composite = (Composite) super.createDialogArea(parent);
                Label label = new Label(composite, SWT.WRAP);
                label.setText("用户ID：");
                FormData formData = new FormData();
                formData.left = new FormAttachment(0, SWTUtils.zoom(10));
                formData.top = new FormAttachment(0, SWTUtils.zoom(15));
                label.setLayoutData(formData);
                text = new Text(composite, SWT.BORDER | SWT.SINGLE);
                text.setText("admin");
                formData = new FormData(SWT.DEFAULT, SWTUtils.zoom(18));
                formData.top = new FormAttachment(label, SWTUtils.zoom(-5), SWT.TOP);
                formData.left = new FormAttachment(label, 0, SWT.RIGHT);
                formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
                text.setLayoutData(formData);
                // A previously stored id replaces the default `admin` and is preselected, so
                // typing overwrites it.
                String debugUserId = PreferenceStoreUtil.getStringValue("DebugUserId");
                if (StringUtils.isNotBlank(debugUserId)) {
                    text.setText(debugUserId);
                    text.selectAll();
                }

                // The OK button is re-evaluated only on edits, and is enabled only while the text
                // is non-blank.
                text.addModifyListener((e) -> {
                    getOKButton().setEnabled(StringUtils.isNotBlank(text.getText()));
                });
                return composite;
            }

            @Override
            protected void dialogOK() {
                // Captures the text when OK is pressed, and `getDebugUserId` then reads it back
                // through `getValue`.
                this.value = text.getText();
            }

        };
        if (dialog.open() == Dialog.OK) {
            return dialog.getValue();
        } else {
            return null;
        }

    }

    private void doDebugUser(final IJavaLineBreakpoint lineBreakpoint, final boolean enabled) {
        try {
            // Runs inside `IWorkspace.run`, so the changes to the condition and to its enabled
            // flag are made as one workspace operation.
            ResourcesPlugin.getWorkspace().run((monitor) -> {
                // Matches exactly the condition this class generates, with any quoted id and free
                // whitespace; dots in the `UserSession` class name are escaped so they match
                // literally.
                String debugUserConditionRegex = String.format("^%s\\.current\\s*\\(\\s*\\)\\s*!= *null\\s*&&\\s*\\\".*\\\"\\.equals\\s*\\(\\s*%s\\.current\\s*\\(\\s*\\)\\.getUserId\\s*\\(\\s*\\)\\s*\\)\\s*$",
                        UserSession.class.getName().replace(".", "\\."), UserSession.class.getName().replace(".", "\\."));
                if (enabled) {
                    String userId = PreferenceStoreUtil.getStringValue("DebugUserId");
                    if (StringUtils.isBlank(userId)) {
                        // A blank stored id falls back to `admin`.
                        userId = "admin";
                    }
                    // A blank condition or one generated earlier is overwritten; for example, an
                    // old condition for user `u1` becomes one for `u2`, while a custom condition
                    // such as `i > 3` fails the regex and is left alone.
                    if (StringUtils.isBlank(lineBreakpoint.getCondition()) || lineBreakpoint.getCondition().matches(debugUserConditionRegex)) {
                        String debugUserCondition = String.format("%s.current() != null && \"%s\".equals(%s.current().getUserId())",
                                UserSession.class.getName(), userId, UserSession.class.getName());
                        lineBreakpoint.setConditionEnabled(true);
                        lineBreakpoint.setCondition(debugUserCondition);
                    }
                } else {
                    // Switching off clears only generated conditions and disables them, leaving
                    // custom conditions untouched.
                    if (StringUtils.isNotBlank(lineBreakpoint.getCondition()) && lineBreakpoint.getCondition().matches(debugUserConditionRegex)) {
                        lineBreakpoint.setConditionEnabled(false);
                        lineBreakpoint.setCondition("");
                    }
                }
            }, null, 0, null);
        } catch (CoreException e) {
            // A `CoreException` from the workspace run is logged and not rethrown, so callers
            // continue with the next breakpoint.
            PluginLog.error("调试用户错误", e);
        }
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        // Reads the stored flag rather than any command state, so the element shows whatever
        // `execute` last saved.
        boolean enableDebugUser = PreferenceStoreUtil.getBooleanValue("DebugUserEnable");
        if (enableDebugUser) {
            element.setIcon(ImageDescriptor.createFromURL(DebugUserHandler.class.getClassLoader().getResource("/icons/gdt/DebugUser16.png")));
            element.setTooltip("调试指定用户");
        } else {
            element.setIcon(ImageDescriptor.createFromURL(DebugUserHandler.class.getClassLoader().getResource("/icons/gdt/DebugUser16_Disable.png")));
            element.setTooltip("禁用调试指定用户");
        }
        element.setChecked(enableDebugUser);
    }

    @Override
    public void breakpointAdded(IBreakpoint breakpoint) {
        // Acts only while the mode is on; a new breakpoint with a blank condition then gets the
        // current user condition through `doDebugUser`.
        boolean enableDebugUser = PreferenceStoreUtil.getBooleanValue("DebugUserEnable");
        if (enableDebugUser && breakpoint instanceof IJavaLineBreakpoint) {
            final IJavaLineBreakpoint lineBreakpoint = (IJavaLineBreakpoint) breakpoint;
            try {
                this.doDebugUser(lineBreakpoint, enableDebugUser);
            } catch (Throwable e) {
                log.error(String.format("调试用户错误：%s, %s", lineBreakpoint.getMarker().getResource().getName(), enableDebugUser), e);
            }
        }

    }

    /**
     * Left empty, so removing or editing a breakpoint does not change its condition.
     */
    @Override
    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
    }

    @Override
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
    }
}
