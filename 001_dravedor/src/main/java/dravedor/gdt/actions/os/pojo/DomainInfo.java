/*
 * Holds one domain's identity, per-layer versions, namespaces and names, and the solutions it
 * owns, each with its plugins, all filled from a remote service over HTTP. A caller sets the
 * domain id, token and service address, then calls loadDomainInfo. That method sends two POST
 * requests. The first copies fields from the domain-list entry whose pathName equals the domain
 * id, and the second fetches details for that id and rebuilds the solution list. A non-200 status,
 * a non-zero response code or an IO failure ends in a RuntimeException, and any fields already set
 * stay as they are.
 */
package dravedor.gdt.actions.os.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 域信息
 *
 */
public class DomainInfo {
	
	/**
	 * 域ID
	 */
	private String domainId;
	
	/**
	 * 域名称
	 */
	private String domainName;
	
	/**
	 * Set by loadDomainInfo from the matching domain-list entry's sysVersion key; objVersion,
	 * inyVersion and entVersion follow the same pattern for their layers.
	 */
	private String sysVersion;
	
	private String objVersion;
	
	private String inyVersion;
	
	private String entVersion;
	
	/**
	 * Filled from the detail response's domainNameSys key. The NameSpace fields read the
	 * domainName* keys and the *Name fields below read the domainNamespace* keys.
	 */
	private String sysNameSpace;
	
	private String objNameSpace;
	
	private String inyNameSpace;
	
	private String entNameSpace;
	
	private String sysName;
	
	private String objName;
	
	private String inyName;
	
	private String entName;
	
	/**
	 * 框架版本
	 */
	private String frameworkVersion;
	
	/**
	 * 域所拥有的解决方案列表
	 */
	private List<SolutionInfo> solutions= new ArrayList<>() ;
	
	/**
	 * Sent as the "token" request header on both requests in loadDomainInfo.
	 */
	private String token;
	
	/**
	 * May be stored without a scheme; getOsURL adds one when it is read.
	 */
	private String osURL;
	
	/**
	 * Copied from the matching domain-list entry's state key.
	 */
	private String state;
	
	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(String objVersion) {
		this.objVersion = objVersion;
	}

	public String getInyVersion() {
		return inyVersion;
	}

	public void setInyVersion(String inyVersion) {
		this.inyVersion = inyVersion;
	}

	public String getEntVersion() {
		return entVersion;
	}

	public void setEntVersion(String entVersion) {
		this.entVersion = entVersion;
	}
	
	public List<SolutionInfo> getSolutions() {
		return solutions;
	}

