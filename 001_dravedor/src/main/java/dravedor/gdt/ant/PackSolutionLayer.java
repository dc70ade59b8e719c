/*
 * Packs a solution's app layer into a caller-chosen file by running an Ant build that the base
 * class prepares from the APP pack type. The constructor fixes the layer name to app and stores
 * the solution, version and an optional dependency list. The output file must be supplied through
 * setpackFile, because pack() passes its absolute path to the build and returns that same File.
 * The overridden methods re-register the solution with its dependencies, fill a lib directory with
 * every layer below app, and copy the app project's non-source files into a classes directory.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * solution包打包
 */
public class PackSolutionLayer extends AbstractPackLayer{
	
	private String solutionName;
	private final PackType packType = PackType.APP;
	/**
	 * Target archive. It must be set before pack(), which dereferences it both to build the
	 * package.file property and as the return value.
	 */
	private File packFile;
	private List<Dependency> dependencies;
	
	
	public void setpackFile(File packFile) {
		this.packFile = packFile;
	}
	
	

	public PackSolutionLayer(String solutionName ,String layerVersion ,List<Dependency> dependencies) throws Exception {
		super();
		this.layerName = "app";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		this.initBuildModel(packType);
		// Assigned after initBuildModel, unlike the plugin packer. The field is read only in
		// updateLayerInfoFile.
		this.dependencies = dependencies;
	}

	/**
	 * 更新模型文件
	 */
	@Override
	protected void updateLayerInfoFile() {
		// Fetched before the branch because the id, label and directory are reused from the
		// current definition in both cases.
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// Only a null list triggers reading Application.xml; a caller-supplied empty list is kept
		// as is.
		if(dependencies == null) {
			dependencies = new ArrayList<Dependency>();
			// For solution s1 this is
			// <base>/Project/Server/DravedorERP/WEB-INF/layers/app/s1/Application.xml.
			File application = new File(ProjectConstants.getBasePath(),"Project/Server/DravedorERP/WEB-INF/layers/app/" + solutionName + "/Application.xml");
	        Element root = FileUtils.readFileToDocument(application).getRootElement();
	        Element dependenciesEle = root.element("dependencies");
	        if (dependenciesEle != null) {
	            Element frameworkDependency = dependenciesEle.element("frameworkDependency");	// FrameworkDependency
	            if (frameworkDependency != null) {
	                String majorVersion = frameworkDependency.elementText("majorVersion");	
	                String minorVersion = frameworkDependency.elementText("minorVersion");	
	                String patchVersion = frameworkDependency.elementText("patchVersion");	
	                dependencies.add(new FrameworkDependency(majorVersion, minorVersion, patchVersion));
	            }

	            List<Element> layerDependencies = dependenciesEle.elements("layerDependency");	// LayerDependency
	            for (Element layerDependency : layerDependencies) {
	                String layer = layerDependency.elementText("layer");	
	                String majorVersion = layerDependency.elementText("majorVersion");	
	                String minorVersion = layerDependency.elementText("minorVersion");	
	                String patchVersion = layerDependency.elementText("patchVersion");	
	                dependencies.add(new LayerDependency(layer, layerDependency.elementText("nameSpace"), majorVersion, minorVersion, patchVersion));
	            }
	            
	            // Only framework, layer and solution dependencies are read here; solution-plugin
	            // entries are not read for an app.
	            List<Element> solutionDependencies = dependenciesEle.elements("solutionDependency");  // SolutionDependency
	            for (Element solutionDependency : solutionDependencies) {
	                String solutionName = solutionDependency.elementText("solutionName");	
	                String majorVersion = solutionDependency.elementText("majorVersion");	
	                String minorVersion = solutionDependency.elementText("minorVersion");	
	                String patchVersion = solutionDependency.elementText("patchVersion");	
	                dependencies.add(new SolutionDependency(solutionName, majorVersion, minorVersion, patchVersion));
	            }
	           
	        }
		}
    
		
		// Redefines the solution under layerVersion with the resolved dependencies, keeping its
		// id, label and directory.
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(
				solutionDefinition.getSolutionId(),
				solutionName, 
                solutionDefinition.getSolutionLabel(), 
                layerVersion, 
                dependencies, 
                new File(solutionDefinition.getSolutionDir())
		);
	}
	
	/**
	 * app之前的层统一打成jar包,放入lib目录中
	 */
	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		// 生成除app之前的所有层.
        File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
        // Jar包拷贝.
        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
        // Same upward walk from sys as for plugins, but the solution's own app is not added,
        // because it is the layer being built.
        while (layerDefination != null) {
        	String currentLayer = layerDefination.getLayerName();
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
            if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
            	File layerLibDir = new File(libDir, layerDefination.getLayerName());
            	layerLibDir.mkdirs();
            	File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
                unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
            } else {
            	compileJarAndAddToLib(currentLayer, libDir);
			}
            // The check follows the copy, so the layer whose upper layer is app is included before
            // the walk stops.
            if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerDefination.getUpperLayer());
        }

    }
	
	
	@Override
	protected void completionClassesDir(File buildClasses) {
		// For solution s1 the source is <base>/Project/Server/LayerProject/app_s1.
		File sourceDir = new File(ProjectConstants.getBasePath(), String.format("Project/Server/LayerProject/app_%s", solutionName));
        try {
            FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
                
                @Override
                public boolean accept(File pathname) {
                    // Excludes only .java and .class files; directories and all other files are
                    // copied.
                    if (pathname.isFile() && (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class"))) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("拷贝源码目录时出现异常", e);
        }	
		
	}
	
	@Override
	public File pack() throws Exception{
			// 设置ant脚本输入参数
	        this.setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
	        this.setPropertyValue("layer.name", layerName);
	        this.setPropertyValue("solutionName", solutionName);
	        this.setPropertyValue("package.version", layerVersion);
	        // Gives the build the caller's chosen output path, so pack() can return the same File
	        // without searching for it.
	        this.setPropertyValue("package.file", this.packFile.getAbsolutePath());
	        this.exeBuild();
		return this.packFile;
	}
	
}
