/*
 * Loads the data areas configured as files named dataArea.<name>.xml, keeps the enabled ones in a
 * map built on first use, and manages their life cycle. initDataAreas goes through the cached
 * areas one at a time. For each area it makes the area current through the switcher, registers
 * that area's Hibernate session factory and DAO in ObjectContainer, marks the area Initialized,
 * and publishes the initialized event under a short-lived admin service session. enableDataArea
 * and disableDataArea add areas to the shared map and remove them from it. destroyDataAreas
 * reverses the setup for each area that is still cached. getDataArea, enableDataArea and
 * disableDataArea need getDataAreas or initDataAreas to have filled the map first.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaDestroyEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class DataAreaManagerImpl implements DataAreaManager{
		
	/**
	 * Enabled areas keyed by name. The field stays null until getDataAreas scans, and later calls
	 * to enableDataArea and disableDataArea change it in place.
	 */
	private Map<String, DataArea> dataAreas;
	
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);
	
	/**
	 * The switcher is registered under a fixed key, and initDataAreas and destroyDataAreas look it
	 * up by that same key, so any construction must come before either of them runs.
	 */
	public DataAreaManagerImpl(){
		//注册账套切换器
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", 
				new DataAreaSwitcherImpl("6F8618FF-8B86-D011-B52D-00C06FC868FF"));
	}
	
	/**
	 * 初始化全部已配置的账套
	 */
	public void initDataAreas(){
		//扫描并获得全部的已经配置的账套
		Collection<DataArea> dataAreas = getDataAreas();
		
		// Makes sure the thread has a session id before the switcher is used for the first area.
		if (StringUtils.isBlank(ThreadLocalManager.getDravedorSessionId()))
			ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());

		//登录账套管理器，让后续的框架能够工作
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		for (DataArea dataArea : dataAreas){
			// The finally block below removes ThreadConstants.DRAVEDOR_SESSION_ID on every pass,
			// so a fresh id is made here whenever the previous pass left none.
			if (StringUtils.isBlank(ThreadLocalManager.getDravedorSessionId()))
				ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
			//让框架能够正常运行操作DAO
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());
			
			//在每个账套下注册Hibernate的SessionFactory实例和DAO实例
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// Because an existing instance is looked up before one is created, calling
			// initDataAreas a second time reuses the registered factory and DAO instead of making
			// new ones.
			if (sessionFactory == null){
				sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea.getName());
				ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(), sessionFactory);
			}
			
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			if (dao == null){
				dao = new DAOStatelessSessionImpl(dataArea.getName());
				ObjectContainer.registerInstance(DAO.class, dataArea.getName(), dao);
			}
			
			// The URLs are stored with the literal {baseURL} placeholder and are not resolved
			// here.
			dataArea.setServiceURL("{baseURL}/DravedorERP");
			dataArea.setResourceURL("{baseURL}/DravedorERP/resource");
			dataArea.setRunningStatus(DataAreaRunningStatus.Initialized);
			
			// registerServiceUserSession registers its session with the current area's
			// UserSessionManager. The finally block gets the same manager by area name and removes
			// the current session, so the admin session lasts only while the event is published.
			try {
				//以admin身份初始化用户会话对象，并推送账套初始化事件
				registerServiceUserSession(dataArea.getName(), "admin");
				
				DravedorSessionTemplate.run(() -> {
					DataAreaIntializedEvent event = new DataAreaIntializedEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});	
			}finally{
				// The cleanup runs even if a listener throws, but the exception still propagates.
				// In that case endUsingDataArea is skipped for this area and the remaining areas
				// are not initialized.
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				
				UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
				UserSession session = sessionManager.getCurrentSession();
				sessionManager.removeSession(session);
			}
			
			//注销对账套的操作
			dataAreaSwitcher.endUsingDataArea(dataArea.getName());
		}		
	}

	/**
	 * 注册一个账套的虚拟的UserSession（不能用于交互，只可用于使用GongqiSession的情况）
	 * @param dataArea
	 * @param userId
	 */
	private UserSession registerServiceUserSession(String dataArea, String userId){
		// Gives an id such as service_ followed by a random UUID, and stores it on the thread
		// before the session is registered.
		String userSessionId = new StringBuilder("service_").append(UUID.randomUUID().toString()).toString();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		
		UserSession session = new UserSession(SessionType.Service, userSessionId, userId);
		session.setUserName(userId);
		// 15 * 60 * 1000 = 900000 milliseconds.
		session.setAutoLogout(15*60*1000L);//15分钟
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);

		// This resolves the manager through the current data area, so the caller must already have
		// called startUsingDataArea for that area.
		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		return session;
	}
	
	/**
	 * Synchronized lazy scan that runs once and excludes disabled areas. Later calls return the
	 * values view of the same map, so results from enable and disable show up here.
	 */
	public synchronized Collection<DataArea> getDataAreas() {
		if (dataAreas == null)
			dataAreas = scanDataAreas(false);
		
		return dataAreas.values();
	}

	/**
	 * 扫描账套配置文件
	 */
	private synchronized Map<String, DataArea> scanDataAreas(boolean includeDisabled){
		// LinkedHashMap keeps the directory listing order, and that order decides the order of
		// init and destroy.
		Map<String, DataArea> map = new LinkedHashMap<String, DataArea>();
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea");
		File[] dataAreaConfigFiles = dataAreaBaseDir.listFiles();
		// Files that do not end in .xml are skipped without a warning.
		for (File dataAreaConfigFile : dataAreaConfigFiles){
			String filename = dataAreaConfigFile.getName();
			if (filename.endsWith(".xml")){
				// Splits on a literal dot. For example, dataArea.demo.xml gives [dataArea, demo,
				// xml] and is accepted with name demo, while dataArea.demo.v2.xml gives four
				// sections and is only logged.
				String[] filenameSections = filename.split("\\.");
				if (filenameSections.length == 3 && filenameSections[0].equals("dataArea") && filenameSections[2].equals("xml")){
					DataArea dataArea = new DataArea(filenameSections[1], dataAreaConfigFile);
					if (includeDisabled){
						map.put(filenameSections[1], dataArea);
					}else{
						// The disabled state comes from the DataArea built from the file itself,
						// so a file marked disabled never enters the cache.
						if (dataArea.getMgtStatus() != DataAreaMgtStatus.Disabled)
							map.put(filenameSections[1], dataArea);	
					}
				}else{
					log.warn(String.format("\u68c0\u6d4b\u5230\u975e\u6cd5\u7684\u8d26\u5957\u6570\u636e\u5e93\u914d\u7f6e\u6587\u4ef6\uff1a%s", filename));
				}
			}
		}
		return map;
	}
	
	
	/**
	 * 加载指定的账套
	 * @param dataArea
	 * @return
	 */
	private synchronized DataArea loadDataArea(String dataArea){
		// Builds the exact file name dataArea.<name>.xml. A missing file gives null, which
		// enableDataArea turns into an exception.
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea");
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		if (dataAreaConfigFile.exists()){
			return new DataArea(dataArea, dataAreaConfigFile);					
		}else{
			log.warn(String.format("%s\u8d26\u5957\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u52a0\u8f7d\u8d26\u5957", dataAreaConfigFile.getName()));
			return null;
		}
	}
	
	@Override
	public String getCurrentDataArea(){
		// The current area is always the constant returned by getDefaultDataArea, so enable and
		// disable both reject that name.
		return getDefaultDataArea();
	}

	@Override
	public String getDefaultDataArea(){
		return "dynamic";
	}

	@Override
	public DataArea getDataArea(String name) {
		// Throws if no scan has run yet. A name that is not cached returns null.
		if (dataAreas == null)
			throw new ERPException(ERPExceptionType.WARN, "\u8d26\u5957\u5c1a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u83b7\u53d6\u6307\u5b9a\u7684\u8d26\u5957\uff01");
		
		return dataAreas.get(name);
	}

	
	@Override
	public synchronized void disableDataArea(String dataArea) {
		//判断是否符合被禁用的前提条件
		log.info(String.format("\u68c0\u67e5%s\u8d26\u5957\u662f\u5426\u6ee1\u8db3\u7981\u7528\u7684\u524d\u63d0\u6761\u4ef6", dataArea));
		// The name check comes before the membership check, so the current area is rejected even
		// when it is not cached.
		if (dataArea.equals(getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.WARN, String.format("\u5f85\u7981\u7528\u7684\u8d26\u5957%s\u662f\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u8d26\u5957\uff0c\u4e0d\u80fd\u5728\u5f53\u524d\u8d26\u5957\u7981\u7528\u81ea\u8eab\uff0c\u4ee5\u514d\u5f15\u8d77\u6570\u636e\u4e0d\u4e00\u81f4\u6027\uff01", dataArea));
		}
		
		if (!dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.WARN, String.format("\u5f85\u7981\u7528\u7684\u8d26\u5957%s\u5e76\u4e0d\u5728\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868\u4e2d\uff0c\u4e0d\u80fd\u7981\u7528\u65e0\u6548\u7684\u8d26\u5957\uff01", dataArea));
		}
		
		//禁用账套
		log.info(String.format("\u7981\u7528%s\u8d26\u5957", dataArea));
		// The event is published while the area is still in the map and not yet marked Disabled.
		// Only after that is its status changed and the area removed.
		DataArea da = getDataArea(dataArea);
	
		//推送事件
		ApplicationEventHelper.publishApplicationEvent(new DataAreaDisabledEvent(dataArea));

		//修改账套的管理状态
		da.setMgtStatus(DataAreaMgtStatus.Disabled);
		
		//从内存中移除账套
		log.info(String.format("\u5c06\u7981\u7528\u7684%s\u8d26\u5957\u4ece\u5f53\u524d\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868\u4e2d\u79fb\u9664", dataArea));
		if (dataAreas.containsKey(dataArea)){
			dataAreas.remove(dataArea);
		}
	}

	
	@Override
	public synchronized void enableDataArea(String dataArea) {
		//判断是否符合被启用的前提条件
		log.info(String.format("\u68c0\u67e5%s\u8d26\u5957\u662f\u5426\u6ee1\u8db3\u542f\u7528\u7684\u524d\u63d0\u6761\u4ef6", dataArea));
		if (dataArea.equals(getCurrentDataArea())){
			throw new ERPException(ERPExceptionType.ERROR, String.format("\u5f85\u542f\u7528\u7684\u8d26\u5957%s\u662f\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u8d26\u5957\uff0c\u4e0d\u80fd\u91cd\u590d\u542f\u7528\uff01", dataArea));
		}
		
		// Enabling is refused for a name that is already cached, so an enabled entry is never
		// replaced.
		if (dataAreas.containsKey(dataArea)){
			throw new ERPException(ERPExceptionType.ERROR, String.format("\u5f85\u542f\u7528\u7684\u8d26\u5957%s\u5df2\u7ecf\u662f\u542f\u7528\u72b6\u6001\uff0c\u4e0d\u80fd\u91cd\u590d\u542f\u7528\uff01", dataArea));
		}
		
		//从配置文件加载账套信息
		log.info(String.format("\u52a0\u8f7d\u8d26\u5957\u7684\u914d\u7f6e\u6587\u4ef6\uff0c\u51c6\u5907\u542f\u7528%s\u8d26\u5957", dataArea));
		// The area is rebuilt from its file rather than taken from an old cached object, because
		// disable removed that object.
		DataArea dataAreaToActivate = loadDataArea(dataArea);
			
		//加载账套成功的情况下，启用该账套
		if (dataAreaToActivate != null){
			//修改账套的管理状态
			log.info(String.format("\u542f\u7528%s\u8d26\u5957", dataArea));
			// The status is set to Active, then the area is put in the map, then the event is
			// published, so listeners find the area already cached.
			dataAreaToActivate.setMgtStatus(DataAreaMgtStatus.Active);
			
			//将该账套加入到内存中（启用）
			log.info(String.format("\u5c06\u542f\u7528\u7684%s\u8d26\u5957\u52a0\u5165\u5f53\u524d\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868", dataArea));
			dataAreas.put(dataArea, dataAreaToActivate);

			//推送事件
			ApplicationEventHelper.publishApplicationEvent(new DataAreaActivatedEvent(dataArea));
		}else{
			throw new ERPException(ERPExceptionType.ERROR, String.format("\u52a0\u8f7d%s\u8d26\u5957\u5931\u8d25\uff0c\u65e0\u6cd5\u542f\u7528\u8be5\u8d26\u5957", dataArea));
		}
	}
	

	@Override
	/**
	 * 从配置文件获得全部的账套（包括已禁用的账套）
	 */
	public Collection<DataArea> getDataAreasFromConfig() {
		return scanDataAreas(true).values();
	}
	
	/**
	 * 注销账套
	 */
	public void destroyDataAreas(){
		// Only cached areas are torn down, so an area disabled earlier is skipped here.
		Collection<DataArea> dataAreas = getDataAreas();
		
		//操作账套
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		for (DataArea dataArea : dataAreas){
			log.info(String.format("\u9500\u6bc1\u8d26\u5957\u3010%s\u3011", dataArea.getName()));
			//让框架能够正常运行操作DAO
			dataAreaSwitcher.startUsingDataArea(dataArea.getName());

			//推送账套销毁事件
			DAO dao = ObjectContainer.getInstance(DAO.class, dataArea.getName());
			// A DAO is missing only if init never reached this area. In that case the destroy
			// event is skipped, but the task, DAO and factory cleanup below still runs.
			if (dao != null){
				DravedorSessionTemplate.run(() -> {
					DataAreaDestroyEvent event = new DataAreaDestroyEvent(dataArea.getName());
					ApplicationEventHelper.publishApplicationEvent(event);
				});
			}else{
				log.warn(String.format("\u8d26\u5957\u3010%s\u3011DAO\u5bf9\u8c61\u4e0d\u5b58\u5728\uff0c\u5bfc\u81f4\u672a\u6d3e\u53d1\u8d26\u5957\u9500\u6bc1\u4e8b\u4ef6", dataArea.getName()));
			}
			//注销任务
			ObjectContainer.getInstance(TaskManager.class).removeTasks(dataArea.getName());
			
			//注销DAO
			log.info(String.format("\u9500\u6bc1\u8d26\u5957\u3010%s\u3011DAO\u5bf9\u8c61", dataArea.getName()));
			ObjectContainer.removeInstance(DAO.class, dataArea.getName());
			
			//注销SessionFactory
			log.info(String.format("\u9500\u6bc1\u8d26\u5957\u3010%s\u3011DravedorHibernateSessionFactory\u5bf9\u8c61", dataArea.getName()));
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			// The factory is closed before its registration is removed. Removal happens even when
			// nothing was registered.
			if (sessionFactory != null)
				sessionFactory.close();
			ObjectContainer.removeInstance(DravedorHibernateSessionFactory.class, dataArea.getName());

			//结束对账套的操作
			dataAreaSwitcher.endUsingDataArea(dataArea.getName());
		}
	}
	
}
