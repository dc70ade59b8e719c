/*
 * Tracks which table names each Java source file in the LayerProject workspace project references
 * through its HQL, and keeps that map current by polling the file system. startWatch first
 * schedules a background Job that walks every source package and builds a CodeHQLReference for
 * each .java unit, keyed by OS path, then sets initFinish. It then starts one-second polling
 * monitors on the layers XML directory and the LayerProject directory. Java create and change
 * events rebuild a file's entry and delete events drop it, all ignored until the initial scan has
 * finished. An XML event in a folder named tables asks every reference to recheck its HQL against
 * the table name taken from the file name, and an XML create or change also checks that the file's
 * first name attribute matches its file name.
 */
package dravedor.gdt.code;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.util.Dravedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

/**
 * Code和HQL 关系管理器
 */
public class CodeHQLManager {
    private static Logger log = Logger.getLogger(CodeHQLManager.class);
    
	/**
	 * Keyed by the absolute OS path of the Java file; a concurrent map because the init Job and
	 * the monitor thread both write it while getReferences copies it.
	 */
	private static Map<String, CodeHQLReference> hqlReferences = new ConcurrentHashMap<String, CodeHQLReference>();
	/**
	 * Holds whichever monitor startWatch started last.
	 */
	private static FileAlterationMonitor monitor = null;
	/**
	 * Set once the init Job ends, even if the scan threw; the Java listeners,
	 * distributionXmlChange and getReferences treat the map as unusable until then.
	 */
	private static boolean initFinish = false;
    
