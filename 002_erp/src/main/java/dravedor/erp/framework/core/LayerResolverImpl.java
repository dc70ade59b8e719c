/*
 * Finds layer definitions under a root directory, where each layer is either a source directory or
 * a zipped .lyr package, and links them into a chain. resolveLayers calls resolveUnorderedLayers,
 * which filters the root's entries and adds temporary app, plg and ext layer directories when the
 * solution resolvers report content. It then turns each candidate into a LayerDefination through
 * resolveLayer and the Layer.xml parser, and keeps only one layer per name. resolveLayers finds
 * the single layer whose lowerLayer is the no-more-layer marker, then walks upward by matching
 * each layer's lowerLayer to the current name. Temporary layers are rebuilt under the temp
 * directory by makeLayerDir on every call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LayerResolverImpl implements LayerResolver {

	private static Logger log = Logger.getLogger(LayerResolverImpl.class);

	/**
	 * Builds the ordered chain, top layer first, and fills each layer's upperLayer as a side
	 * effect. Example: sys (lower = marker), isv (lower = sys) and app (lower = isv) produce [app,
	 * isv, sys]. Layers whose lowerLayer never connects to the root are left out of the result
	 * without any error.
	 */
	@Override
	public List<LayerDefination> resolveLayers(String layersPath) throws IOException {
		long startTimeMills = System.currentTimeMillis();
		
		log.info(String.format("开始解析层链，层的根目录为：%s", layersPath));
		List<LayerDefination> orderedLayers = new ArrayList<LayerDefination>();
		List<LayerDefination> unorderedLayers = this.resolveUnorderedLayers(layersPath);
		// Throws if no layer, or more than one layer, has the marker as its lowerLayer.
		LayerDefination rootLayer = getRootLayer(unorderedLayers);
		log.info(String.format("层链中的最底层为：%s", rootLayer.getLayerName()));
		
		LayerDefination upperLayer;
		LayerDefination layer = rootLayer;
		while(layer != null){
			// Inserting at index 0 reverses the bottom-up walk, so the list ends with the root
			// layer.
			orderedLayers.add(0,layer);
			// Throws if two layers name the current layer as their lower layer, so the chain can
			// never branch.
			upperLayer = getUpperLayer(unorderedLayers, layer.getLayerName());
			if(upperLayer != null){
				log.info(String.format("当前层为：%s，上一层为：%s", layer.getLayerName(), upperLayer.getLayerName()));
				layer.setUpperLayer(upperLayer.getLayerName());
			}else{
				log.info(String.format("当前层为：%s，当前已是层链的最上层", layer.getLayerName()));
				// The topmost layer gets the same marker as upperLayer that the root carries as
				// lowerLayer.
				layer.setUpperLayer("Dravedor_ERP_No_More_Layer");
			}
			
			layer = upperLayer;
		}
		
		log.debug(String.format("层链解析完成，解析耗时%sms", System.currentTimeMillis() - startTimeMills));

		return orderedLayers;
	}

	/**
	 * Linear scan for the layer whose lowerLayer equals currentLayerName. Returns null when none
	 * matches and throws on a second match. currentLayerName must not be null.
	 */
	private LayerDefination getUpperLayer(List<LayerDefination> unorderedLayers, String currentLayerName) {
		LayerDefination upperLayer = null;

		for (LayerDefination layer : unorderedLayers) {
			if (currentLayerName.equals(layer.getLowerLayer())) {
				if (upperLayer == null) {
					upperLayer = layer;
				} else {
					throw new ERPException(ERPExceptionType.WARN,
							String.format("系统中为%s层定义了多个Upper层（即上层）！", currentLayerName));
				}
			}
		}

		return upperLayer;
	}

	/**
	 * Same single-match rule as getUpperLayer, keyed on the marker, but a missing root is an error
	 * here instead of null.
	 */
	private LayerDefination getRootLayer(List<LayerDefination> unorderedLayers) {
		LayerDefination rootLayer = null;

		for (LayerDefination layer : unorderedLayers) {
			String lowerLayerName = layer.getLowerLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(lowerLayerName)) {
				if (rootLayer == null) {
					rootLayer = layer;
				} else {
					throw new ERPException(ERPExceptionType.WARN, "系统中定义了多个Root层（即最底层）！");
				}
			}
		}

		if (rootLayer == null) {
			throw new ERPException(ERPExceptionType.WARN, "系统中没有定义Root层（即最底层）！");
		}

		return rootLayer;
	}

	/**
	 * Gathers one LayerDefination per layer name, in no defined order. resolveLayers links them by
	 * name only, so the list order does not matter.
	 */
	protected List<LayerDefination> resolveUnorderedLayers(String layersPath) throws IOException {
		List<LayerDefination> list = new ArrayList<LayerDefination>();

		final File layersDir = new File(layersPath);
		if (!layersDir.exists() || !layersDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的层定义根目录：%s", layersPath));
		}
		
		List<File> layerDirs = new ArrayList<>();
		// Candidate directories must have a three-lowercase-letter name and both binary and model
		// children. Directories that fail this test are dropped silently. Files must be named
		// layer_xxx.lyr, for example layer_sys.lyr yields sys. Any other file is dropped with a
		// warning.
		File[] files = layersDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					// app, plg and ext hold solution content. Their layers come from the temporary
					// directories added below, not from these folders.
					if (file.getName().equals("app")
							|| file.getName().equals("plg")
							|| file.getName().equals("ext")) {
						return false;
					}

					if (file.getName().matches("^[a-z]{3}$") && new File(file, "binary").exists()
							&& new File(file, "model").exists()) {
						File layerPackFile = new File(layersDir, String.format("layer_%s%s",
								file.getName(), ".lyr"));
						// When layer_sys.lyr sits beside a sys directory, the package wins and the
						// directory is skipped.
						if (layerPackFile.exists() && layerPackFile.isFile()) {
							log.warn(String.format("【%s】层存在目录、二进制包两种形态，二进制包为准：%s", file.getName(), file.getAbsolutePath()));
							return false;
						} else {
							return true;
						}
					}
				} else {
					String fileName = file.getName();
					if (fileName.startsWith("layer_")
							&& fileName.endsWith(".lyr")) {
						String layerName = fileName.substring("layer_".length(),
								fileName.length() - ".lyr".length());
						if (layerName.matches("^[a-z]{3}$")) {
							return true;
						}
					}

					log.warn(String.format("无效的层文件【%s】，文件名称不符合【layer_xxx.lyr】命名规则", fileName));
				}
				return false;
			}
		});
		layerDirs.addAll(Arrays.asList(files));
		
		log.debug("判断系统中是否存在方案、以及是否需要临时构建方案层");
		File solutionsRootDir = new File(layersDir, "app");
		// Plugin and extension layers are considered only when solutions exist. The makeX methods
		// chain app over ent, plg over app, and ext over plg.
		if(ObjectContainer.getInstance(SolutionResolver.class).haveSolutions(solutionsRootDir)){
			log.info("系统中存在方案，构建临时的方案层，以确保可以解析出完整的层链");
			Path solutionLayerDir = makeSolutionLayerDir();
			layerDirs.add(solutionLayerDir.toFile());
			
			log.debug("判断系统中是否存在方案插件、以及是否需要临时构建方案插件层");
			File solutionPluginsRootDir = new File(layersDir, "plg");
			if(ObjectContainer.getInstance(SolutionPluginResolver.class).haveSolutionPlugins(solutionPluginsRootDir)){
				log.info("系统中存在方案插件，构建临时的方案插件层，以确保可以解析出完整的层链");
				Path solutionPluginLayerDir = makeSolutionPluginLayerDir();
				layerDirs.add(solutionPluginLayerDir.toFile());
			}
			
			log.debug("判断系统中是否存在方案扩展包、以及是否需要临时构建方案扩展层");
			File solutionExtensionsRootDir = new File(layersDir, "ext");
			// The plugin check repeats here, so plg is added only once when plugins and extensions
			// both exist.
			if(ObjectContainer.getInstance(SolutionExtensionResolver.class).haveSolutionExtensions(solutionExtensionsRootDir)){
				//存在扩展包时，扩展层以插件层为下层，缺少时同样临时构建插件层
				if(!ObjectContainer.getInstance(SolutionPluginResolver.class).haveSolutionPlugins(solutionPluginsRootDir)){
					log.info("系统中存在方案扩展包（不存在方案插件），构建临时的方案插件层，以确保可以解析出完整的层链");
					Path solutionPluginLayerDir = makeSolutionPluginLayerDir();
					layerDirs.add(solutionPluginLayerDir.toFile());
				}
				
				log.info("系统中存在方案扩展包，构建临时的方案扩展层，以确保可以解析出完整的层链");
				Path solutionExensionLayerDir = makeExntensionLayerDir();
				layerDirs.add(solutionExensionLayerDir.toFile());
			}else{
				log.debug("系统中并不存在方案扩展包，无需构建临时的方案扩展层");
			}
		}else{
			log.debug("系统中并不存在方案，无需构建临时的方案层");
		}

		// Duplicates are detected by the name read from Layer.xml, not by file name. Package beats
		// Source whichever is listed first, and two layers of the same mode with one name are an
		// error. The warning is logged before this decision is made.
		for (File layerDir : layerDirs) {
			LayerDefination layer = resolveLayer(layerDir);
			LayerDefination existedLayer = tryGetLayerInList(list, layer.getLayerName());
			if (existedLayer == null) {
				list.add(0, layer);
				continue;
			}

			log.warn(String.format("系统中存在两个%s层，将以Package部署模式的层优先！", layer.getLayerName()));
			if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Source
					&& layer.getDeploymentMode() == LayerDeploymentMode.Package) {
				// Removes every entry with that name before adding the package layer, so only the
				// package copy remains.
				removeLayerInList(list, layer.getLayerName());
				list.add(0, layer);
			} else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Package
					&& layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				continue;
			} else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Package
					&& layer.getDeploymentMode() == LayerDeploymentMode.Package) {
				throw new ERPException(ERPExceptionType.WARN,
						String.format("系统中存在两个Package部署模式的%s层！", layer.getLayerName()));
			} else if (existedLayer.getDeploymentMode() == LayerDeploymentMode.Source
					&& layer.getDeploymentMode() == LayerDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN,
						String.format("系统中存在两个源代码部署模式的%s层！", layer.getLayerName()));
			}
		}
		
		return list;
	}
	
	@Override
	public Path makeSolutionLayerDir() {
		try{
			Path solutionLayerDir = Paths.get(FileUtils.getTempDirectoryPath(), String.format("layer_%s", "app"));
			makeLayerDir("app", "方案层", "ent", solutionLayerDir);
			return solutionLayerDir;
		}catch(IOException ex){
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建方案层目录错误：%s", String.format("layer_%s", "app")), ex);
		}
	}

	@Override
	public Path makeExntensionLayerDir(){
		try{
			Path solutionExtensionLayerDir = Paths.get(FileUtils.getTempDirectoryPath(), String.format("layer_%s", "ext"));
			makeLayerDir("ext", "扩展层", "plg", solutionExtensionLayerDir);
			return solutionExtensionLayerDir;
		}catch(IOException ex){
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建方案扩展层目录错误：%s", String.format("layer_%s", "ext")), ex);
		}
	}
	
	@Override
	public Path makeSolutionPluginLayerDir(){
		try{
			Path solutionPluginLayerDir = Paths.get(FileUtils.getTempDirectoryPath(), String.format("layer_%s", "plg"));
			makeLayerDir("plg", "插件层", "app", solutionPluginLayerDir);
			return solutionPluginLayerDir;
		}catch(IOException ex){
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建方案插件层目录错误：%s", String.format("layer_%s", "plg")), ex);
		}
	}
	
	/**
	 * Creates the empty layer skeleton, binary plus model/got with its standard subfolders, so
	 * that validateLayerDir and resolveLayer's got-directory check pass. It then has LayerDefiner
	 * define the layer with namespace "", version 1.0 and lower-layer version 1.0.
	 */
	private void makeLayerDir(String layerName, String layerLabel, String lowerLayer, Path targetDir) throws IOException{
		//清空原有的目录，包括层配置文件
		try{
			if(Files.exists(targetDir)){
				if(Files.isDirectory(targetDir)){
					FileUtils.deleteDirectory(targetDir.toFile());
				}else{
					Files.delete(targetDir);
				}
			}
		}catch(Exception e){
			// A failed delete is only logged. If a regular file is left at targetDir, the next
			// createDirectories throws, and the caller reports it.
			log.warn(String.format("清空目录错误：%s", targetDir.toString()), e);
		}
		
		Files.createDirectories(targetDir);
		Path binaryDir = targetDir.resolve("binary");
		Files.createDirectories(binaryDir);
		
		Path modelDir = targetDir.resolve("model");
		Files.createDirectories(modelDir);
		Path gotDir = modelDir.resolve("got");
		Files.createDirectories(gotDir);
		Files.createDirectories(gotDir.resolve("datadictionary/datatypes"));
		Files.createDirectories(gotDir.resolve("datadictionary/enums"));
		Files.createDirectories(gotDir.resolve("datadictionary/tables"));
		Files.createDirectories(gotDir.resolve("forms"));
		Files.createDirectories(gotDir.resolve("menuitems"));
		Files.createDirectories(gotDir.resolve("menus"));
		Files.createDirectories(gotDir.resolve("classes"));
		Files.createDirectories(gotDir.resolve("reports"));
		
		Files.createDirectories(modelDir.resolve("resource"));
		
		
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(targetDir.toString(), "", layerName, layerLabel, "1.0", lowerLayer, "1.0", true);
	}
	
	@Override
	public LayerDefination resolveLayer(String layerPath) throws IOException{
		if(new File(layerPath).isDirectory()){
			File modelDir = new File(layerPath, "model");
			if (!modelDir.isDirectory() || !modelDir.exists()) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("无效的层目录，不存在GOT模型目录%s：%s", "model", layerPath));
			}
		}
		
		return resolveLayer(new File(layerPath));
	}
	
	/**
	 * Package files are unzipped first and then parsed from the extracted copy. For both forms the
	 * model content comes either from a single .got zip or from a model/got folder.
	 */
	private LayerDefination resolveLayer(File layerPath) throws IOException{
		LayerDefination layer = null;
		boolean packageLayer = false;
		
		  
		if (layerPath.isFile()) {
			validateLayerPackageFile(layerPath);
			// 层的二进制包文件，需要进行解压缩操作后才能进行下一步解析操作
			File layerTempDir = new File(FileUtils.getTempDirectory(),
					String.format("/extract_layers/%s@%s", FilenameUtils.getBaseName(layerPath.getName()), System.nanoTime()));
			// From here on layerPath points at the extracted folder, so layerDir and
			// layerBinaryDir below refer to the temp copy and not to the .lyr file.
			ZipUtil.unZipFiles(layerPath.getAbsolutePath(), layerTempDir.getAbsolutePath());
			layerPath = layerTempDir;
			packageLayer = true;
		} else {
			validateLayerDir(layerPath);
		}
		
		//获取model目录
		File gotPath = null;
		File layerModelDir = new File(layerPath, "model");
		// listFiles returns null when model is missing. The null check below then falls through to
		// the got-folder test, which throws.
		File[] gotPackageFiles = layerModelDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(file.isFile() && file.getName().endsWith(".got")){
					return true;
				}
				return false;
			}
		});
		if(gotPackageFiles == null || gotPackageFiles.length == 0){
			File gotDir = new File(layerModelDir, "got");
			if (!gotDir.isDirectory() || !gotDir.exists()) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("无效的层目录，层模型无法识别：%s", layerPath.getAbsolutePath()));
			}
			
			gotPath = layerModelDir;
		}else{
			// More than one .got file is ambiguous and rejected. Exactly one means the model is
			// zipped.
			if(gotPackageFiles.length != 1){
				throw new ERPException(ERPExceptionType.ERROR, String.format("层目录结构错误，层模型目录下存在多个%s文件：%s", ".got", layerPath.getAbsolutePath()));
			}
			
			gotPath = gotPackageFiles[0];
		}
		
		// A zipped model marks the layer as Package even when the layer itself is a source
		// directory.
		if(gotPath.isFile()){
			//解压model文件
			File modelTempDir;
			if(packageLayer){
				// For packages, the .got is unzipped in place, into the already extracted model
				// folder.
				modelTempDir = layerModelDir;
			}else{
				// Source layers get a fresh random temp folder on each call, so the original model
				// directory is never written.
				modelTempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString() + "/" + "model");
				if (modelTempDir.isDirectory()){
				    try {
				        FileUtils.deleteDirectory(modelTempDir);
				    } catch (IOException e) {
				        throw new ERPException("删除临时目录失败：", e);
				    }
				} else {
				    modelTempDir.delete();
				}
				modelTempDir.mkdirs();
			}
			ZipUtil.unZipFiles(gotPath.getAbsolutePath(), modelTempDir.getAbsolutePath());
			
			// Layer.xml is looked up at the layer root first and then inside the unpacked model.
			// If both are missing, an IllegalArgumentException is thrown rather than an
			// ERPException.
			File layerConfigFile = new File(layerPath, "Layer.xml");
			if (!layerConfigFile.isFile() || !layerConfigFile.exists()) {
				layerConfigFile = new File(modelTempDir, "Layer.xml");
			}
			if (!layerConfigFile.isFile() || !layerConfigFile.exists()) {
				throw new IllegalArgumentException(String.format("层文件结构错误，根目录缺少层定义文件%s", "Layer.xml"));
			}
			layer = resolverLayerDefination(layerConfigFile);
			layer.setLayerModelDir(modelTempDir.getAbsolutePath());
			layer.setLayerDeploymentMode(LayerDeploymentMode.Package);
		}else{
			// There is no existence check in this branch. A missing file fails inside
			// resolverLayerDefination and comes back as an ERPException.
			File layerConfigFile = new File(layerPath, "Layer.xml");
			if (!layerConfigFile.isFile() || !layerConfigFile.exists()) {
				layerConfigFile = new File(layerModelDir, "Layer.xml");
			}
			layer = resolverLayerDefination(layerConfigFile);
			layer.setLayerModelDir(layerModelDir.getAbsolutePath());
			// Every branch here sets Source, whatever the layer name is.
			if ("app".equals(layer.getLayerName())) {
				layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
			}else if("plg".equals(layer.getLayerName())){
				layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
			}else if("ext".equals(layer.getLayerName())){
				layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
			}else{
				layer.setLayerDeploymentMode(LayerDeploymentMode.Source);
			}
		}

		layer.setLayerDir(layerPath.getAbsolutePath());
		layer.setLayerBinaryDir(new File(layerPath, "binary").getAbsolutePath());
		return layer;
	}
	
	/**
	 * Only the .lyr extension is checked. The zip content is checked later when it is extracted
	 * and parsed.
	 */
	protected void validateLayerPackageFile(File layerPackageFile) {
		if (!layerPackageFile.getName().endsWith(".lyr")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的层文件格式：%s", layerPackageFile.getAbsolutePath()));
		}
	}
	
	/**
	 * Requires both binary and model directories. Missing either one is an ERROR.
	 */
	protected void validateLayerDir(File layerDir) {
		File layerBinaryDir = new File(layerDir, "binary");
		if (!layerBinaryDir.isDirectory() || !layerBinaryDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层目录结构错误，不存在程序目录%s：%s", "binary", layerDir.getAbsolutePath()));
		}

		File layerModelDir = new File(layerDir, "model");
		if (!layerModelDir.isDirectory() || !layerModelDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("层目录结构错误，不存在模型目录%s：%s", "model", layerDir.getAbsolutePath()));
		}
	}
	
	/**
	 * Returns the first layer with that name, or null. Names come from Layer.xml and must not be
	 * null.
	 */
	private LayerDefination tryGetLayerInList(List<LayerDefination> layers, String layerName) {
		for (LayerDefination layer : layers) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		
		return null;
	}
	
	private void removeLayerInList(List<LayerDefination> layers, String layerName) {
		// Iterating from the end keeps the indexes still to be visited valid after each removal.
		// Every match is removed.
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i).getLayerName().equals(layerName)) {
				layers.remove(i);
			}
		}
	}
	
	
	
	/**
	 * Parses a Layer.xml into a LayerDefination. Any failure, including the wrong-root check, is
	 * rethrown as a generic ERPException with the original as its cause.
	 */
	private LayerDefination resolverLayerDefination(File layerConfigFile) {
		try {
			Reader reader = new InputStreamReader(new FileInputStream(layerConfigFile), "UTF-8");
			// Reads the first character to test for a byte-order mark. If it is not one, the
			// reader is reopened so the first character is not lost.
			int bom = reader.read();
			if (bom != 0xFEFF && bom != 0xFFFE) {// 不包含bom头，关闭reader，重新用同样的编码读
				reader.close();
				reader = new InputStreamReader(new FileInputStream(layerConfigFile), "UTF-8");
			}

			// SAX parsing without validation and without loading external DTDs or external
			// entities.
			SAXReader builder = new SAXReader(false);
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.read(reader);
			reader.close();
			Element root = doc.getRootElement();
			String rootName = root.getName();
			if (!"layer".equals(rootName)) {
				throw new ERPException(ERPExceptionType.WARN, "层的定义不合法");
			}

			String namespace = root.elementText("namespace");
			String layerName = root.elementText("name");
			String label = root.elementText("label");
			String layerVersion = root.elementText("version");
			String frameworkVersion = root.elementText("frameworkVersion");
			String lowerLayer = root.elementText("lowerLayer");
			String lowerLayerVersion = root.elementText("lowerLayerVersion");
			// Boolean.valueOf is true only for "true" in any letter case, so a missing element
			// gives false.
			boolean enableSpec = Boolean.valueOf(root.elementText("enableSpec"));

			LayerDefination layer = new LayerDefination();
			// namespace and label default to "" and version to 1.0. name and frameworkVersion are
			// stored as read and may be null.
			layer.setLayerNamespace(StringUtils.isBlank(namespace) ? "" : namespace);
			layer.setLayerName(layerName);
			layer.setLayerLabel(StringUtils.isBlank(label) ? "" : label);
			layer.setLayerVersion(StringUtils.isBlank(layerVersion) ? "1.0" : layerVersion);
			layer.setFrameworkVersion(frameworkVersion);

			Element layerDependencies = root.element("layerDependencies");
			if (layerDependencies != null) {
				List<Element> layerDependencyElementList = layerDependencies.elements("layerDependency");
				if (layerDependencyElementList != null && !layerDependencyElementList.isEmpty()) {
					
					for(Element layerDependencyElement : layerDependencyElementList){
						// Dependency fields are trimmed, and a blank value is stored as "".
						String dependencyLayerNamespace = layerDependencyElement.elementTextTrim("namespace");
						if(StringUtils.isBlank(dependencyLayerNamespace)){
							dependencyLayerNamespace = "";
						}
						
						String dependencyLayerName = layerDependencyElement.elementTextTrim("layer");
						if(StringUtils.isBlank(dependencyLayerName)){
							dependencyLayerName = "";
						}
						
						String dependencyLayerVersion = layerDependencyElement.elementTextTrim("version");
						if(StringUtils.isBlank(dependencyLayerVersion)){
							dependencyLayerVersion = "";
						}
						
						layer.addLayerDependency(new LayerDependency(dependencyLayerNamespace, dependencyLayerName, dependencyLayerVersion));
					}
				}
			}

			// lowerLayer is not trimmed, so only a missing or exactly empty value makes this the
			// base layer. lowerLayerVersion is set only when a lower layer is named.
			if (lowerLayer == null || "".equals(lowerLayer)) {
				// 当前层为基础层
				layer.setLowerLayer("Dravedor_ERP_No_More_Layer");
			} else {
				layer.setLowerLayer(lowerLayer);
				layer.setLowerLayerVersion(lowerLayerVersion);
			}

			layer.setEnableSpec(enableSpec);

			return layer;
		} catch (Exception e) {
			throw new ERPException("解析层时出现错误", e);
		}
	}
	
}
