/*
 * Packs a base layer into a `.lyr` archive, optionally bundling every layer beneath it into one
 * `.lyrs` archive. The public constructor targets `BakProject/layer_<name>_<version>.lyr`. The
 * second constructor takes an explicit output file with multi-layer mode off and is used for the
 * recursive packing of lower layers. In multi-layer mode, `pack` builds this layer into a temp
 * directory and follows `getLowerLayer` links down to the end marker. Source-mode layers are
 * packed recursively into that directory and package-mode `.lyr` files are copied in; the
 * directory is then zipped and deleted. The overrides supply libraries of the layers below,
 * re-register the layer with its dependencies, and copy non-source resources.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;

public class PackPedestalLayer extends AbstractPackLayer{

	/**
	 * Output of a single-layer pack; multi-layer mode ignores it and builds its own `.lyrs` path.
	 */
	private File packFile;
	/**
	 * When null, `updateLayerInfoFile` fills this from the layer's `Layer.xml`.
	 */
	private List<Dependency> dependencies;
	/**
	 * Unboxed in `pack`, so the public constructor needs a non-null value here.
	 */
	private Boolean multiLayer;
	
	private  final PackType packType = PackType.Pedestal;
	
	/**
	 * 打包基础层
	 * 
	 * @param layerName
	 *            层名称
	 * @param layerVersion 
	 *            层的版本
	 * @param multiLayer
	 *            是否连同下层一起打包
	 * @param dependencies
	 *            层依赖
	 * @throws Exception
	 */
    public PackPedestalLayer(String layerName, String layerVersion, Boolean multiLayer, List<Dependency> dependencies) throws Exception {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.multiLayer = multiLayer;
		this.dependencies = dependencies;
		initBuildModel(packType);
		
        // For layer `base`, version `1.0`, this is `BakProject/layer_base_1.0.lyr`.
        this.packFile = new File(ProjectConstants.getBasePath().getAbsolutePath(),
                String.format("BakProject/layer_%s_%s.lyr", layerName, layerVersion));
    }
    /**
     * 打包内部层调用
     * 
     * @param layerName
     * @param layerVersion
     * @param packFile
     * @throws Exception
     */
    public PackPedestalLayer(String layerName, String layerVersion, File packFile) throws Exception {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		// Multi-layer mode is off, so a nested pack builds just its own layer. `dependencies`
		// stays null and is read from `Layer.xml`.
		this.multiLayer = false;
		initBuildModel(packType);
		this.packFile = packFile;
	}
	
	@Override
	public File pack() throws Exception {
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("package.version", layerVersion);
		if (multiLayer) {
			// A random UUID gives each multi-layer pack its own staging directory under `Temp`.
			File temp = new File(ProjectConstants.getBasePath(), "Temp/".concat(UUID.randomUUID().toString()));
			temp.mkdirs();
			File packLyr = new File(temp, String.format("layer_%s.lyr", layerName));
			// Inside the bundle, this layer's archive is named without its version.
			setPropertyValue("package.file", packLyr.getAbsolutePath());
			exeBuild();
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
			File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
			// Each pass moves one layer down. It stops at the `Dravedor_ERP_No_More_Layer`
			// lower-layer name, which the lowest layer carries.
			while (layerDefination != null) {
				String lowerLayer = layerDefination.getLowerLayer();
				if (lowerLayer.equals("Dravedor_ERP_No_More_Layer")) {
					break;
				}
				layerDefination = layerDefinationManager.getLayer(lowerLayer);
				// 如果是源码应用
				if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
					File lyrFile = new File(temp, "layer_".concat(layerDefination.getLayerName()).concat(".lyr"));
					// Runs a complete Ant build for the lower layer, writing `layer_<lower>.lyr`
					// straight into the staging directory.
					PackPedestalLayer packPedestalLayer = new PackPedestalLayer(lowerLayer, layerDefination.getLayerVersion(), lyrFile);
					packPedestalLayer.pack();
				}
				// 包依赖，直接复制到temp下面
				else {
					// Package-mode layers are taken unchanged from `WEB-INF/layers`.
					File lyrFile = new File(layerRoot, "layer_".concat(layerDefination.getLayerName()).concat(".lyr"));
					FileUtils.copyFileToDirectory(lyrFile, temp);
				}
			}
			File packFile = new File(ProjectConstants.getBasePath().getAbsolutePath(),
					String.format("BakProject/layer_%s_%s.lyrs", layerName, layerVersion));
			// Zips every top-level file of the staging directory. For `base` over `sys`, that is
			// `layer_base.lyr` and `layer_sys.lyr` in `BakProject/layer_base_1.0.lyrs`.
			ZipUtils.zipFiles(packFile, Arrays.asList(temp.listFiles()));
			FileUtils.deleteDirectory(temp);
			return packFile;
		} else {
			setPropertyValue("package.file", packFile.getAbsolutePath());
			exeBuild();
			return packFile;
		}

	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		// `sys` is where the walk below starts, so packing `sys` itself needs no lower-layer
		// libraries.
		if (layerName.equals("sys")) {
			return;
		}
		// 复制包依赖层库目录
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer("sys");
		// Walks upward from `sys` and stops after the layer directly below `layerName`. For `sys`
		// → `base` → `mid`, packing `mid` handles `sys` and then `base`.
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = layerDefinationManager.getLayer(currentLayer);
			// 处理包引用的层
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			}
			// 处理源码引用的层
			else {
				compileJarAndAddToLib(currentLayer, libDir);
			}

			if (layerDefination.getUpperLayer().equals(layerName)) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
		}

	}

	@Override
	protected void updateLayerInfoFile() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
		// Dependencies come from `WEB-INF/layers/<name>/Layer.xml`: one optional framework version
		// triple and one entry per `layerDependency`. A missing `dependencies` element leaves the
		// list empty.
		if (dependencies == null) {
			dependencies = new ArrayList<>();
			File applicationPlugin = new File(ProjectConstants.getBasePath(),
					"Project/Server/DravedorERP/WEB-INF/layers/".concat(layerName).concat("/Layer.xml"));
			Document document = FileUtils.readFileToDocument(applicationPlugin);
			Element root = document.getRootElement();
			Element depsEle = root.element("dependencies");
			if (depsEle != null) {
				Element frameworkDependencyEle = depsEle.element("frameworkDependency");
				if (frameworkDependencyEle != null) {
					// dom4j's `elementText` yields null for an absent child, so missing version
					// parts reach the dependency as null.
					String majorVersion = frameworkDependencyEle.elementText("majorVersion");
					String minorVersion = frameworkDependencyEle.elementText("minorVersion");
					String patchVersion = frameworkDependencyEle.elementText("patchVersion");
					dependencies.add(new FrameworkDependency(majorVersion, minorVersion, patchVersion));
				}
				List<Element> layerDependencyEles = depsEle.elements("layerDependency");
				for (Element layerDependencyEle : layerDependencyEles) {
					String layer = layerDependencyEle.elementText("layer");
					String majorVersion = layerDependencyEle.elementText("majorVersion");
					String minorVersion = layerDependencyEle.elementText("minorVersion");
					String patchVersion = layerDependencyEle.elementText("patchVersion");
					dependencies.add(new LayerDependency(layer, layerDependencyEle.elementText("nameSpace"),
							majorVersion, minorVersion, patchVersion));
				}
			}
		}

		// Re-registers the layer under the new `layerVersion`. Name, namespace, label, lower layer
		// and directory are taken from its current definition.
		LayerDefiner layerDefiner = ObjectContainer.getInstance(LayerDefiner.class);
		layerDefiner.defineLayer(layerDefination.getLayerName(), layerDefination.getLayerNamespace(),
				layerDefination.getLayerLabel(), layerVersion, layerDefination.getLowerLayer(), dependencies, new File(
						layerDefination.getLayerDir()));
	}
	
	@Override
	protected void completionClassesDir(File buildClasses) {
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/layer_%s", layerName));

		try {
			// Copies the `layer_<name>` source project into the build classes, keeping directories
			// and every file except `.java` and `.class`.
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.isFile() && (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class"))){
						return false;
					}
					return true;
				}
			});
		} catch (Exception e) {
			// The override declares no checked exceptions, so copy failures are rethrown
			// unchecked.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}

	}
}
