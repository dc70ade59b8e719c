/*
 * Keeps the workspace's LayerProject in step with the layer chain and with the solutions, plugins
 * and extensions known to the framework's definition managers. Public methods either act on one
 * unit and then refresh LAYER_PROJECT and DRAVEDOR_ERP_PROJECT, or walk every unit and pick the
 * source or binary route by its deployment mode. The create* methods handle new source units and
 * the deployment* methods handle packaged ones; configureSourceDir and configureUserLibrary walk
 * all units. Every route ends in the same helpers: addSourceDir edits disk folders, a linked
 * output folder and the raw classpath, and setUserLibrary rebuilds a JDT user library and adds its
 * container once. resetConfig later reorders that classpath, and the shared relative path rel
 * keeps layers/<rel> and provided_lib/<rel> aligned.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.JavaElementHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.swt.widgets.Display;

/**
 * Eclipse 工作空间中的项目管理。
 * <p>
 * 层项目 LayerProject（Dravedor 目录下的 Project/Server/LayerProject）中，每个源码部署的层、应用、插件、扩展有源码目录
 * &lt;类型&gt;_&lt;名称&gt;（类型为 layer、app、plg、ext），其输出目录 &lt;类型&gt;_&lt;名称&gt;_classes 链接到
 * DravedorDir/Project/Server/DravedorERP/WEB-INF/layers 下对应的 binary/classes；每个层、应用、插件、扩展有同名的用户库：
 * 源码部署时为其 binary/lib 下的 jar，二进制部署时为其包中 binary 目录解压到 LayerProject/provided_lib 下的 jar（-source.jar
 * 作为源码附件）。用户库 framework 为 DravedorERP/WEB-INF/lib 下的 jar。
 */
public class EclipseProjectManagerImpl implements IDEProjectManager {

	/**
	 * Receives refresh warnings, missing-project warnings and the per-library failures caught by
	 * configure.
	 */
	private static Logger log = Logger.getLogger(EclipseProjectManagerImpl.class);

	/**
	 * Workspace project names; every single-unit change ends by refreshing both.
	 */
	private static final String LAYER_PROJECT = "LayerProject";
	private static final String DRAVEDOR_ERP_PROJECT = "DravedorERP";
	/**
	 * 工作空间路径变量，指向 Dravedor 目录
	 */
	private static final String PATH_VARIABLE = "DravedorDir";
	/**
	 * Prefix of a JDT user-library container path; appending a library name such as framework or
	 * layer_base gives the container that setUserLibrary adds and classpathOrder ranks.
	 */
	private static final String USER_LIBRARY = "org.eclipse.jdt.USER_LIBRARY/";
	/**
	 * A lower-layer name equal to this ends the walk in getLayers, the same as a null lower layer.
	 */
	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";
	/**
	 * 层项目的编译器版本（与其 JRE 容器 JavaSE-1.8 一致）
	 */
	private static final String COMPLIANCE = "1.8";

	/**
	 * A layer uses its own name as rel, so layer base maps to getLayersRoot()/base and gets folder
	 * and library layer_base; the source unit is set up before LayerWatcher is called.
	 */
	@Override
	public void createLayer(String layerName) {
		createSourceUnit("layer", layerName, layerName);
		LayerWatcher.deployPedestalLayer(layerName);
	}

	/**
	 * Solutions sit under app/, so solution s1 uses rel app/s1 with folder and library app_s1.
	 */
	@Override
	public void createSolution(String solutionName) {
		createSourceUnit("app", solutionName, "app/" + solutionName);
		LayerWatcher.deploySolutionLayer(solutionName);
	}

