/*
 * Starts and stops one shared FileAlterationMonitor that polls every two seconds. startMf creates
 * a single controller and calls init, which puts an observer with LayersAlterationListener on the
 * layers root. When monitorPath is set, init also puts an observer with CommandsListener on that
 * path under the project base path. start then begins polling. The static isStarted flag makes a
 * repeated startMf, or a stopMf before any start, return true without doing anything, and stopMf
 * stops each listed controller and clears the list.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class MonitorController {	 

	private static ArrayList<MonitorController> array;
	/**
	 * Must stay above monitor, because field initializers run in order and monitor reads this
	 * value (2000 ms).
	 */
	private long interval = TimeUnit.SECONDS.toMillis(2);
	private FileAlterationMonitor monitor = new FileAlterationMonitor(interval); 
	
	/**
	 * Read only in init, so it has to be set before startMf for the commands observer to be added.
	 */
	public static String monitorPath;
	
	private static boolean isStarted;
    /**
	 * @return the isStarted
	 */
	public static boolean getIsStarted() {
		return isStarted;
	}




	/**
     * 启动监视器
     */
    public static boolean startMf(){
        if(isStarted){
            return true;
        }
        array = new ArrayList<MonitorController>();
        MonitorController mc = new MonitorController();
        array.add(mc);
        try {
            mc.init();
            mc.start();
            isStarted=true;
        }         
        catch (Exception e) {
            // A failure leaves isStarted false, so a later call tries again with a fresh list and
            // controller.
            return false;
        }
        
        return true;
    }
    
    /**
     * 停止所有监视器
     */
    public static boolean stopMf(){
        if(!isStarted){
            return true;
        }
        
        Iterator<MonitorController> iterator = array.iterator();
        while(iterator.hasNext()){
            MonitorController mc = iterator.next();
            try {
                mc.stop();
               mc = null;
            }             
            catch (Exception e) {
                // A failing stop returns at once and leaves isStarted true.
                return false;
            }            
        }        
        array = null;
        isStarted=false;
        return true;
    }
    
    /**
     * 初始化
     */
    public void init(){           
        LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
    	FileAlterationObserver observer = new FileAlterationObserver(layerLocator.getLayersRoot());
    	observer.addListener(new LayersAlterationListener());
        monitor.addObserver(observer);
        if (monitorPath != null) {
        	FileAlterationObserver commandsObserver = new FileAlterationObserver(new File(ProjectConstants.getBasePath(), monitorPath));
        	commandsObserver.addListener(new CommandsListener());
        	monitor.addObserver(commandsObserver);
        }
    }
    
    /**
     * 启动
     */
    public void start(){
        try {
        	// Checked exceptions are wrapped so that startMf and stopMf can catch them and report
        	// false.
        	monitor.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }               
    }
    
    /**
     * 停止
     */
    public void stop(){
        try {
        	monitor.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }     
    }
}
