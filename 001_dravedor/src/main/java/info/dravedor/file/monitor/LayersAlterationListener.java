/*
 * Re-resolves the layer chain through LayerDefinationManager when something under the layers root
 * changes. onStart stamps the start of each check round. The file handlers share aggregateLayers,
 * which compares that stamp with the time of the last resolve, so a round with many file events
 * resolves only once.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

public class LayersAlterationListener extends FileAlterationListenerAdaptor {

    private Logger log = Logger.getLogger(LayersAlterationListener.class);

    private long lastTimeMillis=System.currentTimeMillis();

    private long checkTimeMillis;

    /**
     * 目录创建处理
     */
    @Override
    public void onDirectoryCreate(File directory) {
    	// Directory creation does not go through aggregateLayers, so it is not deduplicated, and
    	// an exception from resolveLayers is not caught here.
    	File parentFile = directory.getParentFile();
    	LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
    	//仅当层文件夹为根目录，则重新解析。即新建层的目录或层的目录下新建文件夹.
    	if(parentFile.equals(layerLocator.getLayersRoot())){
    		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
    		manager.resolveLayers();
    	}
    }

    /**
     * 文件内容变化处理
     */
    @Override
    public void onFileChange(File file) {
    	aggregateLayers();
    }

    /**
     * 文件创建处理
     */
    @Override
    public void onFileCreate(File file) {
    	aggregateLayers();
    }
    
    /**
     * 文件删除处理
     */
    @Override
    public void onFileDelete(File file) {
    	aggregateLayers();
    }
    
    /**
     * 监视器的一轮检查开始
     */
    @Override
    public void onStart(FileAlterationObserver observer) {
    	checkTimeMillis = System.currentTimeMillis();
    }

    /**
     * 重新解析层链（如层的二进制包放入层的根目录），监视器一轮检查中的多个文件事件只解析一次
     */
    private synchronized void aggregateLayers(){
    	// Example: onStart at 1000, the first event resolves and sets lastTimeMillis to 1200, and
    	// later events in that round see 1200 > 1000 and return. The next round starts at 3000,
    	// and 1200 > 3000 is false, so it resolves again.
    	if(lastTimeMillis > checkTimeMillis){
    		return;
    	}
    	try {
    		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
    	} catch (Exception e) {
    		log.error("层解析异常", e);
    	} finally {
    		// Set even when resolving fails, so the remaining events of that round do not retry.
    		lastTimeMillis = System.currentTimeMillis();
    	}
    }
  
}