	/**
	 * Plugins nest under their solution: plugin p1 of s1 gets rel plg/s1/p1 but folder and library
	 * named only plg_p1, so two plugins of the same name under different solutions map to the same
	 * folder and library.
	 */
	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName) {
		createSourceUnit("plg", solutionPluginName, String.format("plg/%s/%s", solutionName, solutionPluginName));
		LayerWatcher.deployPluginLayer(solutionPluginName);
	}

	/**
	 * Extensions are keyed by the solution they extend: rel ext/<solution>, folder and library
	 * ext_<solution>.
	 */
	@Override
	public void createExtension(String solutionName) {
		createSourceUnit("ext", solutionName, "ext/" + solutionName);
		LayerWatcher.deployExtLayer(solutionName);
	}

	/**
	 * Extracts layer_<name>.lyr from the layers root into provided_lib/layer/<name> and rebuilds
	 * library layer_<name>; a missing package raises ERPException before any refresh.
	 */
	@Override
	public void deploymentLayer(String layerName) {
		deployPackage("layer", layerName, new File(getLayersRoot(), String.format("layer_%s.lyr", layerName)), "layer/" + layerName);
		refreshProject(LAYER_PROJECT, DRAVEDOR_ERP_PROJECT);
	}

	/**
	 * 二进制部署的应用（已复制到层的根目录下的app目录）：重新解析层链及应用、插件、扩展的定义，生成其用户库
	 */
	@Override
	public void deploymentSolution(String solutionName) {
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		// Package app/<name>.app is extracted into provided_lib/app/<name>, and the library is
		// rebuilt before LayerWatcher is called.
		deployPackage("app", solutionName, new File(getLayersRoot(), String.format("app/%s.app", solutionName)), "app/" + solutionName);
		LayerWatcher.deploySolutionLayer(solutionName);
		refreshProject(LAYER_PROJECT, DRAVEDOR_ERP_PROJECT);
	}

	/**
	 * 二进制部署的插件（已复制到plg/&lt;应用名称&gt;目录下）：重新解析层链及应用、插件、扩展的定义，生成其用户库
	 */
	@Override
	public void deploymentSolutionPlugin(String solutionName, String solutionPluginName) {
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		// A plugin package is plg/<solution>/<name>.plugin; its jars land in
		// provided_lib/plg/<solution>/<name>, while the library is plg_<name>.
		deployPackage("plg", solutionPluginName,
				new File(getLayersRoot(), String.format("plg/%s/%s.plugin", solutionName, solutionPluginName)),
				String.format("plg/%s/%s", solutionName, solutionPluginName));
		LayerWatcher.deployPluginLayer(solutionPluginName);
		refreshProject(LAYER_PROJECT, DRAVEDOR_ERP_PROJECT);
	}

	/**
	 * 重建全部用户库并加入层项目的类路径
	 *
	 * @return 配置失败的类库及原因，全部成功时为空
	 */
	@Override
	public List<String> configureUserLibrary() {
		// Each unit runs through configure, so a failing library is recorded as its name and
		// message and the remaining ones still run; an empty list means every step completed.
		List<String> results = new ArrayList<>();
		// framework takes jars only from the container's WEB-INF/lib, without a lib subfolder, and
		// is configured first.
		File frameworkLib = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/lib");
		configure(results, "framework", () -> setUserLibrary("framework", listJars(frameworkLib, false)));

		// Layers are visited along the chain from the current layer down; source layers read
		// layers/<name>/binary/lib, the others re-extract their .lyr package.
		for (LayerDefination layer : getLayers()) {
			String layerName = layer.getLayerName();
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				configure(results, "layer_" + layerName, () -> setSourceUserLibrary("layer", layerName, layerName));
			} else {
				configure(results, "layer_" + layerName, () -> deployPackage("layer", layerName,
						new File(getLayersRoot(), String.format("layer_%s.lyr", layerName)), "layer/" + layerName));
			}
		}
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			String solutionName = solution.getSolutionName();
			if (solution.getDeploymentMode() == SolutionDeploymentMode.Source) {
				configure(results, "app_" + solutionName, () -> setSourceUserLibrary("app", solutionName, "app/" + solutionName));
			} else {
				configure(results, "app_" + solutionName, () -> deployPackage("app", solutionName,
						new File(getLayersRoot(), String.format("app/%s.app", solutionName)), "app/" + solutionName));
			}
		}
		for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
			String pluginName = plugin.getName();
			// rel serves both as the package path and as the extraction folder, e.g.
			// plg/s1/p1.plugin and provided_lib/plg/s1/p1.
			String rel = String.format("plg/%s/%s", plugin.getSolutionName(), pluginName);
			if (plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				configure(results, "plg_" + pluginName, () -> setSourceUserLibrary("plg", pluginName, rel));
			} else {
				configure(results, "plg_" + pluginName, () -> deployPackage("plg", pluginName,
						new File(getLayersRoot(), rel + ".plugin"), rel));
			}
		}
		// Extension packages carry the double suffix .app.ext, e.g. ext/s1.app.ext.
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			String solutionName = extension.getSolutionName();
			if (extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				configure(results, "ext_" + solutionName, () -> setSourceUserLibrary("ext", solutionName, "ext/" + solutionName));
			} else {
				configure(results, "ext_" + solutionName, () -> deployPackage("ext", solutionName,
						new File(getLayersRoot(), String.format("ext/%s.app.ext", solutionName)), "ext/" + solutionName));
			}
		}
		return results;
	}

	/**
	 * 为每个源码部署的层、应用、插件、扩展配置源码目录及其输出目录
	 */
	@Override
	public void configureSourceDir() {
		// Binary-deployed units are skipped; they get no source folder, only the library built by
		// deployPackage.
		for (LayerDefination layer : getLayers()) {
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				addSourceDir("layer", layer.getLayerName(), layer.getLayerName());
			}
		}
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			if (solution.getDeploymentMode() == SolutionDeploymentMode.Source) {
				addSourceDir("app", solution.getSolutionName(), "app/" + solution.getSolutionName());
			}
		}
		for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
			if (plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				addSourceDir("plg", plugin.getName(), String.format("plg/%s/%s", plugin.getSolutionName(), plugin.getName()));
			}
		}
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			if (extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				addSourceDir("ext", extension.getSolutionName(), "ext/" + extension.getSolutionName());
			}
		}
	}

	@Override
	public void refreshProject(String... layerNamespaces) {
		// Each argument is used as a workspace project name; missing projects are skipped, and a
		// failed refresh is only logged, so the later projects are still refreshed.
		for (String projectName : layerNamespaces) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (!project.exists()) {
				continue;
			}
			try {
				// DEPTH_INFINITE makes files written straight to disk, such as extracted jars,
				// visible to the workspace.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				log.warn(String.format("刷新项目%s错误", projectName), e);
			}
		}
	}

	@Override
	public void setCompliance(String... layerNamespaces) {
		for (String projectName : layerNamespaces) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// Closed or missing projects are skipped rather than failing the whole call.
			if (!project.exists() || !project.isOpen()) {
				continue;
			}
			IJavaProject javaProject = JavaCore.create(project);
			// getOptions(false) returns only project-specific options; setComplianceOptions sets
			// compliance, source and target to COMPLIANCE in that map, and setOptions stores it
			// back on the project.
			Map<String, String> options = javaProject.getOptions(false);
			JavaCore.setComplianceOptions(COMPLIANCE, options);
			javaProject.setOptions(options);
		}
	}

	/**
	 * 包资源管理器以层次结构显示包
	 */
	@Override
	public void configPackagePresentation() {
		// syncExec runs the change on the UI thread and blocks the caller until it finishes; if
		// the active perspective has no Package Explorer, nothing changes.
		Display.getDefault().syncExec(() -> {
			PackageExplorerPart packageExplorer = PackageExplorerPart.getFromActivePerspective();
			if (packageExplorer != null && packageExplorer.isFlatLayout()) {
				packageExplorer.setFlatLayout(false);
			}
		});
	}

	/**
	 * 层项目类路径条目的规范化排序：源码目录自上层至下层（ext、plg、app、layer），再其他条目，
	 * 最后类库（tomcat、framework、layer、JRE、app、plg、ext）
	 */
	@Override
	public void resetConfig() {
		// There is nothing to sort when the workspace has no layer project.
		JavaProject project = JavaElementHelp.getLayerProject();
		if (project == null) {
			return;
		}
		// Layer names in chain order, top first, serve as index ranks for layer source folders and
		// layer libraries.
		List<String> layerNames = new ArrayList<>();
		for (LayerDefination layer : getLayers()) {
			layerNames.add(layer.getLayerName());
		}
		try {
			IClasspathEntry[] entries = project.getRawClasspath().clone();
			// Arrays.sort on objects is stable, so entries of equal rank, such as several app_
			// folders, keep their relative order. Example with chain [top, base]: source layer_top
			// ranks 10 and layer_base 11, while library layer_top ranks 400 and layer_base 399, so
			// source folders run top to bottom and layer libraries run bottom to top.
			Arrays.sort(entries, Comparator.comparingInt(entry -> classpathOrder(entry, layerNames)));
			project.setRawClasspath(entries, null);
		} catch (CoreException e) {
			throw new ERPException("层项目类路径排序错误", e);
		}
	}

	@Override
	public void resetPathVariable() {
		try {
			// Linked output folders made by addSourceDir resolve through this variable, so
			// changing the base path moves every link at once.
			ResourcesPlugin.getWorkspace().getPathVariableManager().setURIValue(PATH_VARIABLE, ProjectConstants.getBasePath().toURI());
		} catch (CoreException e) {
			throw new ERPException(String.format("设置路径变量%s错误", PATH_VARIABLE), e);
		}
	}

	/**
	 * 新建的源码部署单元：源码目录、输出目录链接、用户库，并刷新项目
	 */
	private void createSourceUnit(String type, String name, String rel) {
		// Order: folder and link first, then the library, then one refresh that covers both
		// projects.
		addSourceDir(type, name, rel);
		setSourceUserLibrary(type, name, rel);
		refreshProject(LAYER_PROJECT, DRAVEDOR_ERP_PROJECT);
	}

	/**
	 * 层项目中的源码目录 &lt;类型&gt;_&lt;名称&gt;，其输出目录链接到 layers/&lt;rel&gt;/binary/classes
	 */
	private void addSourceDir(String type, String name, String rel) {
		String folderName = String.format("%s_%s", type, name);
		// mkdirs results are ignored, so existing directories are fine; both directories are
		// created on disk even when the workspace has no layer project.
		new File(getLayersSourceRoot(), folderName).mkdirs();
		new File(getLayersRoot(), rel + "/binary/classes").mkdirs();

		JavaProject javaProject = JavaElementHelp.getLayerProject();
		if (javaProject == null) {
			// Without the layer project only the disk folders exist afterwards; no exception is
			// thrown.
			log.warn(String.format("工作空间中没有%s项目，未配置源码目录%s", LAYER_PROJECT, folderName));
			return;
		}
		IProject project = javaProject.getProject();
		try {
			// The link location below is relative to PATH_VARIABLE, so the variable is set first
			// when the workspace lacks it.
			if (ResourcesPlugin.getWorkspace().getPathVariableManager().getURIValue(PATH_VARIABLE) == null) {
				resetPathVariable();
			}
			// Makes the folder just created on disk by mkdirs known to the workspace before the
			// classpath refers to it.
			project.refreshLocal(IResource.DEPTH_ONE, null);
			IFolder output = project.getFolder(folderName + "_classes");
			IPath location = new Path(String.format("%s/Project/Server/DravedorERP/WEB-INF/layers/%s/binary/classes", PATH_VARIABLE, rel));
			// The link is recreated when it is missing or its raw location differs. REPLACE
			// overwrites an existing link, and ALLOW_MISSING_LOCAL accepts a target that does not
			// exist yet. Example: plg, p1, plg/s1/p1 links plg_p1_classes to the variable-relative
			// path ending in WEB-INF/layers/plg/s1/p1/binary/classes.
			if (!output.exists() || !location.equals(output.getRawLocation())) {
				output.createLink(location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
			}
			IPath sourcePath = project.getFullPath().append(folderName);
			List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(javaProject.getRawClasspath()));
			// A source entry is added only when none with this path exists, so repeated calls
			// leave the classpath unchanged. New entries go at the end until resetConfig reorders
			// them, and classes compile into the linked folder.
			if (entries.stream().noneMatch(entry -> entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getPath().equals(sourcePath))) {
				entries.add(JavaCore.newSourceEntry(sourcePath, new IPath[0], output.getFullPath()));
				javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
			}
		} catch (CoreException e) {
			throw new ERPException(String.format("配置源码目录%s错误", folderName), e);
		}
	}

	/**
	 * 源码部署单元的用户库：layers/&lt;rel&gt;/binary/lib 下的 jar
	 */
	private void setSourceUserLibrary(String type, String name, String rel) {
		// The library name is <type>_<name>; if binary/lib is missing, the library is defined with
		// no jars.
		setUserLibrary(String.format("%s_%s", type, name), listJars(new File(getLayersRoot(), rel + "/binary/lib"), false));
	}

	/**
	 * 二进制部署：包中的 binary 目录解压到 LayerProject/provided_lib/&lt;providedRel&gt;，以其中的 jar 生成用户库
	 */
	private void deployPackage(String type, String name, File packageFile, String providedRel) {
		// This check comes before the old extraction is deleted, so a missing package leaves the
		// previous provided_lib contents and library untouched.
		if (!packageFile.isFile()) {
			throw new ERPException(String.format("文件不存在：%s", packageFile.getAbsolutePath()));
		}
		File providedLib = new File(getLayersSourceRoot(), "provided_lib/" + providedRel);
		try {
			if (providedLib.exists()) {
				// Old contents are removed so jars dropped from the new package do not linger in
				// the library.
				FileUtils.deleteDirectory(providedLib);
			}
			extractBinary(packageFile, providedLib);
		} catch (IOException e) {
			throw new ERPException(String.format("解析文件错误：%s", packageFile.getName()), e);
		}
		// withLib true also collects jars from the extracted lib subfolder.
		setUserLibrary(String.format("%s_%s", type, name), listJars(providedLib, true));
	}

	/**
	 * 解压包中 binary 目录下的文件（包根下或包内唯一目录下的 binary）
	 */
	private static void extractBinary(File packageFile, File targetDir) throws IOException {
		targetDir.mkdirs();
		try (ZipFile zipFile = new ZipFile(packageFile)) {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				String entryName = zipEntry.getName().replace('\\', '/');
				int index = entryName.indexOf("binary/");
				// Accepts an entry only when its first binary/ sits at the archive root or
				// directly under one top folder. binary/a.jar and pkg/binary/lib/b.jar pass;
				// a/b/binary/c.jar (slash in the prefix) and mybinary/c.jar (no slash before it)
				// are skipped. Backslashes are normalised first so both separator styles match.
				if (index < 0 || (index > 0 && (entryName.charAt(index - 1) != '/' || entryName.substring(0, index - 1).contains("/")))) {
					continue;
				}
				String relative = entryName.substring(index + "binary/".length());
				// An empty remainder is the binary/ directory itself; remainders containing .. are
				// skipped rather than written.
				if (relative.isEmpty() || relative.contains("..")) {
					continue;
				}
				File target = new File(targetDir, relative);
				// Directory entries only create folders; file entries also create their parent,
				// since archives need not list directories.
				if (zipEntry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				// An existing file at the target is overwritten.
				try (InputStream in = zipFile.getInputStream(zipEntry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

	/**
	 * 目录下的 jar
	 *
	 * @param withLib 为真时含 lib 子目录下的 jar；-source.jar 不作为类库，而作为同名 jar 的源码附件
	 */
	private static List<IClasspathEntry> listJars(File dir, boolean withLib) {
		List<IClasspathEntry> entries = new ArrayList<>();
		List<File> dirs = withLib ? Arrays.asList(dir, new File(dir, "lib")) : Arrays.asList(dir);
		for (File jarDir : dirs) {
			// listFiles returns null when jarDir is missing or not a directory, and that folder is
			// then skipped.
			File[] jars = jarDir.listFiles(file -> file.isFile() && file.getName().endsWith(".jar") && !file.getName().endsWith("-source.jar"));
			if (jars == null) {
				continue;
			}
			// Sorting fixes the jar order in the library regardless of file system listing order.
			Arrays.sort(jars);
			for (File jar : jars) {
				// a.jar gets a-source.jar from the same folder as its source attachment when that
				// file exists; otherwise it has no attachment.
				File sourceJar = new File(jar.getParentFile(), jar.getName().replaceFirst("\\.jar$", "-source.jar"));
				entries.add(JavaCore.newLibraryEntry(Path.fromOSString(jar.getAbsolutePath()),
						sourceJar.isFile() ? Path.fromOSString(sourceJar.getAbsolutePath()) : null, null));
			}
		}
		return entries;
	}

	/**
	 * 重建用户库，并加入层项目的类路径
	 */
	private void setUserLibrary(String libraryName, List<IClasspathEntry> libraryEntries) {
		// Replaces any user library of this name with the given entries, even an empty list; the
		// final false is the isSystemLibrary flag.
		JavaModelManager.getUserLibraryManager().setUserLibrary(libraryName, libraryEntries.toArray(new IClasspathEntry[0]), false);

		JavaProject javaProject = JavaElementHelp.getLayerProject();
		if (javaProject == null) {
			return;
		}
		// The container is added only if this exact path is absent, so rebuilding a library never
		// duplicates it on the classpath.
		IPath containerPath = new Path(USER_LIBRARY + libraryName);
		try {
			List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(javaProject.getRawClasspath()));
			if (entries.stream().noneMatch(entry -> entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER && entry.getPath().equals(containerPath))) {
				entries.add(JavaCore.newContainerEntry(containerPath));
				javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
			}
		} catch (CoreException e) {
			throw new ERPException(String.format("添加用户库%s错误", libraryName), e);
		}
	}

	/**
	 * Runs one library step. A RuntimeException is logged and recorded as libraryName followed by
	 * its message instead of propagating; a null message appears as null.
	 */
	private static void configure(List<String> results, String libraryName, Runnable runnable) {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			log.error(String.format("配置用户库%s错误", libraryName), e);
			results.add(String.format("%s：%s", libraryName, e.getMessage()));
		}
	}

	/**
	 * Ranks raw classpath entries for resetConfig, and lower ranks sort first: source folders 0 to
	 * 100, other non-container entries 200, containers 300 to 600. A layer name missing from the
	 * chain gets index 0 through Math.max and so ranks like the top layer.
	 */
	private static int classpathOrder(IClasspathEntry entry, List<String> layerNames) {
		// lastSegment is null for an empty path, which is treated as an empty name.
		String path = entry.getPath().lastSegment() == null ? "" : entry.getPath().lastSegment();
		if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
			if (path.startsWith("ext_")) {
				return 0;
			} else if (path.startsWith("plg_")) {
				return 1;
			} else if (path.startsWith("app_")) {
				return 2;
			} else if (path.startsWith("layer_")) {
				// 层链自上层至下层
				return 10 + Math.max(layerNames.indexOf(path.substring("layer_".length())), 0);
			}
			return 100;
		}
		// Libraries, projects and variables share rank 200, between source folders and containers.
		if (entry.getEntryKind() != IClasspathEntry.CPE_CONTAINER) {
			return 200;
		}
		String containerPath = entry.getPath().toString();
		if (containerPath.equals(USER_LIBRARY + "tomcat")) {
			return 300;
		} else if (containerPath.equals(USER_LIBRARY + "framework")) {
			return 301;
		} else if (containerPath.startsWith(USER_LIBRARY + "layer_")) {
			// 层链自下层至上层
			return 400 - Math.max(layerNames.indexOf(path.substring("layer_".length())), 0);
		} else if (containerPath.startsWith("org.eclipse.jdt.launching.")) {
			// JDT launching containers, such as the JRE container, go after layer libraries and
			// before app libraries.
			return 500;
		} else if (containerPath.startsWith(USER_LIBRARY + "app_")) {
			return 501;
		} else if (containerPath.startsWith(USER_LIBRARY + "plg_")) {
			return 502;
		} else if (containerPath.startsWith(USER_LIBRARY + "ext_")) {
			return 503;
		}
		return 600;
	}

	/**
	 * 层链，自最上层至最底层
	 */
	private static List<LayerDefination> getLayers() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		List<LayerDefination> layers = new ArrayList<>();
		// Follows getLowerLayer from the current layer and stops at null, at NO_MORE_LAYER, or
		// when getLayer finds no definition. Example: top, then base, then NO_MORE_LAYER gives
		// [top, base]; with no current layer the list is empty.
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		while (layer != null) {
			layers.add(layer);
			String lowerLayer = layer.getLowerLayer();
			layer = lowerLayer == null || NO_MORE_LAYER.equals(lowerLayer) ? null : layerDefinationManager.getLayer(lowerLayer);
		}
		return layers;
	}

	/**
	 * Looked up from ObjectContainer on every call. The layers root receives classes and packages;
	 * the source root holds source folders and provided_lib.
	 */
	private static File getLayersRoot() {
		return ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
	}

	private static File getLayersSourceRoot() {
		return ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
	}
}
