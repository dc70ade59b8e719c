/*
 * Uploads packages to an app market over HTTP. Solution and solution-plugin uploads both go
 * through doUploadFile, which differ only in appType 0 or 1, and post a multipart form to the
 * version endpoint. uploadPedestal first finds the market domain entry whose namespace matches the
 * layer's namespace, then posts to the domain-base endpoint. Both paths send MarketUtil's cookie
 * and treat a non-200 status or a nonzero errcode in the JSON reply as failure, which they throw
 * as a RuntimeException. Each call opens and closes its own HTTP client.
 */
package dravedor.gdt.core;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.market.MarketUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * 市场上传文件实现
 */
public class AppMarketServiceImpl implements AppMarketService {
	private static Logger log = Logger.getLogger(AppMarketServiceImpl.class);
	
	/**
	 * 上传主题文件
	 * @param solutionPackFile 主题包
	 * @param versionInfo 版本信息
	 * @param autoPublish 软件发布之后自动发布
	 * @param trial true 为demo版本， false 正式
	 */
	public void uploadSolution(File solutionPackFile, String versionInfo, boolean autoPublish, Boolean trial) {
		// appType 0 marks a solution package.
		doUploadFile(solutionPackFile, versionInfo, autoPublish, 0, trial);
	}
	
	/**
	 * 上传主题插件文件
	 * @param solutionPluginPackFile 主题插件包
	 * @param versionInfo 版本信息
	 * @param autoPublish 软件发布之后自动发布
	 */
	public void uploadSolutionPlugin(File solutionPluginPackFile, String versionInfo, boolean autoPublish, Boolean trial) {
		// appType 1 marks a solution plugin package.
		doUploadFile(solutionPluginPackFile, versionInfo, autoPublish, 1, trial);
	}
	
	/**
	 * 上传文件
	 * @param packFile 主题包 或者 主题插件包
	 * @param versionInfo 版本信息
	 * @param autoPublish 软件发布之后自动发布
	 * @param appType 0 软件， 1 主题插件
	 * @param trial true 为demo版本， false 正式
	 */
	private void doUploadFile(File packFile, String versionInfo, boolean autoPublish, int appType, Boolean trial) {
		
		log.info(String.format("上传文件到应用是市场：%s"
				, packFile.getAbsolutePath()));
		
		String baseUrl = MarketUtil.baseUrl;
		
		// Try-with-resources closes the client after every upload, success or failure, so no
		// connection is reused between calls.
		try(CloseableHttpClient httpClient = HttpClients.createDefault()){
			// The path is appended after a '/', so a baseUrl that already ends in '/' gives a
			// double slash.
			HttpPost httpPost = new HttpPost(String.format("%s/developer/add/version", baseUrl));
			//添加cookie
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset( Charset.forName("UTF-8") );

			builder.addBinaryBody("file", packFile);
			// The mapping is inverted: autoPublish true sends "0" and false sends "1".
			builder.addTextBody("type", autoPublish ? "0" : "1");
			builder.addTextBody("appType", String.valueOf( appType ));
			// trial is a boxed Boolean, so a null value throws NullPointerException here before
			// any request is sent.
			builder.addTextBody("isTrial", trial.toString());
			
			// This part gets an explicit UTF-8 text/plain type so non-ASCII version notes keep
			// their encoding. The other text parts use the library's default text type.
			builder.addTextBody("versionlines", versionInfo, ContentType.create("text/plain" , Charset.forName("UTF-8")));
			httpPost.setEntity(builder.build());
			
			try(
				CloseableHttpResponse response = httpClient.execute(httpPost);
			){
				// Only exactly 200 is accepted, and any other status, including other 2xx codes,
				// throws before the body is read.
				if(response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("文件上传错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				String jsonString = IOUtils.toString(entity.getContent(), "utf-8");
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				// fastjson's getIntValue returns 0 for a missing key, so a reply without errcode
				// counts as success. A reply like {"errcode":5,"errmsg":"x"} throws with message
				// x.
				if(jsonObject.getIntValue("errcode") != 0) {
					log.warn("文件上传错误：" + jsonObject.toJSONString());
					throw new RuntimeException("文件上传错误：" + jsonObject.getString("errmsg"));
				}
			} catch (IOException e) {
				// IOExceptions from the request or from reading the body are wrapped, while the
				// RuntimeExceptions thrown above pass through unchanged.
				throw new RuntimeException("文件上传错误", e);
			}
		}catch (IOException e) {
			throw new RuntimeException("文件上传错误", e);
		}
	}

	@Override
	public void uploadPedestal(String layerName, File pedestalPackFile, String versionInfo, Boolean trial) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
		List<Object> doMainInfoList = MarketUtil.loadDomainInfo(layerName);
		// Each domain entry is cast to JSONObject, and the first one whose "namespace" equals the
		// layer's namespace is chosen.
		Optional<Object> findFirst = doMainInfoList.stream().filter(l -> {
			JSONObject domainInfo = (JSONObject) l;
			return domainInfo.getString("namespace").equals( layerDefination.getLayerNamespace() );
		}).findFirst();
		if(!findFirst.isPresent()) {
			// With no matching entry the call fails before any HTTP request, asking for the base
			// to be applied for on the market first.
			throw new RuntimeException( String.format("请先到市场申请底座【%s】", layerDefination.getLayerNamespace()) );
		}
		JSONObject domainInfo = (JSONObject)findFirst.get();
		
		try(CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httpPost = new HttpPost(String.format("%s/doMain/add/DoMainBase", MarketUtil.baseUrl));
			//添加cookie
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset( Charset.forName("UTF-8") );

			builder.addBinaryBody("file", pedestalPackFile);
			
			ContentType contentType = ContentType.create("text/plain" , Charset.forName("UTF-8"));
			builder.addTextBody("content", versionInfo, contentType);
			builder.addTextBody("doMain", domainInfo.getString("doMain"), contentType);
			// The id is read from the entry's "domainId" key but sent as the "doMainId" form
			// field.
			builder.addTextBody("doMainId", domainInfo.getString("domainId"), contentType);
			// isTrial goes out with the default content type, unlike the other text parts of this
			// form.
			builder.addTextBody("isTrial", trial.toString());
			
			httpPost.setEntity(builder.build());
			
			try(
				CloseableHttpResponse response = httpClient.execute(httpPost);
			){
				// The response is handled exactly as in doUploadFile: the status must be 200 and
				// errcode must be 0 or absent.
				if(response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("文件上传错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				String jsonString = IOUtils.toString(entity.getContent(), "utf-8");
				JSONObject jsonObject = JSONObject.parseObject(jsonString);
				if(jsonObject.getIntValue("errcode") != 0) {
					log.warn("文件上传错误：" + jsonObject.toJSONString());
					throw new RuntimeException("文件上传错误：" + jsonObject.getString("errmsg"));
				}
			} catch (IOException e) {
				throw new RuntimeException("文件上传错误", e);
			}
		}catch (IOException e) {
			throw new RuntimeException("文件上传错误", e);
		}
	}
}
