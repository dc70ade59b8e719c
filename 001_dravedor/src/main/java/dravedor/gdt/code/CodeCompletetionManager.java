/*
 * Keeps a map from each Java file's workspace path to its HQL reference object and keeps it
 * current as workspace resources change. The constructor schedules a background job that walks the
 * source packages of the layer project and builds or refreshes each file's reference. Only when
 * that job finishes does it set the init flag. Until then, resourceChanged ignores events and
 * getReferences returns an empty list. After that, post-change deltas are sorted into Java and XML
 * files, and background jobs re-parse changed Java files, re-check every reference against a
 * changed table XML, and check that each XML file's name matches its first name attribute.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Dravedor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class CodeCompletetionManager implements IResourceChangeListener
{
	private static Logger log = Logger.getLogger(CodeCompletetionManager.class);
	
	/**
	 * hql文件对应
	 * key: java文件在项目中的全路径
	 * value: 该java文件的HQL引用
	 */
	private Map<String, CodeHQLReference> hqlReferences = new ConcurrentHashMap<String, CodeHQLReference>();
	
	/**
	 * Maps a file's location URI to the time given to recordFileSave; entries are added and read
	 * here but never removed.
	 */
	private final Map<URI, Long> savedFileTimestamps = new ConcurrentHashMap<URI, Long>();
	
	/** 只有第一次init，这个和其他resource的监听才生效 */
	private boolean initFinish = false;
	
	private static CodeCompletetionManager manager;
	private static Object lock = new Object();
	
	/**
	 * Lazily creates the single instance with a double null check under the lock, so the
	 * constructor and its init job normally run once.
	 */
	public static CodeCompletetionManager getInstance()
	{
		if (manager == null)
		{
			synchronized (lock)
			{
				if (manager == null)
				{
					manager = new CodeCompletetionManager();
				}
			}
		}
		
		return manager;
	}
	
	/**
	 * 这个是监听文档保存
	 * 监听文档监听的时候，不立刻去验证HQL文件的关联信息
	 * 而通过标记文档保存的时间，然后在post_change里面进行检查
	 */
	public void recordFileSave(URI url, Long time)
	{
		savedFileTimestamps.put(url, time);
	}
	
	/**
	 * 这里只是加载hql和代码的关系刷新
	 */
	public CodeCompletetionManager()
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		final IProject project = root.getProject("LayerProject"); 
		if (project == null)
		{
			return;
		}
		
		// The job runs asynchronously, so the constructor returns before the map is filled;
		// callers see an empty getReferences until the job sets initFinish.
		Job job = new Job("初始化CodeCompletetionManager")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					IJavaProject javaProject = JavaCore.create(project);
					IPackageFragment[] packages = javaProject.getPackageFragments();
					
					monitor.beginTask("初始化CodeCompletetionManager", packages.length);
					for (IPackageFragment mypackage : packages)
					{
						monitor.subTask(new StringBuilder("正在初始化").append(mypackage.getElementName()).toString());
						
						// Only source fragments are scanned; binary fragments from libraries are
						// skipped but still count one unit of progress.
						if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE)
						{
							for (ICompilationUnit unit: mypackage.getCompilationUnits())
							{
								IFile file = (IFile)unit.getResource();
								if (file.getName().endsWith(".java"))
								{
									// The compilation-unit overload only builds or refreshes the
									// relation and does not call checkAll, so the initial load
									// marks nothing.
									updateTableRelation(unit);
								}
							}
						}
						monitor.worked(1);
					}

					// Reached only if the whole loop completes; any exception leaves initFinish
					// false, which keeps resourceChanged and getReferences disabled.
					initFinish = true;
				}
				catch (Exception e)
				{
					log.error("初始化Code和HQL关联关系异常", e);
				}
				return Status.OK_STATUS;
			}
			
		};
		job.schedule();
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		if (!initFinish)
		{
			return;
		}
		
		if (event.getType() != IResourceChangeEvent.POST_CHANGE)
		{
			return;
		}
		
        // Events are handled only inside one of three jobs matched by name; a change made outside
        // any job returns here.
        Job currentJob = Job.getJobManager().currentJob();
        if (currentJob == null || (!"Implicit Job".equals(currentJob.getName())
        		&& ! "覆盖／更新".equals(currentJob.getName()) && !"回复更改".equals(currentJob.getName())))
        {
        	return;
        }
        
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		if (!automaticallyBuild)
		{
			return;
		}
		
		IResourceDelta delta = event.getDelta();
		if (delta == null)
		{
			return;
		}
		
		final List<IFile> xmlAllFiles = new ArrayList<>();
		final List<IFile> xmlFiles = new ArrayList<>();
		final Map<IFile, Boolean> javaFiles = new HashMap<>();
		try
		{
			delta.accept(new IResourceDeltaVisitor()
			{
				public boolean visit(IResourceDelta deltaa) throws CoreException
				{
					IResource resource = deltaa.getResource();
					String path = resource.getFullPath().toString();
					// A path such as "/Proj" splits into ["", "Proj"], length 2, so this prunes
					// every top-level project except the two listed.
					if (path.split("/").length == 2 && !path.startsWith("/DravedorERP") && !path.startsWith("/LayerProject"))
					{
						return false;
					}
					
					// DravedorERP/WEB-INF包含和不包含 路径都是3级的
					if (path.split("/").length == 3 && !path.startsWith("/DravedorERP/WEB-INF") && !path.startsWith("/LayerProject"))
					{
						// At depth 3, for example "/Proj/src", only the first project's WEB-INF
						// folder and anything in the layer project keep being visited.
						return false;
					}
					
					// Folders return true so the visitor descends into them; files always return
					// false because they have no children.
					if (resource.getType() != IResource.FILE)
					{
						return true;
					}
					
					IFile file = (IFile)resource;
					if (!file.getName().endsWith(".xml") && !file.getName().endsWith(".java"))
					{
						return false;
					}
					
					switch (deltaa.getKind())
					{
						case IResourceDelta.ADDED:
						{
							if (file.getName().endsWith(".xml"))
							{
								String name = file.getParent().getName();
								if (name.equals("tables"))
								{
									xmlFiles.add(file);
								}
							}
							else if (file.getName().endsWith(".java"))
							{
								// An added Java file replaces any existing entry with a freshly
								// built reference; no checkAll runs for it here.
								if (hqlReferences.containsKey(path))
								{
									hqlReferences.remove(path);
								}
								hqlReferences.put(path, new CodeHQLReference(file));
							}
							break;
						}
						case IResourceDelta.REMOVED:
						{
							// A removed table XML is still queued so that the references re-check
							// the table it described.
							if (file.getName().endsWith(".xml"))
							{
								String name = file.getParent().getName();
								if (name.equals("tables"))
								{
									xmlFiles.add(file);
								}
							}
							else if (file.getName().endsWith(".java"))
							{
								if (hqlReferences.containsKey(path))
								{
									hqlReferences.remove(path);
								}
							}
							break;
						}
						case IResourceDelta.CHANGED:
						{
							if (file.getName().endsWith(".xml"))
							{
								String name = file.getParent().getName();
								if (name.equals("tables"))
								{
									xmlFiles.add(file);
								}
								// Only changed XML files, from any folder, go to the layer-file
								// check; added or removed ones do not.
								xmlAllFiles.add(file);
							}
							else if (file.getName().endsWith(".java"))
							{
								URI locationURI = file.getLocationURI();
								//如果没有保存过文档，或者保存时间到此时已经超过5秒钟的，就需要用CPU去检查HQL的数据
								boolean checkHQL = !savedFileTimestamps.containsKey(locationURI) || System.currentTimeMillis() - savedFileTimestamps.get(locationURI) > 5000;
								
								javaFiles.put(file, checkHQL);
							}
							break;
						}
						default:
							break;
					}
					
					return false;
				}
			});
		}
		catch (CoreException e)
		{
			log.error("监听项目空间变化时出现异常", e);
		}

		// javaFiles is filled only for CHANGED Java files, and xmlFiles only for XML files in a
		// folder named tables.
		if (!javaFiles.isEmpty() || !xmlFiles.isEmpty())
		{
			Job job = new Job("HQL关联校验")
			{
				@Override
				protected IStatus run(IProgressMonitor monitor)
				{
					monitor.beginTask("监听到文件变化, 正在校验关联HQL", javaFiles.size() + xmlFiles.size());
					for (IFile javaFile: javaFiles.keySet())
					{
						monitor.setTaskName(new StringBuilder("正在解析").append(javaFile.getName()).toString());
						updateTableRelation(javaFile, javaFiles.get(javaFile));
						monitor.worked(1);
					}
					
					for (IFile xmlFile: xmlFiles)
					{
						monitor.setTaskName(new StringBuilder("正在解析").append(xmlFile.getName()).toString());
						String name = xmlFile.getParent().getName();
						if (name.equals("tables"))
						{
							distributionXmlChange(xmlFile);
						}
						// A changed table XML is in both lists, so it is checked here and again by
						// the layer-file job; for a removed file getContents fails and the error
						// is logged.
						layerXmlCheck(xmlFile);
						monitor.worked(1);
					}
					
					monitor.done();
					
					return Status.OK_STATUS;
				}
				
			};
			job.schedule();
		}
		
		if (!xmlAllFiles.isEmpty())
		{
			Job job = new Job("层文件修改校验")
			{
				@Override
				protected IStatus run(IProgressMonitor monitor)
				{
					monitor.beginTask("监听到文件变化, 正在校验层文件", xmlAllFiles.size());
					for (IFile xmlFile: xmlAllFiles)
					{
						monitor.setTaskName(new StringBuilder("正在解析").append(xmlFile.getName()).toString());
						layerXmlCheck(xmlFile);
						monitor.worked(1);
					}

					monitor.done();
					
					return Status.OK_STATUS;
				}
				
			};
			job.schedule();
		}
	}

	/**
	 * xml文件的名称和它的实体类 名称不一致
	 * @param xmlFile
	 */
	protected void layerXmlCheck(IFile xmlFile)
	{
		try (InputStream inputStream = xmlFile.getContents();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
		{
			// The old marker is removed first, so a file whose name now matches loses its marker.
			Dravedor.deleteMarker(xmlFile, Dravedor.XML_MARKER_ID);
			
			String content = reader.lines().collect(Collectors.joining("\n"));
            // Only the first tag with a name attribute is tested, for example <entity
            // name="Order"> in Order.xml passes, while the same tag in Orders.xml gets a marker.
            String regex = "<[^>]+name\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            
            if (matcher.find())
            {
            	String attributeValue = matcher.group(1);
            	if (!new StringBuilder(attributeValue).append(".xml").toString().equals(xmlFile.getName()))
            	{
            		// Offsets are character positions in the content joined with "\n", covering
            		// just the attribute value.
            		int start = matcher.start(1);
		            int end = matcher.end(1);
		            Dravedor.createMarker(xmlFile, Dravedor.XML_MARKER_ID, start, end, "文件名与实体节点的name属性值不一致");
            	}
            }
		}
		catch (Exception e)
		{
			log.error("xml文件检测时出现异常", e);
		}
	}
	
	/**
	 * 更新java文件的表关系, 并检查它的所有引用
	 * @param javaFile
	 */
	public void updateTableRelation(IFile javaFile, Boolean check)
	{
		// Keyed by full workspace path, the same key the delta visitor uses.
		String path = javaFile.getFullPath().toString();
		
		CodeHQLReference hqlReference = null;
		if (hqlReferences.containsKey(path))
		{
			hqlReference = hqlReferences.get(path);
			hqlReference.updateTableRelation();
		}
		else
		{
			hqlReference = new CodeHQLReference(javaFile);
			hqlReferences.put(path, hqlReference);
		}
		
		// Runs for both existing and new references, unlike the compilation-unit overload.
		hqlReference.checkAll();
	}
	
	/**
	 * 更新文档上的关系，即merge一下
	 * @param unit
	 */
	public void updateTableRelation(ICompilationUnit unit)
	{
		IFile javaFile = (IFile)unit.getResource();
		
		String path = javaFile.getFullPath().toString();
		
		CodeHQLReference hqlReference = null;
		if (hqlReferences.containsKey(path))
		{
			hqlReference = hqlReferences.get(path);
			hqlReference.updateTableRelation();
		}
		else
		{
			// New entries are built from both the file and its compilation unit; existing ones are
			// refreshed in place.
			hqlReference = new CodeHQLReference(javaFile, unit);
			hqlReferences.put(path, hqlReference);
		}
	}
	
	/**
	 * 修改xml的内容，需要检查所有的java文件
	 * @param xmlFile
	 */
	private void distributionXmlChange(IFile xmlFile)
	{
		String fileName = xmlFile.getName();
		if (!fileName.endsWith(".xml"))
		{
			return ;
		}
		
		// Strips ".xml" and turns dots into underscores, for example "sys.user.xml" becomes
		// "sys_user".
		String tableName = fileName.substring(0, fileName.length() - 4).replace(".", "_");
		
		for (CodeHQLReference hqlReference: hqlReferences.values())
		{
			hqlReference.checkTableReference(tableName);
		}
	}
	
	/**
	 * 返回所有java文件的HQL引用
	 * @return
	 */
	public Collection<CodeHQLReference> getReferences()
	{
		if (!initFinish)
		{
			return Collections.emptyList();
		}
		
		// 这个是拷贝一份，JAVA编译等这需要点时间，可能在编译的时候，有变化
		return new HashMap<String, CodeHQLReference>(hqlReferences).values();
	}
}
