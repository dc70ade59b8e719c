/*
 * Base class for packaging a layer with Ant by filling in a build XML template. initBuildModel
 * must run first: it parses the template chosen by PackType into buildXML, creates a timestamped
 * work directory with build/lib and build/classes, and then calls the subclass hooks
 * completionClassesDir and addLowerLayerLib. A subclass's pack later calls exeBuild, which runs
 * updateLayerInfoFile, writes buildXML into the work directory and executes it. The compile
 * helpers each parse their own template, run its jar target into build/lib and add prebuilt jars
 * from the server's WEB-INF/layers tree, and they rely on buildDir already being set.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractPackLayer {

	/**
	 * 层的名称
	 */
	String layerName;
	/**
	 * 层的当前版本
	 */
	String layerVersion;

	/**
	 * Root of the main build template parsed by initBuildModel; the single-argument
	 * setPropertyValue edits it, and exeBuild refuses to run while it is still null.
	 */
	private Element buildXML;

	/**
	 * Work directory for one packing run; the compile helpers write their temporary build files
	 * beneath it, so it must be set before they are called.
	 */
	private File buildDir;

	/**
	 * Holds the jars the Ant build uses as lower-layer references; initBuildModel passes it to
	 * addLowerLayerLib.
	 */
	private File buildLib;

	private File buildClasses;

	/**
	 * 初始化打包model
	 * <p>
	 * 包括：获取build模板，创建打包所需目录，补充classes资源及下层引用
	 *
	 * @param packType 打包类型，决定使用的build模板
	 * @throws Exception 如果以下几点出现会抛出异常
	 *                   <p>
	 *                   1、获取build xml内容失败
	 *                   <p>
	 *                   2、添加下层引用失败
	 */
	protected void initBuildModel(PackType packType) throws Exception {
		/*
		 * 获取build模板属性
		 */
		String xmlName = "";
		// Each of the four PackType constants selects a template; a null packType throws a
		// NullPointerException from the switch.
		switch (packType) {
		case Pedestal:
			xmlName = "build/PedestalBuild.xml";
			break;
		case APP:
			xmlName = "build/SolutionBuild.xml";
			break;
		case Plg:
			xmlName = "build/PluginBuild.xml";
			break;
		case Ext:
			xmlName = "build/ExtBuild.xml";
			break;
		}
		// The resource name is relative, so it resolves inside this class's package; a missing
		// resource or unparsable XML is rethrown as a RuntimeException.
		try (InputStream input = AbstractPackLayer.class.getResourceAsStream(xmlName)) {
			String document = IOUtils.toString(input, Charsets.UTF_8);
			buildXML = DocumentHelper.parseText(document).getRootElement();
		} catch (Exception e) {
			throw new RuntimeException("获取打包Build模板时出现异常", e);
		}
		/**
		 * 创建打包目录
		 */
		File buildDir = new File(ProjectConstants.getBasePath(), "/Eclipse/temp/ant");
		// yyyyMMddHHmmss has one-second resolution, so each run usually gets its own folder, but
		// two runs started in the same second share one.
		String name = "build-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// buildDir is assigned before the hooks below run because the compile helpers those hooks
		// may call build their temp file paths from it.
		this.buildDir = new File(buildDir, name);

		this.buildLib = new File(this.buildDir, "build/lib");
		this.buildClasses = new File(this.buildDir, "build/classes");

		this.buildLib.mkdirs();// 用于存储build时所需要的lib引用

		this.buildClasses.mkdirs();// 用于存储补充的class资源

		/*
		 * 补充classes资源
		 */
		completionClassesDir(this.buildClasses);
		/*
		 * 下层引用资源
		 */
		addLowerLayerLib(this.buildLib);

	}

	/**
	 * 修改打包所需的层信息
	 * <p>
	 * 每个打包子类都必须重写，以便每次打包前，修改需要的层信息
	 */
	protected abstract void updateLayerInfoFile();

	/**
	 * 子类继承该类时，执行打包逻辑的唯一入口
	 *
	 * @return 打包生成的文件
	 * @throws Exception 打包时抛出的异常信息
	 */
	public abstract File pack() throws Exception;

	/**
	 * 添加下层的引用
	 *
	 * @throws Exception 加载各个资源抛出的异常信息
	 */
	protected abstract void addLowerLayerLib(File buildLib) throws Exception;

	/**
	 * 向classesDir中直接补充资源
	 *
	 * @param classesDir classes目录
	 */
	protected abstract void completionClassesDir(File classesDir);

	/**
	 * 设置变量值
	 *
	 * @param propertName 属性名称
	 * @param value       属性值
	 */
	protected void setPropertyValue(String propertName, String value) {
		setPropertyValue(buildXML, propertName, value);
	}

	/**
	 * 设置变量值
	 *
	 * @param build       构建xml对象
	 * @param propertName 属性名称
	 * @param value       属性值
	 */
	private void setPropertyValue(Element build, String propertName, String value) {
		// The XPath looks only at direct property children of the given root, matched by their
		// name attribute, and an absent property is skipped without error. addAttribute replaces
		// an existing value, so a property named layer.name with value x, set to core, ends with
		// value core.
		Element property = (Element) build.selectSingleNode("./property[@name='" + propertName + "']");
		if (property != null) {
			property.addAttribute("value", value);
		}
	}

	/**
	 * 更新层信息后，将build模板写入临时文件并执行
	 *
	 * @throws Exception
	 */
	protected void exeBuild() throws Exception {
		// Stops exeBuild from running before initBuildModel has loaded a template.
		if (buildXML == null) {
			throw new RuntimeException("打包失败，未能获取执行的build");
		}
		// The subclass adjusts layer information before the template is written, so its changes
		// reach the file that Ant executes.
		updateLayerInfoFile();
		// 打包临时文件
		File tempBuildFile = new File(buildDir, layerName + ".xml");
		/*
		 * 写入临时文件
		 */
		FileUtils.writeDocumentToFile(tempBuildFile, buildXML.getDocument());
		AntExecuteHelp.executeFile(layerName, tempBuildFile);// 执行build
	}

	protected enum PackType {
		Pedestal, APP, Plg, Ext
	}

	/**
	 * 编译层的包并添加到lib目录中
	 * <p>
	 * 该方法每次都会去读取一遍PedestalBuild.xml获取编译层代码模板
	 *
	 * @param layerName 层名称
	 * @param buildLib  lib目录
	 * @throws Exception 编译、复制jar操作抛出的异常信息
	 */
	protected void compileJarAndAddToLib(String layerName, File buildLib) throws Exception {
		/*
		 * 获取生成jar包build xml
		 */
		Element jarBuild = null;
		// The template is parsed fresh on each call, so properties set here never leak into
		// buildXML or into a later helper call.
		try (InputStream input = AbstractPackLayer.class.getResourceAsStream("build/PedestalBuild.xml")) {
			String document = IOUtils.toString(input, Charsets.UTF_8);
			jarBuild = DocumentHelper.parseText(document).getRootElement();
		} catch (Exception e) {
			throw new RuntimeException("获取打包Build模板时出现异常", e);
		}

		/*
		 * 设置build参数
		 */
		setPropertyValue(jarBuild, "project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		// package.version is fixed to temp and the lower-layer classpath points at buildLib, so
		// each layer compiles against the jars already gathered there.
		setPropertyValue(jarBuild, "layer.name", layerName);
		setPropertyValue(jarBuild, "package.version", "temp");
		setPropertyValue(jarBuild, "classpath.lowerLayer.lib", buildLib.getAbsolutePath());
		/*
		 * 创建输出目录
		 */
		File layerLibDir = new File(buildLib, layerName);// temp/build/lib/<layerName>/
		layerLibDir.mkdirs();

		// For layerName core this gives build/lib/core/layer_core.jar and layer_core-source.jar
		// under the work directory.
		File jar = new File(layerLibDir, String.format("layer_%s.jar", layerName));
		File sourceJar = new File(layerLibDir, String.format("layer_%s-source.jar", layerName));

		setPropertyValue(jarBuild, "jar.file", jar.getAbsolutePath());
		setPropertyValue(jarBuild, "jar.source.file", sourceJar.getAbsolutePath());

		// Written to buildDir/layerName/layerName.xml so it does not overwrite the main build file
		// at buildDir/layerName.xml.
		File tempBuildFile = new File(buildDir, layerName + "/" + layerName + ".xml");
		FileUtils.writeDocumentToFile(tempBuildFile, jarBuild.getDocument());
		AntExecuteHelp.executeFile(layerName, tempBuildFile, "jar");

		/*
		 * 复制binary
		 */
		File layerDir = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
		// After compiling, the layer's prebuilt jars from binary and binary/lib on the server are
		// copied beside the new jar.
		copyLayerLib(layerDir, layerLibDir);

	}

	/**
	 * 编译app层代码的jar包并添加到lib目录中
	 * <p>
	 * 该方法每次都会去读取一遍SolutionBuild.xml获取编译层代码模板
	 *
	 * @param solutionName 应用名称
	 * @param buildLib     lib目录
	 * @throws Exception 编译、复制jar操作抛出的异常信息
	 */
	protected void compileAppJarAndAndToLib(String solutionName, File buildLib) throws Exception {
		/*
		 * 获取生成jar包build xml
		 */
		Element jarBuild = null;
		try (InputStream input = AbstractPackLayer.class.getResourceAsStream("build/SolutionBuild.xml")) {
			String document = IOUtils.toString(input, Charsets.UTF_8);
			jarBuild = DocumentHelper.parseText(document).getRootElement();
		} catch (Exception e) {
			throw new RuntimeException("获取打包Build模板时出现异常", e);
		}

		/*
		 * 设置build参数
		 */
		setPropertyValue(jarBuild, "project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		// layer.name is always app here; solutions are told apart by solutionName and by the jar
		// name.
		setPropertyValue(jarBuild, "layer.name", "app");
		setPropertyValue(jarBuild, "solutionName", solutionName);
		setPropertyValue(jarBuild, "package.version", "temp");
		setPropertyValue(jarBuild, "classpath.lowerLayer.lib", buildLib.getAbsolutePath());
		/*
		 * 创建输出目录
		 */
		File layerLibDir = new File(buildLib, "app");// temp/build/lib/app/
		layerLibDir.mkdirs();

		// A solutionName of crm gives build/lib/app/crm.jar; all solutions share the app folder.
		File jar = new File(layerLibDir, String.format("%s.jar", solutionName));
		File sourceJar = new File(layerLibDir, String.format("%s-source.jar", solutionName));

		setPropertyValue(jarBuild, "jar.file", jar.getAbsolutePath());
		setPropertyValue(jarBuild, "jar.source.file", sourceJar.getAbsolutePath());

		// Every solution uses the same app/app.xml, so each call overwrites the previous call's
		// build file.
		File tempBuildFile = new File(buildDir, "app/app.xml");
		FileUtils.writeDocumentToFile(tempBuildFile, jarBuild.getDocument());
		AntExecuteHelp.executeFile(String.format("应用【%s】", solutionName), tempBuildFile, "jar");

		/*
		 * 复制binary及binary/lib下的jar
		 */
		File layerDir = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers/app/" + solutionName);
		copyLayerLib(layerDir, layerLibDir);

	}

	/**
	 * 编译插件的jar包并复制binary/lib下的库到目标lib目录中
	 * <p>
	 * 该方法每次都会去读取一遍PluginBuild.xml获取编译层代码模板
	 *
	 * @param solutionName 应用名称
	 * @param pluginName   插件名称
	 * @param buildLib     lib目录
	 * @throws Exception 编译、复制jar操作抛出的异常信息
	 */
	protected void compilePlgJarAndAndToLib(String solutionName, String pluginName, File buildLib) throws Exception {
		/*
		 * 获取生成jar包build xml
		 */
		Element jarBuild = null;
		try (InputStream input = AbstractPackLayer.class.getResourceAsStream("build/PluginBuild.xml")) {
			String document = IOUtils.toString(input, Charsets.UTF_8);
			jarBuild = DocumentHelper.parseText(document).getRootElement();
		} catch (Exception e) {
			throw new RuntimeException("获取打包Build模板时出现异常", e);
		}

		/*
		 * 设置build参数
		 */
		setPropertyValue(jarBuild, "project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue(jarBuild, "layer.name", "plg");
		setPropertyValue(jarBuild, "solutionName", solutionName);
		setPropertyValue(jarBuild, "pluginName", pluginName);
		setPropertyValue(jarBuild, "package.version", "temp");
		setPropertyValue(jarBuild, "classpath.lowerLayer.lib", buildLib.getAbsolutePath());
		/*
		 * 创建输出目录
		 */
		File layerLibDir = new File(buildLib, "plg");// temp/build/lib/plg/
		layerLibDir.mkdirs();

		File jar = new File(layerLibDir, String.format("%s.plugin.jar", pluginName));
		File sourceJar = new File(layerLibDir, String.format("%s-source..plugin.jar", pluginName));

		setPropertyValue(jarBuild, "jar.file", jar.getAbsolutePath());
		setPropertyValue(jarBuild, "jar.source.file", sourceJar.getAbsolutePath());

		// As with applications, plg/plg.xml is shared and overwritten by each plugin compiled.
		File tempBuildFile = new File(buildDir, "plg/plg.xml");
		FileUtils.writeDocumentToFile(tempBuildFile, jarBuild.getDocument());
		AntExecuteHelp.executeFile(String.format("插件【%s】", pluginName), tempBuildFile, "jar");

		/*
		 * 复制binary及binary/lib下的jar
		 */
		File layerDir = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers/plg/" + solutionName + "/" + pluginName);
		// Prebuilt jars are read from layers/plg/solutionName/pluginName, but jars from every
		// plugin land in the one build/lib/plg folder.
		copyLayerLib(layerDir, layerLibDir);

	}

	/**
	 * 从给定层目录中复制binary和binary/lib下面的".jar"文件到指定layerLibDir
	 *
	 * @param layerDir    层目录
	 * @param layerLibDir 目标lib目录
	 * @throws IOException
	 */
	private void copyLayerLib(File layerDir, File layerLibDir) throws IOException {
		// The suffix check is case-sensitive, so only names ending in lowercase .jar are copied.
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}

		};
		/*
		 * binary
		 */
		File lib = new File(layerDir, "binary");
		File[] jars = lib.listFiles(filter);
		// listFiles returns null when the folder is missing or is not a directory, so a layer
		// without binary or binary/lib is skipped instead of failing.
		if (jars != null) {
			for (File jar : jars) {
				FileUtils.copyFileToDirectory(jar, layerLibDir);
			}
		}
		/*
		 * binary/lib
		 */
		lib = new File(layerDir, "binary/lib");
		// Jars from both folders are flattened into the same target directory.
		jars = lib.listFiles(filter);
		if (jars != null) {
			for (File jar : jars) {
				FileUtils.copyFileToDirectory(jar, layerLibDir);
			}
		}
	}

	/**
	 * 获取临时文件目录
	 *
	 * @return 临时目录
	 */
	public File getTempDir() {
		// Null until initBuildModel has run.
		return this.buildDir;
	}

	/**
	 * 解压层文件，并将lib拷入libDir
	 *
	 * @param libDir
	 */
	protected void unzipLayerAndCopyToLibDir(File layerFile, File libDir) {
		File tmp = null;
		try {
			// A random UUID gives each extraction its own folder under Temp, so repeated or
			// concurrent calls do not mix files.
			tmp = new File(ProjectConstants.getBasePath(), "Temp/" + UUID.randomUUID().toString());
			tmp.mkdirs();
			ZipUtil.unZipFiles(layerFile.getAbsolutePath(), tmp.getAbsolutePath());
			// The extracted archive is treated like a layer folder: jars in its binary and
			// binary/lib are copied.
			copyLayerLib(tmp, libDir);
		} catch (Exception e) {
			throw new RuntimeException("加载下层引用的lib时出现异常", e);
		} finally {
			// The extraction folder is removed whether or not copying succeeded, and a failed
			// delete is ignored so it cannot hide the original exception.
			if (tmp != null && tmp.exists()) {
				try {
					FileUtils.deleteDirectory(tmp);
				} catch (IOException e) {
				}
			}
		}
	}
}
