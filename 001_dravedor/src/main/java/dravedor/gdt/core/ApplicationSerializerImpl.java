/*
 * Builds a .gpk application package in a fresh temporary directory. It holds the packed solution
 * layer (<appId>.app), the app's front-end files zipped as webpage.zip, and an Application.xml
 * carrying the id and version. The package is then moved into BakProject and the layers are
 * re-resolved. Each failing step throws an ERPException that names the app.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationSerializerImpl implements ApplicationSerializer {

	@Override
	public File packApplication(PackSolutionLayer packAPP, String appId, String appVersion) throws Exception {
		// A random UUID directory keeps repeated or concurrent packs from sharing files, and it is
		// not deleted here.
		File tmpDir = new File(FileUtils.getTempDirectory() , UUID.randomUUID().toString() );
		tmpDir.mkdirs();
		File applicationPack = new File(tmpDir, String.format("%s.gpk", appId ));
		File solutionPack = new File(tmpDir, String.format("%s.app", appId ));
		// The target must be set before pack() so that the output lands at solutionPack, because
		// the existence check that follows is the only test that packing succeeded.
		packAPP.setpackFile( solutionPack );
		packAPP.pack();
		if( !solutionPack.exists() ){
			throw new ERPException( String.format( "应用%s应用打包异常", appId ) );
		}
		
		File webpage = new File(tmpDir, "webpage.zip");
		try {
			Map<String, Collection<File>> frontendResources = new HashMap<String, Collection<File>>();
			File webResourceDir = new File( FrameworkEnvironment.getDravedorDir() , String.format( "Project/Client/DravedorERP/apps/%s", appId) );
			// listFiles returns null when the directory is missing, and then webpage.zip is built
			// from an empty map.
			if( webResourceDir.listFiles() != null )
				frontendResources.put("page", Arrays.asList(webResourceDir.listFiles()));
			ZipUtils.zipFiles(webpage, frontendResources );
		} catch (Exception e) {
			throw new ERPException( String.format( "应用%s前端资源打包错误", appId ) , e );
		}
		
		File appDescriptor = new File(tmpDir, "Application.xml");
		try {
			Document appDocument = DocumentHelper.createDocument();
			Element appElement = appDocument.addElement( "application" );
			appElement.addElement( "id" ).setText( appId );
			appElement.addElement( "version" ).setText( appVersion );
			FileUtils.write(appDescriptor, appDocument.asXML(), "UTF-8");
		} catch (IOException e) {
			throw new ERPException( String.format( "生成应用%s描述文件异常", appId ) , e );
		}
		
		// For example, appId "crm" gives BakProject/crm.gpk under the Dravedor directory.
		File targetFile = new File( FrameworkEnvironment.getDravedorDir() , String.format("BakProject/%s", applicationPack.getName() ) );
		try {
			ZipUtil.zipFiles(applicationPack, "", new File[]{solutionPack, webpage, appDescriptor});
			// An existing package is deleted first so the new one can be moved into its place.
			if( targetFile.exists() ) {
				targetFile.delete();
			}
			FileUtils.moveFile(applicationPack, targetFile);
		} catch (IOException e) {
			throw new ERPException( String.format( "应用%s整体打包时出现异常", appId ) , e );
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Layers are re-resolved only after the package is in place, just before the target is
		// returned.
		layerDefinationManager.resolveLayers();
		return targetFile;
	}

}
