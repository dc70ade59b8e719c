/*
 * Packs a solution plugin into a .plugin archive by running an Ant build that the base class
 * prepares from the Plg pack type. The constructor fixes the layer name to plg and stores the
 * owning solution, plugin name, version and an optional dependency list. pack() passes these
 * values to the build as properties and returns the expected output file under BakProject. The
 * overridden methods re-register the plugin definition with its dependencies, fill a lib directory
 * with every layer below app plus the owning solution's app, and copy the plugin project's
 * non-source files into a classes directory.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 扩展包打包(plg)
 */
public class PackPluginLayer extends AbstractPackLayer{
	
	private String solutionName;
	private String pluginName;
	private final PackType packType = PackType.Plg;
	/**
	 * Null means updateLayerInfoFile reads the dependencies from the plugin's
	 * ApplicationPlugin.xml; a non-null list, even an empty one, is used exactly as given.
	 */
	private List<Dependency> dependencies;
	
	
	
	
	
	
	
	
	public PackPluginLayer(String solutionName, String pluginName , String layerVersion , List<Dependency> dependencies) throws Exception {
		super();
		this.layerName = "plg";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		this.pluginName = pluginName;
		this.dependencies = dependencies;
		
		// Runs last, after layerName, layerVersion and the plugin fields are assigned.
		this.initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception{
			// 设置ant脚本输入参数
	        this.setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
	        this.setPropertyValue("layer.name", layerName);
	        this.setPropertyValue("solutionName", solutionName);
	        this.setPropertyValue("pluginName", pluginName);
	        this.setPropertyValue("package.version", layerVersion);
	        this.exeBuild();
		// The path is built from pluginName here, not taken from exeBuild; for a plugin named crm
		// it is <base>/BakProject/crm.plugin.
		return new File(ProjectConstants.getBasePath(),String.format("BakProject/%s%s", pluginName,".plugin"));
	}

	
	@Override
	protected void updateLayerInfoFile() {
		// Fetched before the dependency branch because both paths reuse its solution name, id,
		// name, label and directory below; only the version comes from layerVersion.
		SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
 		if(dependencies == null) {
			dependencies = new ArrayList<Dependency>();
			// For solution s1 and plugin p1 this resolves to
			// <base>/Project/Server/DravedorERP/WEB-INF/layers/plg/s1/p1/ApplicationPlugin.xml.
			File applicationPlugin = new File(ProjectConstants.getBasePath(),"Project/Server/DravedorERP/WEB-INF/layers/plg/" + solutionName + "/" + pluginName +"/ApplicationPlugin.xml");
	        Element root = FileUtils.readFileToDocument(applicationPlugin).getRootElement();
	        Element dependenciesEle = root.element("dependencies");
	        if (dependenciesEle != null) {
	            Element frameworkDependency = dependenciesEle.element("frameworkDependency");	// FrameworkDependency
	            if (frameworkDependency != null) {
	                // dom4j's elementText returns null for a missing child, so an absent version
	                // part reaches the dependency as null.
	                String majorVersion = frameworkDependency.elementText("majorVersion");	
	                String minorVersion = frameworkDependency.elementText("minorVersion");	
	                String patchVersion = frameworkDependency.elementText("patchVersion");	
	                dependencies.add(new FrameworkDependency(majorVersion, minorVersion, patchVersion));
	            }

	            // elements returns an empty list when nothing matches, so a file with no such
	            // entries adds nothing here or in the loops below.
	            List<Element> layerDependencies = dependenciesEle.elements("layerDependency");	// LayerDependency
	            for (Element layerDependency : layerDependencies) {
	                String layer = layerDependency.elementText("layer");	
	                String majorVersion = layerDependency.elementText("majorVersion");	
	                String minorVersion = layerDependency.elementText("minorVersion");	
	                String patchVersion = layerDependency.elementText("patchVersion");	
	                dependencies.add(new LayerDependency(layer, layerDependency.elementText("nameSpace"), majorVersion, minorVersion, patchVersion));
	            }
	            
	            List<Element> solutionDependencies = dependenciesEle.elements("solutionDependency");  // SolutionDependency
	            for (Element solutionDependency : solutionDependencies) {
	                // This local shadows the solutionName field only inside the loop; the field
	                // still names the plugin's own solution.
	                String solutionName = solutionDependency.elementText("solutionName");	
	                String majorVersion = solutionDependency.elementText("majorVersion");	
	                String minorVersion = solutionDependency.elementText("minorVersion");	
	                String patchVersion = solutionDependency.elementText("patchVersion");	
	                dependencies.add(new SolutionDependency(solutionName, majorVersion, minorVersion, patchVersion));
	            }
	            
	            List<Element> solutionPluginDependencies = dependenciesEle.elements("solutionPluginDependency");  // SolutionPluginDependency
	            for (Element solutionPluginDependencu : solutionPluginDependencies) {
	                String solutionName = solutionPluginDependencu.elementText("solutionName");	
	                String solutionPluginName = solutionPluginDependencu.elementText("solutionPluginName");	
	                String majorVersion = solutionPluginDependencu.elementText("majorVersion");	
	                String minorVersion = solutionPluginDependencu.elementText("minorVersion");	
	                String patchVersion = solutionPluginDependencu.elementText("patchVersion");	
	                dependencies.add(new SolutionPluginDependency(solutionName, solutionPluginName, majorVersion, minorVersion, patchVersion));
	            }
	        }
	     
		}
		
		// Re-registers the plugin under layerVersion with the resolved dependencies and keeps
		// every other attribute from the current definition.
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(
				solutionPlugin.getSolutionName(), 
				solutionPlugin.getId(), 
				solutionPlugin.getName(),  
				layerVersion, 
				solutionPlugin.getLabel(), 
				dependencies, 
				new File(solutionPlugin.getSolutionPluginDir())
		);		
	}
	
	
	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		// 生成除plg之前的所有层.
        File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
        // Jar包拷贝.
        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
        // Walks the layer chain upward from sys, following each layer's upper layer, and handles
        // each layer before deciding whether to stop.
        while (layerDefination != null) {
        	String currentLayer = layerDefination.getLayerName();
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
            // A packaged layer is unpacked from its .lyr archive into its own subfolder of libDir;
            // any other mode compiles the layer and adds its jar directly to libDir.
            if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
            	File layerLibDir = new File(libDir, layerDefination.getLayerName());
            	layerLibDir.mkdirs();
            	// For layer sys this is <layerRoot>/layer_sys.lyr.
            	File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
                unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
            } else {
            	compileJarAndAddToLib(currentLayer, libDir);
			}
            // The check comes after the copy, so the layer directly below app is still added. For
            // a chain sys → a → app, both sys and a are processed and the walk stops at a.
            if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerDefination.getUpperLayer());
        }
        // app处理
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        // The owning solution's app code goes into the lib as well, so the plugin build has it
        // available: source-mode solutions are compiled, and others are unpacked from their .app
        // archive.
        if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			compileAppJarAndAndToLib(solutionName, libDir);
		} else {
			// For solution s1 the archive is <layerRoot>/app/s1.app, unpacked into libDir/app.
			File appFile = new File(layerRoot, "app/" + solutionName + ".app");
			File layerLibDir = new File(libDir, "app");
        	layerLibDir.mkdirs();
        	unzipLayerAndCopyToLibDir(appFile, layerLibDir);
		}
	}
	
	@Override
	protected void completionClassesDir(File buildClasses) {
		// For plugin p1 the source is <base>/Project/Server/LayerProject/plg_p1.
		File sourceDir = new File(ProjectConstants.getBasePath(), String.format("Project/Server/LayerProject/plg_%s", pluginName));
        try {
            FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
                
                @Override
                public boolean accept(File pathname) {
                    // Directories are always accepted so the walk can descend. Only .java and
                    // .class files are dropped, so Foo.java is skipped while config.xml is copied.
                    if (pathname.isFile() && (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class"))) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        } catch (Exception e) {
            // The method declares no checked exceptions, so any copy failure is rethrown unchecked
            // with the original cause kept.
            throw new RuntimeException("拷贝源码目录时出现异常", e);
        }		
	}
}
