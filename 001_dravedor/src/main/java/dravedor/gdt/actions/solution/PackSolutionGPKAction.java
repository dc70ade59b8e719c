/*
 * Shows a modal dialog for packing one source-deployed solution, then runs the packing on a
 * background thread. run builds the form and wires listeners that keep the fields consistent:
 * choosing a solution fills the current version, the proposed version and the dependency panel,
 * and the pack type decides whether store upload and Beta can be set. buttonOK validates the form
 * on the UI thread, then a worker checks node references, optionally checks SVN, packs as GPK
 * (optionally uploading) or APP, re-resolves layers and solutions, and optionally tags SVN.
 * Widgets are fields so listeners and the worker can reach them; worker UI updates go through
 * Display.
 */
package dravedor.gdt.actions.solution;

import static dravedor.gdt.util.SWTUtils.zoom;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.depend.AppDependencyComposite;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.SolutionVersion;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.NodeRelationErrorDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.PackReferenceCheck;
import dravedor.gdt.util.PackageConstant;
import dravedor.gdt.util.RelationError;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {

    private static final String PACK_TYPE_GPK = "GPK";
    private static final String PACK_TYPE_APP = "APP";
    /**
     * Produces the GPK file inside buttonOK's worker thread; one instance is kept per action
     * object and reused across runs.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();// 打包GPK工具类
    /**
     * Created anew on each run; the worker thread also uses it as the parent of every message
     * dialog it posts back to the UI thread.
     */
    private Shell shell;
    private ComboEditor solutionNameEditor;// 应用名称下拉框
    private StringEditor packVersionEditor;// 可修改的打包版本文本
    private ComboEditor packTypeEditor;// 打包方式（GPK/APP）
    private BooleanEditor uploadMarket;// 上传商店复选框
    private BooleanEditor markVersionEditor;// 标记复选框
    private ProgressBar progressBar;
    private ImageButton marketButton;// 查看市场版本按钮
    /**
     * Beta flag. The two checkbox listeners keep it from staying checked while upload is off, and
     * buttonOK lets a Beta pack reuse the current version number.
     */
    private BooleanEditor trialVersion;// beta版本复选框
    /**
     * Disabled when a pack starts and re-enabled in the worker's finally block, so the dialog
     * cannot start a second pack while one is running.
     */
    private Button button_Confirm;

    /**
     * Source of the version description and the dependency list that buttonOK reads before
     * starting the worker.
     */
    private AppDependencyComposite dependencyComposite;// 依赖

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("应用打包");
        shell.setLayout(new FormLayout());
        shell.setSize(zoom(550), zoom(445));

        solutionNameEditor = new ComboEditor(shell, "应用名称");
        solutionNameEditor.setLabelRatio(35);
        solutionNameEditor.setRequired(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, zoom(10));
        formData.left = new FormAttachment(0, zoom(5));
        formData.right = new FormAttachment(35);
        solutionNameEditor.setLayoutData(formData);

        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(40);
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        // Read-only; only the solution listener below writes it, with any Beta suffix removed.
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 65, 0, true);

        markVersionEditor = new BooleanEditor(shell, "版本标记");
        markVersionEditor.setLabelRatio(60);
        markVersionEditor.setRequired(false);
        markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
        // Version tagging is off by default; when on, buttonOK checks the working copy before
        // packing and tags it afterwards.
        markVersionEditor.setValue(false);

        packTypeEditor = new ComboEditor(shell, "打包方式");
        packTypeEditor.setLabelRatio(35);
        packTypeEditor.setRequired(false);
        packTypeEditor.setItems(PACK_TYPE_GPK, PACK_TYPE_APP);// 设置下拉框Items
        packTypeEditor.belowLayoutData(solutionNameEditor, 10, true);

        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(40);
        formData = new FormData();
        formData.top = new FormAttachment(packTypeEditor, 0, SWT.TOP);
        formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
        formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
        packVersionEditor.setLayoutData(formData);

        marketButton = new ImageButton(shell, Images.loadImage("/market.png"), Images.loadImage("/market.png"));
        formData = new FormData();
        formData.left = new FormAttachment(packVersionEditor, zoom(3), SWT.RIGHT);
        formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
        formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
        marketButton.setLayoutData(formData);
        marketButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openMarketVersion));
        // Stays disabled until a non-blank solution is chosen, since openMarketVersion needs a
        // solution name.
        marketButton.setEnabled(false);

        uploadMarket = new BooleanEditor(shell, "上传商店");
        uploadMarket.setLabelRatio(60);
        uploadMarket.setRequired(false);
        uploadMarket.belowLayoutData(markVersionEditor, 10, true);
        uploadMarket.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Unchecking upload also clears Beta, so the form does not keep Beta checked while
                // upload is off.
                if (!uploadMarket.getValue()) {
                    trialVersion.setValue(false);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        trialVersion = new BooleanEditor(shell, "Beta");
        trialVersion.setLabelRatio(60);
        trialVersion.setRequired(false);
        trialVersion.rightLayoutData(uploadMarket, 0, 100, -5, true);
        trialVersion.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Boolean value = trialVersion.getValue();
                // Checking Beta forces upload on; together with the listener above, a checked Beta
                // always comes with a checked upload as far as these checkboxes go.
                if (value) {
                    uploadMarket.setValue(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        dependencyComposite = new AppDependencyComposite(shell, SWT.NONE, true);
        formData = new FormData();
        formData.left = new FormAttachment(packTypeEditor, zoom(7), SWT.LEFT);
        formData.right = new FormAttachment(trialVersion, 0, SWT.RIGHT);
        formData.top = new FormAttachment(packTypeEditor, zoom(12), SWT.BOTTOM);
        // The panel stretches down to 55 scaled pixels above the bottom edge, leaving room for the
        // buttons and the progress bar.
        formData.bottom = new FormAttachment(100, zoom(-55));
        dependencyComposite.setLayoutData(formData);

        button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        formData = new FormData(zoom(80), zoom(32));
        formData.top = new FormAttachment(dependencyComposite, zoom(10), SWT.BOTTOM);
        formData.right = new FormAttachment(45);
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(zoom(80), zoom(32));
        formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            shell.close();
        }));

        // Only solutions whose deployment mode is Source are offered; with none, the combo is
        // empty and no default is selected below.
        String[] sourceSolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
                .filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
                .map(solution -> solution.getSolutionName()).toArray(i -> new String[i]);
        solutionNameEditor.setItems(sourceSolutions);
        solutionNameEditor.addModifyListener(e -> {
            String solutionName = solutionNameEditor.getValue();
            // A blank choice clears the proposed version and disables the market button, but
            // leaves the current version and the dependency panel as they were.
            if (StringUtils.isBlank(solutionName)) {
                marketButton.setEnabled(false);
                packVersionEditor.setValue("");
                return;
            }

            marketButton.setEnabled(true);
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                    .getSolution(solutionName);
            dependencyComposite.setSolution(solutionDefinition);

            String currentVersion = solutionDefinition.getSolutionVersion();
            // Cuts the Beta suffix together with the one character before it, e.g. 1.2.3-Beta2
            // becomes 1.2.3, so both fields show the release number.
            if (currentVersion.contains("Beta")) {
                currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
            }
            currentVersionEditor.setValue(currentVersion);

            String packVersion = currentVersion;
            // A three-part number such as 1.2.3 is proposed unchanged and a two-part one such as
            // 1.2 becomes 1.2.0; the first part must not start with 0, and any other form leaves
            // the pack version field untouched.
            if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
                packVersionEditor.setValue(packVersion);
            } else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
                packVersionEditor.setValue(currentVersion + ".0");
            }
        });

        packTypeEditor.addModifyListener(e -> {
            String packType = packTypeEditor.getValue();
            // GPK allows store upload and Beta and checks upload by default; APP disables and
            // clears both, since the APP branch in buttonOK never uploads.
            if (PACK_TYPE_GPK.equals(packType)) {
                uploadMarket.setEditable(true);
                uploadMarket.setValue(true);
                trialVersion.setEditable(true);
            } else if (PACK_TYPE_APP.equals(packType)) {
                uploadMarket.setEditable(false);
                uploadMarket.setValue(false);
                trialVersion.setEditable(false);
                trialVersion.setValue(false);
            } else {
                // Any other value, e.g. text typed into the combo, only produces a notice; the
                // checkboxes keep their state.
                MessageDialog.openInformation(shell, "提示", String.format("无效的打包方式：%s", packType));
            }
        });

        // Indeterminate bar in a 5-pixel strip at the bottom, visible only while a pack is
        // running.
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.top = new FormAttachment(100, zoom(-5));
        formData.bottom = new FormAttachment(100, 0);
        progressBar.setLayoutData(formData);
        progressBar.setVisible(false);
        showInScreenCenter(shell);

        // Preselects the first source solution; setSolution is also called directly so the
        // dependency panel matches the default choice.
        if (sourceSolutions.length > 0) {
            solutionNameEditor.setValue(sourceSolutions[0]);
            dependencyComposite.setSolution(ObjectContainer.getInstance(SolutionDefinitionManager.class)
                    .getSolution(sourceSolutions[0]));
        }
        // Done last, after every widget and listener exists, because the type listener touches
        // uploadMarket and trialVersion.
        packTypeEditor.setValue(PACK_TYPE_GPK);
    }

    /**
     * 查看应用的SVN历史版本
     */
    private void openSVNHistory(SelectionEvent event) {
        // Resolves the repository root of the local app layers directory and opens the tag history
        // under tags/app/<solution>; any failure is shown as a notice with the exception text.
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            return;
        }

        try {
            SVNClient svnUtils = SVNClient.get();
            File dravedorDir = FrameworkEnvironment.getDravedorDir();
            File layer = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/app");
            SVNURL rootURL = svnUtils.getRepositoryRootURL(layer);
            SVNURL solutionURL = rootURL.appendPath("/tags/app/" + solutionName, false);
            SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(solutionURL);
            historyDialog.open();
        } catch (Exception e) {
            MessageDialog.openInformation(shell, "提示", e.getMessage());
        }
    }

    private void openMarketVersion(SelectionEvent event) {
        // Opens the store version view for the selected solution; a blank selection does nothing
        // and any failure becomes a notice.
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            return;
        }

        try {
            SolutionVersion marketVersion = new SolutionVersion(solutionName);
            marketVersion.open();
        } catch (Exception e) {
            MessageDialog.openInformation(shell, "提示", e.getMessage());
        }
    }

    public void buttonOK(SelectionEvent event) {
        // Checks run on the UI thread in this order: solution, version present, version format,
        // description present and not the bare template, then version differs from current unless
        // Beta. Only when all pass is the worker started, so a rejected form leaves every widget
        // enabled.
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "打包应用不允许为空");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "打包版本号不允许为空");
            return;
        }
        if (!PackageConstant.versionCheck(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
            return;
        }
        String description = dependencyComposite.getDescription();
        if (StringUtils.isBlank(description)) {
            MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
            return;
        }
        // The unfilled description template; a description equal to it counts as not written.
        String des = "【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n"
                + "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n" + "2、删除xxx;";
        if (description.equals(des)) {
            MessageDialog.openInformation(shell, "提示", "请填写版本说明");
            return;
        }
        // All widget values are read here, before the worker starts, because SWT widgets may only
        // be accessed on the UI thread.
        boolean markVersion = markVersionEditor.getValue();
        String packType = packTypeEditor.getValue();
        boolean market = uploadMarket.getValue();
        Boolean trial = trialVersion.getValue();
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolution(solutionName);
        // Compares against the stored version including any Beta suffix, not the stripped value
        // shown in the dialog. A Beta pack may reuse the number because its final version is
        // fetched from the store later.
        if (!trial && packVersion.equals(solutionDefinition.getSolutionVersion())) {
            MessageDialog.openInformation(shell, "提示", "打包版本不能与当前版本一致");
            return;
        }

        progressBar.setVisible(true);
        button_Confirm.setEnabled(false);

        // Read on the UI thread for the same reason as the values above; the worker only uses this
        // list.
        List<Dependency> dependencies = dependencyComposite.getDependencies();

        new Thread(() -> {
            // Automatic build is switched off for the whole pack and switched back on in finally
            // only if it was on before.
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }

            PackSolutionLayer packAPP = null;
            try {
                List<RelationError> checkRelations = new PackReferenceCheck().checkSolution(solutionName);
                // Reference errors abort before anything is packed. The dialog is posted
                // asynchronously, and the return still runs the finally block, which restores the
                // button and progress bar.
                if (!checkRelations.isEmpty()) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            NodeRelationErrorDialog dialog = new NodeRelationErrorDialog(shell, "存在错误的节点引用",
                                    checkRelations);
                            dialog.open();
                        }
                    });
                    return;
                }

                // 校验svn版本
                File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
                // Working-copy paths of the solution on the server and client side; the same array
                // is checked before packing and tagged afterwards.
                File[] sourceFiles = new File[] {
                        new File(projectDir,
                                String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/binary/lib", solutionName)),
                        new File(projectDir,
                                String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/model", solutionName)),
                        new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/%s", solutionName,
                                "Application.xml")),
                        new File(projectDir, String.format("/Server/LayerProject/app_%s", solutionName)),
                        new File(projectDir, String.format("/Client/DravedorERP/layers/app/%s", solutionName)),
                        new File(projectDir, String.format("/Client/LayerProject/src/app_%s", solutionName)) };
                // Runs before packing so a working copy that fails the check stops the pack early;
                // its handler restores the widgets itself and the finally block restores them
                // again.
                if (markVersion) {
                    try {
                        SVNClient.get().checkBeforeMark(sourceFiles);
                    } catch (Exception e) {
                        log.error("版本标记错误", e);
                        Display.getDefault().syncExec(() -> {
                            progressBar.setVisible(false);
                            button_Confirm.setEnabled(true);
                            MessageDialog.openInformation(shell, "提示", e.getMessage());
                        });
                        return;
                    }
                }

                // Request body for the Beta version lookup; only used when trial is set.
                JSONObject body = new JSONObject();
                body.put("nameSpace", solutionName);
                body.put("type", 0);
                body.put("versionId", packVersion);

                // For Beta the store supplies the version number; otherwise the typed number is
                // used. Either way newVersion is what gets packed, reported and tagged.
                String newVersion;
                if (trial) {
                    newVersion = MarketUtil.fetchBetaVersion(body);
                } else {
                    newVersion = packVersion;
                }
                // From here on packAPP is non-null, so the finally block can clean up its
                // temporary directory.
                packAPP = new PackSolutionLayer(solutionName, newVersion, dependencies);

                // GPK produces a file that may be uploaded; an upload failure is rewrapped with a
                // prefixed message and reaches the generic error handler below.
                if (PACK_TYPE_GPK.equals(packType)) {
                    File applicationFile = applicationSerializer.packApplication(packAPP, solutionName, newVersion);

                    if (market) {
                        try {
                            new AppMarketServiceImpl().uploadSolution(applicationFile, description, false, trial);
                        } catch (Exception ex) {
                            throw new Exception("上传应用商店失败" + ex.getMessage(), ex);
                        }
                    }
                } else if (PACK_TYPE_APP.equals(packType)) {
                    // APP writes BakProject/<solution>.app under the project base path; no upload
                    // happens in this branch.
                    packAPP.setpackFile(new File(ProjectConstants.getBasePath().getAbsolutePath(),
                            String.format("BakProject/%s.app", solutionName)));
                    packAPP.pack();
                }

                // 重新解析层和应用定义
                ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
                // Layers and solutions are re-resolved after packing so the in-memory definitions
                // reflect the newly packed version.
                ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();

                Display.getDefault().syncExec(
                        () -> MessageDialog.openInformation(shell, "提示", "打包成功，版本为：" + newVersion));

                // Tagging runs after the success notice, so a tagging failure shows an error after
                // the pack was already reported as done. The tag path is /app/<solution>/<version>
                // and the description is passed along with it.
                if (markVersion) {
                    try {
                        SVNClient.get().markTagByWC(sourceFiles, String.format("/app/%s/%s", solutionName, newVersion),
                                description);
                    } catch (Exception e) {
                        throw new Exception(String.format("应用%s标记SVN版本错误", solutionName), e);
                    }
                }
            } catch (AntBuildFailException e) {
                // Ant build failures get their own result dialog; this catch must stay before the
                // general Exception catch to be reached.
                Display.getDefault().syncExec(() -> {
                    AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
                    dialog.open();
                });
            } catch (Exception e) {
                log.error(String.format("打包%s应用错误", solutionName), e);
                Display.getDefault().syncExec(() -> MessageDialog.openError(shell, "提示", e.getMessage()));
            } finally {
                // The finally block runs on every exit, including the early returns: it restores
                // automatic build, deletes the temporary directory when packAPP exists, and
                // re-enables the dialog.
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }

                File tempDir = packAPP != null ? packAPP.getTempDir() : null;
                if (tempDir != null) {
                    FileUtils.deleteQuietly(tempDir);
                }

                Display.getDefault().syncExec(() -> {
                    button_Confirm.setEnabled(true);
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }

}