	/**
	 * Appends with no duplicate check; loadDomainInfo empties the list before it adds the loaded
	 * solutions.
	 */
	public void addSolution(SolutionInfo solution) {
		this.solutions.add(solution);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOsURL() {
		if(!this.osURL.startsWith("http://") && !this.osURL.startsWith("https://")){
			return new StringBuilder().append("http://").append(this.osURL).toString();
		}
		return this.osURL;
	}

	public void setOsURL(String osURL) {
		this.osURL = osURL;
	}
	
	public String getSysNameSpace() {
		return sysNameSpace;
	}

	public void setSysNameSpace(String sysNameSpace) {
		this.sysNameSpace = sysNameSpace;
	}

	public String getObjNameSpace() {
		return objNameSpace;
	}

	public void setObjNameSpace(String objNameSpace) {
		this.objNameSpace = objNameSpace;
	}

	public String getInyNameSpace() {
		return inyNameSpace;
	}

	public void setInyNameSpace(String inyNameSpace) {
		this.inyNameSpace = inyNameSpace;
	}

	public String getEntNameSpace() {
		return entNameSpace;
	}

	public void setEntNameSpace(String entNameSpace) {
		this.entNameSpace = entNameSpace;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getInyName() {
		return inyName;
	}

	public void setInyName(String inyName) {
		this.inyName = inyName;
	}

	public String getEntName() {
		return entName;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * Requires domainId, token and osURL to be set. Both requests are sent in order on one client,
	 * which is closed when the outer try ends.
	 */
	public void loadDomainInfo(){
		// Starts from an empty list so that calling this method again replaces the solutions
		// rather than adding to them.
		this.solutions = new ArrayList<>();
		JSONArray domainList = new JSONArray();
		try(CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httpPost = new HttpPost(new StringBuilder(getOsURL()).append("/DravedorOS/DomainManage/doMainInfo").toString());
			// Only the connect timeout (5000 ms) is configured, and the same config is reused for
			// the second request.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();//设置连接超时时间
			httpPost.setConfig(requestConfig);
			httpPost.addHeader("token", token);
			try(CloseableHttpResponse response = httpClient.execute(httpPost);){
				// Any status other than 200 throws, with the numeric HTTP code in the message.
				if(response.getStatusLine().getStatusCode() == 200){
		        	HttpEntity entity = response.getEntity();
			        String responseResult = EntityUtils.toString(entity, "utf-8");
			        JSONObject responseResultTemp = JSONObject.parseObject(responseResult);
			        // The body carries its own result code, where 0 means success; for any other
			        // value the service's errmsg goes into the exception.
			        if(responseResultTemp.getIntValue("code") != 0){
			        	String msg = new StringBuilder().append("域信息获取异常：").append(responseResultTemp.getString("errmsg")).toString();
			        	throw new RuntimeException(msg);
			        }else{
			        	domainList = responseResultTemp.getJSONArray("result");
			        }
		        }else{
		        	throw new RuntimeException(new StringBuilder().append("网络请求错误, http code=").append(response.getStatusLine().getStatusCode()).toString());
			    }
			}
			// The first entry whose pathName equals domainId wins. If none matches, the name,
			// versions, state and framework version keep their previous values.
			Optional<Object> findFirst = domainList.stream().filter(item->{
				JSONObject domainObj = (JSONObject) item;
				return domainObj.getString("pathName").equals(this.domainId);
			}).findFirst();
			if(findFirst.isPresent()){
				JSONObject domain = (JSONObject)findFirst.get();
				// The service spells this key "doMainName".
				this.setDomainName(domain.getString("doMainName"));
				this.setSysVersion(domain.getString("sysVersion"));
				this.setObjVersion(domain.getString("objVersion"));
				this.setInyVersion(domain.getString("inyVersion"));
				this.setEntVersion(domain.getString("entVersion"));
				this.setState(domain.getString("state"));
				this.setFrameworkVersion(domain.getString("frameworkVersion"));
			}
			
			// The detail request reuses the same client, timeout config and token header.
			httpPost = new HttpPost(new StringBuilder(getOsURL()).append("/DravedorOS/DomainManage/doMainDetail").toString());
			httpPost.setConfig(requestConfig);
			httpPost.addHeader("token", token);
			List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>(); 
			// The domain id travels as the form field "doMain", URL-encoded as UTF-8 in the
			// request body.
			params.add(new BasicNameValuePair("doMain", domainId));
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			try(CloseableHttpResponse response = httpClient.execute(httpPost);){
				if(response.getStatusLine().getStatusCode() == 200){
		        	HttpEntity entity = response.getEntity();
			        String responseResult = EntityUtils.toString(entity, "utf-8");
			        JSONObject responseResultTemp = JSONObject.parseObject(responseResult);
			        if(responseResultTemp.getIntValue("code") != 0){
			        	String msg = new StringBuilder().append("域信息获取异常：").append(responseResultTemp.getString("errmsg")).toString();
			        	throw new RuntimeException(msg);
			        }else{
			        	JSONObject domainDetail = responseResultTemp.getJSONObject("result");
			        	setSysNameSpace(domainDetail.getString("domainNameSys"));
			        	setObjNameSpace(domainDetail.getString("domainName"));
			        	setInyNameSpace(domainDetail.getString("domainNameIny"));
			        	setEntNameSpace(domainDetail.getString("domainNameEnt"));
			        	// The *Name fields take their values from the domainNamespace* keys.
			        	setSysName(domainDetail.getString("domainNamespaceSys"));
			        	setObjName(domainDetail.getString("domainNamespace"));
			        	setInyName(domainDetail.getString("domainNamespaceIny"));
			        	setEntName(domainDetail.getString("domainNamespaceEnt"));
			        	// Each app in the response becomes one SolutionInfo, in response order,
			        	// and every entry in that app's plugins array becomes a PluginInfo
			        	// attached to it.
			        	JSONArray apps = domainDetail.getJSONArray("apps");
			        	for (int i =0;i<apps.size();i++) {
			        		JSONObject appInfo = apps.getJSONObject(i);
			        		SolutionInfo solutionInfo = new SolutionInfo();
			        		solutionInfo.setAppId(appInfo.getString("appId"));
			        		solutionInfo.setAppName(appInfo.getString("appName"));
			        		solutionInfo.setVersion(appInfo.getString("version"));
			        		solutionInfo.setExtVersion(appInfo.getString("extensionVersion"));
			        		JSONArray plugins = appInfo.getJSONArray("plugins");
			        		for (int j =0;j<plugins.size();j++) {
			        			JSONObject plugin = plugins.getJSONObject(j);
			        			PluginInfo pluginInfo = new PluginInfo();
			        			pluginInfo.setPluginId(plugin.getString("pluginId"));
			        			pluginInfo.setPluginName(plugin.getString("name"));
			        			pluginInfo.setVersion(plugin.getString("version"));
			        			solutionInfo.addPlugin(pluginInfo);
			        		}
			        		this.addSolution(solutionInfo);
			        	}
			        }
		        }else{
		        	throw new RuntimeException(new StringBuilder().append("网络请求错误, http code=").append(response.getStatusLine().getStatusCode()).toString());
			    }
			}
		} catch (IOException e) {
			// Only IOExceptions from the client, the requests or reading a body are wrapped here.
			// The RuntimeExceptions thrown above pass through unchanged after the resources close.
			throw new RuntimeException("域列表获取异常", e);
		}
	}
}
