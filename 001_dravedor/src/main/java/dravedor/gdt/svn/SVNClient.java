/*
 * Creates tags by copying local working-copy files into a tags folder of their repository, and
 * answers repository questions such as whether a URL exists, what children a folder has and which
 * commit first created a path. One lazily created shared instance, returned by get(), holds a
 * client manager and an authentication manager, both built from the user's default SVN
 * configuration directory. Every repository session opened here reuses that authentication
 * manager. markTagByWC runs the tagging path: relative paths from the files' common parent, one
 * shared repository root, one copy commit per file, and a delete attempt on the tag URL if
 * anything fails. checkBeforeMark is a separate check that throws when a conflicted or uncommitted
 * change is found.
 */
package dravedor.gdt.svn;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.subclipse.ui.operations.CleanupOperation;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopyClient;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNClient {
    /**
     * Monitor used only by get() to serialise creation of clientInstance.
     */
    private static final Object lock = new Object();
    private static SVNClient clientInstance = null;

    private SVNClientManager svnClientManager = null;

    private ISVNAuthenticationManager authManager = null;

    /**
     * The first null check skips locking once the instance exists; the second check, inside the
     * lock, keeps a thread that waited on the lock from building another instance.
     */
    public static SVNClient get() {
        if(clientInstance == null) {
            synchronized (lock) {
                if(clientInstance == null) {
                    clientInstance = new SVNClient();
                }
            }
        }

        return clientInstance;
    }

    private SVNClient() {

        // Registers http and https access in SVNKit, so it must run before any repository or
        // client below opens such a URL.
        DAVRepositoryFactory.setup();

        // The true argument loads the default options read-only, so the user's SVN configuration
        // files are not written back.
        ISVNOptions isvnOptions = SVNWCUtil.createDefaultOptions(true);
        // The same default configuration directory supplies the stored credentials behind
        // authManager, which the clients and every SVNRepository session in this class share.
        File configurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
     // 认证管理器
        authManager = SVNWCUtil.createDefaultAuthenticationManager(configurationDirectory);

     // 客户端管理器
        svnClientManager = SVNClientManager.newInstance(isvnOptions, authManager);
    }

    /**
     * A working-copy-to-URL copy commits straight to the repository, with description as the log
     * message, and returns that commit's info. Both revisions are UNDEFINED, so the source is the
     * local working copy as it is on disk.
     */
    public SVNCommitInfo doCopy(File workCopy, String targetUrl, String description) throws SVNException {
        // 本地工作副本作为源，复制到远程URL
        SVNCopySource svnCopySource = new SVNCopySource(SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, workCopy);
        // With copy contents on, a directory source puts its children under targetUrl rather than
        // nesting the directory itself beneath it.
        svnCopySource.setCopyContents(true);

        // targetUrl must already be URI-encoded; a malformed URL throws SVNException before
        // anything is committed.
        SVNURL svnurl = SVNURL.parseURIEncoded(targetUrl);

     // 复制客户端
        SVNCopyClient copyClient = svnClientManager.getCopyClient();

        // Arguments after the URL: not a move, create missing parent folders, don't fail when the
        // target exists, then the log message and an empty set of extra revision properties.
        SVNProperties properties = new SVNProperties();
     // 不移动源路径，自动创建上级目录
        SVNCommitInfo commitInfo = copyClient.doCopy(new SVNCopySource[] { svnCopySource },
                svnurl, false, true, false, description, properties);

        return commitInfo;
    }

    /**
     * Walks up from file until a versioned path is found, then returns that path's repository
     * root. Example: if /wc/new/a.txt and /wc/new are unversioned but /wc is versioned, the root
     * of /wc is returned. If file doesn't exist, status stays null and null is returned.
     */
    public SVNURL getRepositoryRootURL(File file) throws FileNotFoundException, SVNException {

        SVNStatus status = null;
        File currentFile = file;
        // The false argument asks for local status only, so no server is contacted while climbing.
        // The loop also stops at the first ancestor that doesn't exist, leaving status from the
        // last path checked.
        while (currentFile != null && currentFile.exists() && (status = svnClientManager.getStatusClient().doStatus(currentFile, false)) != null && !status.isVersioned()) {
            currentFile = currentFile.getParentFile();
        }

        if(status != null) {
            return status.getRepositoryRootURL();
        }
        return null;
    }

    public SVNInfo getSVNInfo(File file) throws FileNotFoundException, SVNException {
        // Checking existence first gives a FileNotFoundException that names the absolute path,
        // instead of an SVN error.
        if (!file.exists()) {
            throw new FileNotFoundException(String.format("文件【%s】不存在", file.getAbsolutePath()));
        }
        return svnClientManager.getWCClient().doInfo(file, SVNRevision.HEAD);
    }

    /**
     * 判断此 URL 在svn版本库中是否存在
     *
     * @param URL
     * @return
     * @throws SVNException
     */
    public boolean ifExitInSVN(String URL) throws SVNException {

        // A session is opened on the URL itself, so the empty relative path in checkPath means the
        // URL, and -1 means the latest revision. A file counts as existing just as a directory
        // does.
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(URL));

        repository.setAuthenticationManager(authManager);
        SVNNodeKind kind = repository.checkPath("", -1);

        return !SVNNodeKind.NONE.equals(kind);

    }


    /**
     * 切换标签
     *
     * @throws SVNException
     */
    public void switchTags(File workCopy, SVNURL targetURL) throws SVNException {

        // Switches the whole tree to targetURL at HEAD, with no unversioned obstructions allowed
        // and no sticky depth, then updates the same tree to HEAD once more.
        svnClientManager.getUpdateClient().doSwitch(workCopy,
                targetURL,
                SVNRevision.HEAD,
                SVNRevision.HEAD,
                SVNDepth.INFINITY,
                false,
                false);
        svnClientManager.getUpdateClient().doUpdate(workCopy, SVNRevision.HEAD, SVNDepth.INFINITY,
                false, false);

    }

    /**
     * 查询版本的第一条提交日志
     *
     * @param url
     * @return
     */
    public SVNLogEntry getFirstSubmitLog(SVNURL url) {

        try {
            // Logs from revision 0 up to HEAD (-1) with stop-on-copy on, so entries arrive oldest
            // first and stop at the copy that created the path. For a tag made by copying, the
            // first entry is that tag's creating commit. Any failure is swallowed and yields null.
            SVNRepository repository = SVNRepositoryFactory.create(url);
            repository.setAuthenticationManager(authManager);
            Collection<SVNLogEntry> logEntries = repository.log(new String[]{}, null, 0L, -1L, true, true);
            if(logEntries.size() > 0) {
                return logEntries.iterator().next();
            }

        } catch (Exception e) {
            // ignore
        }
        return null;
    }


    /**
     * 获取URL对应的目录信息
     *
     * @param url
     * @return
     */
    public SVNDirEntry getDirByURL(SVNURL url) throws SVNException {
        SVNDirEntry svnDirEntry = null;
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(authManager);
        // "." names the session URL itself, read at the latest revision.
        svnDirEntry = repository.info(".", -1);

        return svnDirEntry;
    }

    /**
     * 列出文件路径下的文件
     *
     * @param url
     * @return
     * @throws SVNException
     */
    public Collection<SVNDirEntry> getChildFile(SVNURL url) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(url);

        repository.setAuthenticationManager(authManager);
        // Checking the node kind first turns a missing path into an empty list instead of an
        // exception from getDir.
        SVNNodeKind kind = repository.checkPath("", -1);
        if (SVNNodeKind.NONE.equals(kind)) {
            return Collections.emptyList();
        }

        // Null properties and a null target collection make getDir return a new collection of the
        // folder's immediate children at the latest revision.
        return repository.getDir("", -1, null, (Collection) null);

    }

    /**
     * 标记之前的版本对比检查
     *
     * @param sourceFiles
     */
    public void checkBeforeMark(File[] sourceFiles) {
        // Arguments after the depth: contact the server, report only interesting items, skip
        // ignored files, skip parent externals. The handler runs once per reported item and fills
        // the lists; paths that don't exist are skipped both here and in the cleanup loop.
        SVNStatusClient statusClient = svnClientManager.getStatusClient();
        List<File> commitFiles = new ArrayList<>();
        List<File> addFiles = new ArrayList<>();
        List<File> deleteFiles = new ArrayList<>();
        for (File file : sourceFiles) {
            if (!file.exists()) {
                continue;
            }

            try {
                statusClient.doStatus(file, SVNRevision.HEAD, SVNDepth.INFINITY, true, false, false, false, new ISVNStatusHandler() {
                    @Override
                    public void handleStatus(SVNStatus status) throws SVNException {

                        if (status.isConflicted()) {
                            // ERPException leaves handleStatus, which declares only SVNException,
                            // so it is unchecked. It passes the SVNException catch and ends the
                            // whole check at the first conflict.
                            throw new ERPException(ERPExceptionType.ERROR, String.format("存在冲突的文件：%s", status.getFile().getPath()));
                        }

                        if (status.getRemoteNodeStatus() == SVNStatusType.STATUS_MODIFIED
                                || status.getRemoteNodeStatus() == SVNStatusType.STATUS_ADDED
                                || status.getRemoteNodeStatus() == SVNStatusType.STATUS_REPLACED
                                || status.getRemoteNodeStatus() == SVNStatusType.STATUS_DELETED) {
                            // 远端服务器上比本地版本更新
                        }

                        if(!status.isVersioned()) {
                            // 本地新增、未纳入版本控制的文件
                            if(status.getFile().exists() && status.getRemoteNodeStatus() == SVNStatusType.STATUS_NONE) {
                                addFiles.add(status.getFile());
                                commitFiles.add(status.getFile());
                            }
                        } else {
                            // A versioned item with normal contents that is gone from disk, and
                            // unchanged on the server, counts as a pending delete.
                            if(status.getContentsStatus() == SVNStatusType.STATUS_NORMAL) {
                                // 文件不存在
                                if(!status.getFile().exists() && status.getRemoteNodeStatus() == SVNStatusType.STATUS_NONE) {
                                    deleteFiles.add(status.getFile());
                                    commitFiles.add(status.getFile());
                                }
                            } else if (status.getContentsStatus() == SVNStatusType.STATUS_MODIFIED
                                    || status.getContentsStatus() == SVNStatusType.STATUS_ADDED) {
                                // 文件有改变

                                commitFiles.add(status.getFile());
                            }
                        }
                    }
                }, null);
            } catch (SVNException e) {
                // Wraps the SVN error with the source file whose status call failed.
                throw new ERPException(ERPExceptionType.ERROR, String.format("获取SVN 对比信息错误：%s", file), e);
            }
        }

        // All pending paths are reported together, one per line, and the cleanup below is reached
        // only when there are none.
        if (!commitFiles.isEmpty()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("存在未提交的文件：%s",
                    commitFiles.stream().map(f -> f.getAbsolutePath()).collect(Collectors.joining(System.lineSeparator()))));
        }

        for (File file : sourceFiles) {
            if (!file.exists()) {
                continue;
            }

            try {
                // Cleanup errors are ignored so that one failed cleanup doesn't stop the remaining
                // sources.
                svnClientManager.getWCClient().doCleanup(file);
            } catch (SVNException e) {
            }
        }

    }


    /**
     * 标记工作副本
     *
     * @param sourceFiles
     * @param tagPath
     * @param description
     */
    public void markTagByWC(File[] sourceFiles, String tagPath, String description) {

        // Rejects a null or empty file array before any path or repository work starts.
        if (sourceFiles == null || sourceFiles.length == 0) {
            throw new ERPException("标记SVN版本错误，源文件为空");
        }

        Map<String, File> sourceFileMap = new HashMap<>();

        try {
            // Each key is the file's canonical path minus the common parent's, with backslashes
            // turned into slashes and its leading slash kept. Example: /wc/a/x.txt and /wc/b/y.txt
            // share /wc and give the keys "/a/x.txt" and "/b/y.txt". Two files with the same key
            // keep only the last one.
            File commonParent = findCommonParent(sourceFiles);

            for (File file : sourceFiles) {
                if (!file.exists()) {
                    continue;
                }
                String relativePath = file.getCanonicalPath().substring(commonParent.getCanonicalPath().length()).replace("\\", "/");
                sourceFileMap.put(relativePath, file);
            }

            // Only files that exist get keys, so if none exists the tag is refused.
            if (sourceFileMap.isEmpty()) {
                throw new ERPException("标记文件为空");
            }
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("标记SVN Tag错误：%s", tagPath), e);
        }

        SVNURL repositoryRootURL = null;
        for (Map.Entry<String, File> entry : sourceFileMap.entrySet()) {
            SVNURL url = null;
            try {
                // Every file must resolve to the same root, compared as decoded strings. The
                // mismatch exception thrown here is caught by the Throwable catch below and
                // rewrapped with the file's key.
                url = get().getRepositoryRootURL(entry.getValue());
                if (repositoryRootURL == null) {
                    repositoryRootURL = url;
                } else if (!repositoryRootURL.toDecodedString().equals(url.toDecodedString())) {
                    throw new ERPException("资源文件属于多个不同的资源库，无法标记版本");
                }
            } catch (Throwable e) {
                throw new ERPException(ERPExceptionType.ERROR, "获取SVN资源库根目录信息错误：" + entry.getKey(), e);
            }
        }

        if (repositoryRootURL == null) {
            throw new ERPException(ERPExceptionType.ERROR, "SVN资源库根目录地址为空");
        }

        // A leading slash is dropped so that "/v1.0" and "v1.0" both give <root>/tags/v1.0.
        if(tagPath.startsWith("/")) {
            tagPath = tagPath.substring(1);
        }
        // Each copy target is tagUrl plus a key, for example <root>/tags/v1.0/a/x.txt.
        String tagUrl = String.format("%s/tags/%s", repositoryRootURL.toDecodedString(), tagPath);
        try {
            SVNRepository repository = SVNRepositoryFactory.create(repositoryRootURL);

            repository.setAuthenticationManager(authManager);
            // The existence check is made on tagPath relative to the repository root URL; any node
            // there aborts before the first copy.
            if(repository.checkPath(tagPath, -1) != SVNNodeKind.NONE) {
                throw new ERPException(String.format("标记的Url地址已存在：%s", tagPath));
            }

            // Each file is copied in its own commit, in HashMap iteration order, and the first
            // failure stops the loop.
            sourceFileMap.entrySet().forEach(sourceEntry -> {
                try {

                    get().doCopy(sourceEntry.getValue(), tagUrl + sourceEntry.getKey(), description);
                } catch (Exception e) {
                    throw new ERPException(ERPExceptionType.ERROR, "标记SVN版本错误：" + sourceEntry.getKey(), e);
                }
            });

        } catch (Exception e) {
            // Any exception from the block above, including the existence check, triggers a delete
            // commit on tagUrl; errors from that delete are ignored.
            try {
                svnClientManager.getCommitClient().doDelete(new SVNURL[]{SVNURL.parseURIEncoded(tagUrl)}, "Mark Tag Exception");
            } catch (SVNException e2) {
            }
            // ERPException is rethrown as it is so its message reaches the caller, and other
            // exceptions are wrapped.
            if(e instanceof ERPException) {
                throw (ERPException)e;
            }
            throw new ERPException("标记SVN Tag错误", e);
        }

        // Queued on the SWT UI thread and run later, so markTagByWC returns without waiting; any
        // failure inside is swallowed.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {

                try {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // getProject returns a handle by name whether or not such a project exists in
                    // the workspace.
                    IProject LayerProject = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
                    IProject DravedorERP    = ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP");

                    IResource[] resources = new IResource[] {LayerProject, DravedorERP};
                    IWorkbenchPart activePart = window.getActivePage().getActivePart();

                    // Runs the Subclipse cleanup on both projects, then refreshes them fully so
                    // the workspace picks up what changed on disk.
                    CleanupOperation op = new CleanupOperation(activePart, resources);
                    op.run();

                    LayerProject.refreshLocal(IResource.DEPTH_INFINITE, null);
                    DravedorERP.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch(Exception e) {

                }
            }
        });
    }

    /**
     * 寻找文件的公共父路径
     *
     * @param files
     * @return
     */
    private static File findCommonParent(File[] files) throws IOException {
        // Returns null for no files and the parent folder for one file. For several, it takes the
        // deepest file and walks up its parents until one is the file itself or an ancestor of
        // every other file, compared by canonical path. Example: /wc/a/b/x.txt (depth 5) and
        // /wc/a/y.txt (depth 4); /wc/a/b doesn't contain y.txt, so /wc/a is returned.
        if (files == null || files.length == 0) {
            return null;
        } else if (files.length == 1) {
            return files[0].getParentFile();
        } else {
            File maxDepthFile = files[0];
            for (File file : files) {
                if (file != maxDepthFile && countDepth(file) > countDepth(maxDepthFile)) {
                    maxDepthFile = file;
                }
            }

            // Depth comes from the File as given, not the canonical path. A file at depth 2 or
            // less, such as /x.txt, or any path at depth 1 gives null.
            if ((maxDepthFile.isFile() && countDepth(maxDepthFile) <= 2)
                    || countDepth(maxDepthFile) <= 1) {
                return null;
            }

            File parent = maxDepthFile.getParentFile();
            while (parent != null) {
                int matchCount = 0;
                for (File file : files) {
                    if (file != maxDepthFile) {
                        File tmp = file;
                        while (tmp != null) {
                            if (tmp.getCanonicalPath().equals(parent.getCanonicalPath())) {
                                matchCount++;
                                break;
                            }
                            tmp = tmp.getParentFile();
                        }
                    }
                }
                // Every file except the deepest one must match; the deepest one is excluded by
                // identity, not by path.
                if (matchCount == files.length - 1) {
                    return parent;
                }
                parent = parent.getParentFile();
            }

            return null;
        }
    }

    /**
     * 目录深度
     *
     * @param file
     * @return
     */
    private static int countDepth(File file) {
        // Counts the File and each getParentFile step until null. Example: /wc/a/x.txt counts
        // x.txt, a, wc and / for a depth of 4.
        int dep = 0;
        while (file != null) {
            dep++;
            file = file.getParentFile();
        }
        return dep;
    }
}