    public static void initReferences() {
		final IProject project =
			ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
		// A missing project returns without scheduling the Job, so initFinish stays false and
		// everything gated on it stays inert.
		if (project == null || !project.exists()) {
			return;
		}
		// The scan runs as an Eclipse Job, so the caller returns before the map is filled.
		Job job = new Job("初始化CodeHQLManager") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
				    IJavaProject javaProject = JavaCore.create(project);
				    IPackageFragment[] packages = javaProject.getPackageFragments();
				    
				    monitor.beginTask("初始化CodeCompletetionManager", packages.length);
					for (IPackageFragment mypackage : packages) {
						monitor.subTask("正在初始化" + mypackage.getElementName());
						// Only source fragments are scanned; binary package fragments hold no
						// editable compilation units.
						if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
							for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
								IFile file = (IFile)unit.getResource();
								if (file.getName().endsWith(".java")) {
									IFile javaFile = (IFile)unit.getResource();
									// The listeners look entries up by File.getAbsolutePath, so
									// this key must take the same form for their events to replace
									// entries built here.
									String path = javaFile.getLocation().toOSString();
									CodeHQLReference hqlReference = new CodeHQLReference(javaFile, unit);
									hqlReferences.put(path, hqlReference);
								}
							}
						}
						monitor.worked(1);
					}
				} catch(Exception e) {
					log.error("初始化Code和HQL关联关系异常", e);
				}
				// Set after the catch, so a failed scan still unblocks the listeners, leaving
				// whatever partial map was built.
				initFinish = true;
				return Status.OK_STATUS;
			}
		};
		job.schedule();
    }
	
	/**
	 * The scan is only scheduled here, so both monitors start before it finishes; Java events
	 * arriving in that window are dropped by the initFinish checks.
	 */
	public static void startWatch() {
	    //-- 初始化reference
	    initReferences();
	    
	    try {
	        File xmlDirectoryPath = new File(
                    FrameworkEnvironment.getDravedorDir(), 
                    "Project/Server/DravedorERP/WEB-INF/layers");
	        FileAlterationObserver xmlObserver = new FileAlterationObserver(xmlDirectoryPath);
	        xmlObserver.addListener(xmlFileListenerAdaptor);
	        // Poll interval in milliseconds, so a change is noticed up to about a second after it
	        // happens.
	        long interval = 1000;
	        monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[] {
	                xmlObserver
	        });
	        monitor.start();
            log.info("文件监听服务已启动，监听目录: " + xmlDirectoryPath.getAbsolutePath());
        } catch (Exception e) {
            // Because this throws, a failure here also means the Java directory watcher below is
            // never started.
            throw new RuntimeException("启动文件监听服务失败", e);
        }
	    
		try {
		    File javaDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject");
			FileAlterationObserver javaObserver = new FileAlterationObserver(javaDirectoryPath);
			javaObserver.addListener(javaFileListenerAdaptor);
			long interval = 1000;
			// The field is pointed at this Java directory monitor; the XML monitor started above
			// keeps polling on its own thread.
			monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[] {
					javaObserver
			});
			monitor.start();
			log.info("文件监听服务已启动，监听目录: " + javaDirectoryPath.getAbsolutePath());
		} catch (Exception e) {
			throw new RuntimeException("启动文件监听服务失败", e);
		}
	}
	
	/**
	 * Handles .java files under LayerProject; each event replaces or drops that file's entry in
	 * hqlReferences.
	 */
	private static FileAlterationListenerAdaptor javaFileListenerAdaptor = new FileAlterationListenerAdaptor() {
		@Override
		public void onFileCreate(File file) {
			try {
				if (!initFinish) {
					return;
				}
				if (!file.getName().endsWith(".java")) {
					return;
				}
				String path = file.getAbsolutePath();
				// The old entry is removed first, so a file that no longer resolves to a workspace
				// IFile loses its entry instead of keeping one that is out of date.
				if (hqlReferences.containsKey(path)) {
					hqlReferences.remove(path);
				}
				
				IFile iFile = getIFile(file);
				if (iFile != null) {
					// The one-argument constructor builds its compilation unit from the file
					// itself.
					hqlReferences.put(path, new CodeHQLReference(iFile));
				}
			} catch (Exception e) {
				log.error("javaFileCreate时出现异常", e);
			}
		}
		
		@Override
		public void onFileChange(File file) {
			try {
				if (!initFinish) {
					return;
				}
				if (!file.getName().endsWith(".java")) {
					return;
				}
				
				String path = file.getAbsolutePath();
				if (hqlReferences.containsKey(path)) {
					hqlReferences.remove(path);
				}
				
				IFile iFile = getIFile(file);
				if (iFile != null) {
				    CodeHQLReference hqlReference = new CodeHQLReference(iFile);
					hqlReferences.put(path, hqlReference);
				}
			} catch (Exception e) {
				log.error("javaFileChange时出现异常", e);
			}
		}
		
		// Only the map entry is dropped; markers on the file are left alone.
		@Override
		public void onFileDelete(File file) {
			try {
				if (!initFinish) {
					return;
				}
				if (!file.getName().endsWith(".java")) {
					return;
				}
				
				String path = file.getAbsolutePath();
				if (hqlReferences.containsKey(path)) {
					hqlReferences.remove(path);
				}
			} catch (Exception e) {
				log.error("javaFileDelete时出现异常", e);
			}
		}
	};
	
	/**
	 * Handles XML under the layers directory; unlike the Java listener it does not wait for
	 * initFinish itself, so the name check runs at once while distributionXmlChange returns early
	 * until the scan is done.
	 */
	private static FileAlterationListenerAdaptor xmlFileListenerAdaptor = new FileAlterationListenerAdaptor() {
        @Override
        public void onFileCreate(File file) {
            try {
                if (!file.getName().endsWith(".xml")) {
                    return;
                }
                
                String parentFileName = file.getParentFile().getName();
                // Only XML directly inside a folder named tables triggers a recheck of the Java
                // references.
                if (parentFileName.equals("tables")) {
                    distributionXmlChange(file);
                }
                IFile iFile = getIFile(file);
                if (iFile != null) {
                    layerXmlCheck(iFile);
                }
            } catch (Exception e) {
                log.error("xmlFileCreate时出现异常", e);
            }
        }
        
        @Override
        public void onFileChange(File file) {
            try {
                if (!file.getName().endsWith(".xml")) {
                    return;
                }
                // Changes to Ids.xml are ignored completely, though its creation still passes
                // through onFileCreate.
                if (file.getName().equals("Ids.xml")) {
                    return;
                }
                
                String parentFileName = file.getParentFile().getName();
                if (parentFileName.equals("tables")) {
                    distributionXmlChange(file);
                }
                
                IFile iFile = getIFile(file);
                if (iFile != null) {
                    layerXmlCheck(iFile);
                }
            } catch (Exception e) {
                log.error("xmlFileChange时出现异常", e);
            }
        }
        
        @Override
        public void onFileDelete(File file) {
            try {
                if (!file.getName().endsWith(".xml")) {
                    return;
                }
                
                // A deleted file no longer exists, so getIFile would return null; only the table
                // recheck runs here.
                String parentFileName = file.getParentFile().getName();
                if (parentFileName.equals("tables")) {
                    distributionXmlChange(file);
                }
            } catch (Exception e) {
                log.error("xmlFileDelete时出现异常", e);
            }
        }
    };
    
    /**
     * File system locations of the two workspace projects, filled on the first getIFile call and
     * then reused.
     */
    private static String layerProjectPath = null;
    private static String dravedorERPPath = null;
	/**
	 * Maps a java.io.File to a workspace IFile by stripping a project location prefix; e.g. with
	 * layerProjectPath P, the file P/src/a/B.java becomes src/a/B.java in LayerProject. Returns
	 * null for a missing file, a path under neither project, or a workspace resource that does not
	 * exist.
	 */
	private static IFile getIFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		if (StringUtils.isBlank(layerProjectPath)) {
			layerProjectPath = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject").getLocation().toOSString();
		}
		if (StringUtils.isBlank(dravedorERPPath)) {
			dravedorERPPath = ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP").getLocation().toOSString();
		}
		IFile iFile = null;
		
		String absolutePath = file.getAbsolutePath();
		String relativePath = absolutePath;
		// A plain string prefix test, with LayerProject checked before DravedorERP.
		if (absolutePath.startsWith(layerProjectPath)) {
			relativePath = absolutePath.substring(layerProjectPath.length());
			if (relativePath.startsWith(File.separator)) {
				relativePath = relativePath.substring(1);
			}
			iFile = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject").getFile(new Path(relativePath));
		} else if(absolutePath.startsWith(dravedorERPPath)) {
			relativePath = absolutePath.substring(dravedorERPPath.length());
			if (relativePath.startsWith(File.separator)) {
				relativePath = relativePath.substring(1);
			}
			iFile = ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP").getFile(new Path(relativePath));
		} else {
			return null;
		}
		if (iFile != null && iFile.exists()) {
			return iFile;
		}
		return null;
	}
	
	private static void layerXmlCheck(IFile xmlFile) {
	    try (InputStream inputStream = xmlFile.getContents();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {
            // 检查本layer下的本实体xml,name属性是否与文件名一致
            Dravedor.deleteMarker(xmlFile, Dravedor.XML_MARKER_ID);
            
            String content = reader.lines().collect(Collectors.joining("\n"));
            
            // Group 1 captures the value of a name attribute in single or double quotes; only the
            // first matching tag counts, e.g. name="Order" passes in Order.xml and is marked in
            // Orders.xml.
            String regex = "<[^>]+name\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            if(matcher.find()) {
                String name = matcher.group(1);
                String realName = name + ".xml";
                String fileName = xmlFile.getName();
                if (!realName.equals(fileName)) {
                    // The marker covers the attribute value's character offsets in the
                    // newline-joined content.
                    int start = matcher.start(1);
                    int end = matcher.end(1);
                    Dravedor.createMarker(xmlFile, Dravedor.XML_MARKER_ID, start, end, "文件名与实体节点的name属性值不一致");
                }
            }
        } catch (Exception e) {
            log.error("xml文件检测时出现异常", e);
        }
	}

	private static void distributionXmlChange(File xmlFile) {
	    if (!initFinish) {
            return;
        }
	    
	    String fileName = xmlFile.getName();
	    if (!fileName.endsWith(".xml")) {
            return;
        }
	    // Drops the four-character .xml suffix and turns dots into underscores, e.g. sys.user.xml
	    // becomes sys_user.
	    String tableName = fileName.substring(0, fileName.length() - 4).replace(".", "_");
	    // Every reference is visited; each one rechecks only if its own set contains this table
	    // name.
	    for (CodeHQLReference hqlReference : hqlReferences.values()) {
	        hqlReference.checkTableReference(tableName);
	    }
	}

    public static Collection<CodeHQLReference> getReferences() {
        if (!initFinish) {
            return Collections.emptyList();
        }
        // Callers get the values of a copy, so iterating them is unaffected by the listeners
        // writing the live map.
        Map<String, CodeHQLReference> cpyMap = new HashMap<>(hqlReferences);
        return cpyMap.values();
    }
}
