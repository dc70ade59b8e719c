/*
 * Wraps an app-market web service for the plugin. It logs in with the account and password stored
 * as JSON in the "g3.market" preference, caches the session cookie, and sends that cookie with
 * each request. Each request method opens its own default HttpClient and throws a RuntimeException
 * on any status other than 200. It parses the body as JSON and returns null when "errcode" is
 * nonzero; login is the one case that throws instead. Each request method calls getCookie first,
 * so login happens lazily on first use or after the stored account changes.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public class MarketUtil {
	/**
	 * Can be overridden with the system property dravedor.market.url; request paths are appended
	 * to it.
	 */
	public static String baseUrl = System.getProperty("dravedor.market.url", "http://www.appmarket.example:55008/web");
	/**
	 * Shared static session cookie, holding the value of the first Set-Cookie header from the
	 * latest successful login.
	 */
	public static String cookie = null;
	/**
	 * Returns true only when a username is stored and getCookie yields a nonblank cookie. This may
	 * trigger a network login, and any failure during it becomes false.
	 */
	public static boolean isAvailable() {
		if(StringUtils.isBlank(getUserAccount())) {
			return false;
		}
		try {
			return StringUtils.isNotBlank(getCookie());
		}catch(Exception e) {

		}
		return false;
	}
	/**
	 * Posts postBody as UTF-8 JSON and returns the "content" string. Any failure, including the
	 * non-200 exception thrown inside, is rewrapped in a new RuntimeException.
	 */
	public static String fetchBetaVersion(JSONObject postBody) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(String.format("%s//appuser/fetchBetaVersion", baseUrl));
			post.addHeader("Cookie", getCookie());
			post.setHeader("Content-type", "application/json");
			StringEntity se = new StringEntity(postBody.toJSONString(), "UTF-8");
			post.setEntity(se);
			try (CloseableHttpResponse response = httpClient.execute(post)) {
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
				if(json.getIntValue("errcode")!=0) {
					return null;
				}
				return json.getString("content");
			}
		}catch(Exception e) {
			throw new RuntimeException("获取Beta版本号时出现异常", e);
		}
	}
	public static JSONArray loadDomainInfo(String type) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(String.format("%s/developer/devResourceList", baseUrl));
			post.addHeader("Cookie", getCookie());
			
			// The request fixes isTrial to "false" and type to "layer", and adds the experience
			// code as trailCode (blank when none is stored).
			JSONObject obj = new JSONObject();
			obj.put("isTrial", "false");
			obj.put("doMain", type);
			obj.put("trailCode", MarketUtil.getExperienceCode());
			obj.put("type", "layer");
			
			StringEntity se = new StringEntity(obj.toJSONString(), "utf-8");
			post.setEntity(se);
			try (CloseableHttpResponse response = httpClient.execute(post)) {
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
				
				if(json.getIntValue("errcode")!=0) {
					return null;
				}
				// The result array is read from the key named by type, so type "x" returns
				// json["x"].
				return json.getJSONArray(type);
			}
		}catch(Exception e) {
			throw new RuntimeException("查询层类型时发生错误", e);
		}
	}
	/**
	 * Never returns null: a blank preference or a missing key both give "".
	 */
	public static String getExperienceCode() {
		String experienceCode = "";
		String data = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		if (StringUtils.isNotBlank(data)) {
			JSONObject jsObj = JSONObject.parseObject(data);
			experienceCode = jsObj.getString("experienceCode");

		}
		if(experienceCode == null) {
			return "";
		}
		return experienceCode;
	}
	/**
	 * Unlike getExperienceCode, returns null when the stored JSON has no "username" key, and ""
	 * only when the preference is blank.
	 */
	public static String getUserAccount() {
		String data = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String username = "";
		if(StringUtils.isNotBlank(data)) {
			JSONObject jsObj = JSONObject.parseObject(data);
			username = jsObj.getString("username");
		}
		return username;
	}
	public static String getPassword() {
		String data = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String password = "";
		if(StringUtils.isNotBlank(data)) {
			JSONObject jsObj = JSONObject.parseObject(data);
			password = jsObj.getString("password");
		}
		return password;
	}
	/**
	 * Account used for the most recent login attempt; it is recorded before the request, so a
	 * failed attempt still updates it.
	 */
	private static String lastAccount = null;
	public static String getCookie() {
		if(StringUtils.isNotBlank(cookie)) {
			// The cached cookie is reused while the stored account is unchanged. A cookie assigned
			// while lastAccount is still null is also reused.
			if(lastAccount == null || lastAccount.equals(getUserAccount())){
				return cookie;
			}
			cookie = null;
		}
		final String userAccount = getUserAccount();
		final String password = getPassword();
		lastAccount = userAccount;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(baseUrl + "/account/login");

			// Only a 5-second connect timeout is configured here.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).// 设置连接主机服务超时时间
					build();
			post.setConfig(config);

			try {
				List<NameValuePair> parameters = new ArrayList<>();
				parameters.add(new BasicNameValuePair("userAccount", userAccount));
				parameters.add(new BasicNameValuePair("password", password));
				// Credentials are sent as a UTF-8 form body with the fields userAccount and
				// password.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
				post.setEntity(entity);

			} catch (UnsupportedEncodingException e1) {
			}

			try (CloseableHttpResponse response = httpClient.execute(post)) {
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
				// A rejected login throws rather than returning null. Because it is not an
				// IOException, this exception and the non-200 one escape without the outer
				// wrapper.
				if(json.getIntValue("errcode") != 0) {
					throw new RuntimeException("账号校验错误：" + json.getString("errmsg"));
				}
				
				Header header = response.getFirstHeader("Set-Cookie");
				cookie  = header.getValue();
			}
		} catch (IOException e) {
			throw new RuntimeException("应用市场登录校验错误", e);
		}
		return cookie;
	}
	
	/**
	 * Lists active plugins filtered by info=appId, then returns the AppPluginId of the first entry
	 * whose AppId and PluginNameSpace match both arguments. Returns null on a nonzero errcode or
	 * when nothing matches.
	 */
	public static String getAppPluginId(String appId, String NameSpace) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet get = new HttpGet(String.format("%s/appuser/PluginlistNew?isActive=true&aboutMe=false&info=%s&", baseUrl, appId));
			get.addHeader("Cookie", getCookie());
			try (CloseableHttpResponse response = httpClient.execute(get)) {
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				JSONObject json = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
				
				if(json.getIntValue("errcode")!=0) {
					return null;
				}
				JSONArray apps = json.getJSONArray("content");
				for(int i=0;i<apps.size();i++) {
					JSONObject app = apps.getJSONObject(i);
					String _appId = app.getString("AppId");
					if(_appId.equals(appId)) {
						String nameSpace = app.getString("PluginNameSpace");
						if(nameSpace.equals(NameSpace)){
							return app.getString("AppPluginId");
						}
					}
					
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件列表时发生错误", e);
		}
		return null;
	}
	/**
	 * Looks up doMain's array through loadDomainInfo and returns the domainId of the first entry
	 * whose "namespace" equals domainName. For example, domainName "a" matches an entry
	 * {namespace:"a", domainId:"7"} and returns "7"; otherwise the result is null.
	 */
	public static String getLayerDomainId(String doMain, String domainName) {
		JSONArray array = loadDomainInfo(doMain);
		if(array==null) {
			return null;
		}
		for(int i=0;i<array.size();i++) {
			JSONObject data = array.getJSONObject(i);
			String nameSpace = data.getString("namespace");
			if(domainName.equals(nameSpace)) {
				return data.getString("domainId");
			}
		}
		return null;

	}
	
}
