/*
 * Serves items held by ResourceManager over HTTP, and lists the item names under a path as JSON.
 * GET and POST send "/list" to listResource and every other path to serveResource. HEAD goes to
 * serveResource with the body suppressed unless the request is an include. A request with no
 * UserSession is refused unless its path info fully matches one of the regex patterns registered
 * through addPublicReadPolicyPath, which are kept in static state shared by all instances.
 */
package dravedor.erp.framework.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ResourceServlet extends HttpServlet {
	
	private static final Logger log = Logger.getLogger(ResourceServlet.class);
	
	/**
	 * One formatter is shared by all request threads, and SimpleDateFormat is not thread-safe, so
	 * every use below locks on it.
	 */
	protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
	
	/**
	 * Holds regex patterns, matched with String.matches against the whole path info, whose
	 * resources can be read without a session; entries are added only through
	 * addPublicReadPolicyPath.
	 */
	private static List<String> publicReadPolicyPaths = new java.util.ArrayList<String>() ;
	
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		// Only an exact match counts: "/list/" or "/list/x" fall through and are served as
		// resources.
		if ( "/list".equals(request.getPathInfo()) ) {
			listResource(request, response);
			return;
		}
		
		serveResource(request, response, true);
    }
	
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		this.doGet(request, response);
	}
	
    protected void doHead(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
    	// A HEAD request sends headers only, except when this servlet runs inside a
    	// RequestDispatcher include, where the body is written as for GET.
    	boolean serveContent = DispatcherType.INCLUDE.equals(request.getDispatcherType());
		serveResource(request, response, serveContent);
    }
	
	private void serveResource(HttpServletRequest request,HttpServletResponse response,boolean content ) throws IOException, ServletException {	
		boolean serveContent = content;
		String path = request.getPathInfo();
		
		if ( UserSession.current() == null ) {
			// An anonymous request passes only when at least one pattern matches the entire path;
			// for example "/public/.*" admits "/public/logo.png" but not "/x/public/logo.png".
			if ( publicReadPolicyPaths == null || publicReadPolicyPaths.stream().filter( pathPolicy -> {
				return path.matches(pathPolicy);
			}).count() == 0 ) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.getOutputStream().write(
						String.format("%s 资源文件%s不支持匿名访问", HttpServletResponse.SC_FORBIDDEN, request.getRequestURI().substring(request.getContextPath().length()) ).getBytes() );
				return;
			}
		}
		
		ResourceManager resourceManager = ObjectContainer.getInstance( ResourceManager.class );
		if ( !resourceManager.exists(path) ) {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
			response.getOutputStream().write(
					String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes() );
			return;
		}
		
		Collection<ResourceItem> listItems = resourceManager.listItems(path, false);
		if ( listItems.isEmpty() ) {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
			response.getOutputStream().write(
					String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes() );
			return;
		}
		
		// Only the first listed item is served, so which one is chosen depends on the order of the
		// collection ResourceManager returns.
		ResourceItem resourceItem = listItems.stream().findFirst().get();
			
		String contentType = getServletContext().getMimeType(resourceItem.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        long contentLength = resourceItem.size();
        // A size of zero or less still sends the headers below but turns off the body copy.
        if(contentLength > 0){
        	 if (contentLength < Integer.MAX_VALUE) {
                 // Set the Content-Length header for files less than 2GB.
                 // Using setContentLength(int) is preferable since it avoids
                 // string conversion and possible allocation.
                 response.setContentLength((int) contentLength);
             } else {
                 // Set the header manually all other times.
                 response.setHeader("content-length", "" + contentLength);
             }
        }else{
        	serveContent = false;
        }
        
        // The ETag joins size and modification time, so it changes when either changes; a
        // 1024-byte item modified at epoch millis 5000 gives "T-1024-5000".
        response.setHeader("ETag", String.format("T-%s-%s", resourceItem.size(), resourceItem.lastModified()) );
        
		synchronized ( format ) {
			response.setHeader("Last-Modified", format.format(new Date(resourceItem.lastModified())));
		}
		
		ServletOutputStream ostream = null;
        PrintWriter writer = null;
        if (serveContent) {
        	  // Trying to retrieve the servlet output stream
            try {
                // getOutputStream throws IllegalStateException if getWriter was already used on
                // this response, for example by an including page.
                ostream = response.getOutputStream();
            } catch (IllegalStateException e) {
            	// If it fails, we try to get a Writer instead if we're
                // trying to serve a text file
                if ( (contentType == null)
                        || (contentType.startsWith("text"))
                        || (contentType.endsWith("xml"))
                        || (contentType.contains("/javascript")) ) {
                    writer = response.getWriter();
                } else {
                    throw e;
                }
            }
            // Trying to set the response buffer size
            try{
            	 // setBufferSize is refused once content has been written or the response
            	 // committed, and the copy works either way, so that failure is swallowed.
            	 response.setBufferSize(2048);
            }catch(IllegalStateException e){
            	// Ignore
            }
        
            try (InputStream istream = resourceManager.getItemStream( resourceItem.getPath() )){
            	if (ostream != null) {
                    byte bytes[] = new byte[2048];
                    int length = -1;
                    while ( (length = istream.read(bytes)) != -1) {
                        ostream.write(bytes,0,length);
                    }
                }  else if (writer != null) {
                	// No charset is passed, so bytes are decoded with the platform default charset
                	// before being written as characters.
                	InputStreamReader reader = new InputStreamReader(istream);
                    char buffer[] = new char[2048];
                    int length = buffer.length;
                    while ( (length = reader.read(buffer)) != -1) {
                        writer.write(buffer,0,length);
                    }
                }
            } 
        }
	}
	
	/**
	 * Always answers with HTTP 200 and a UTF-8 JSON body. Failures are reported as errcode 403
	 * when there is no session, or 404 when the path parameter is blank. Success keeps errcode 0
	 * and adds a data array of item names.
	 */
	private void listResource(HttpServletRequest request,HttpServletResponse response) throws IOException {
		JSONObject resultJson = new JSONObject();
		resultJson.put("errcode", 0);
		resultJson.put("errmsg", "");
		
		if ( UserSession.current() == null ) {
			resultJson.put("errcode", 403);
			resultJson.put("errmsg", "获取资源列表失败：当前请求未登录");
		} else {
			String resourcePath = request.getParameter("path");
			if ( StringUtils.isBlank(resourcePath) ) {
				resultJson.put("errcode", 404);
				resultJson.put("errmsg", "获取资源列表失败：资源路径为空");
			} else {
				JSONArray resourceArrays = new JSONArray();
				
				Collection<ResourceItem> listItems = ObjectContainer.getInstance( ResourceManager.class ).listItems(resourcePath, false);
				// Only each item's name is returned, not its path.
				listItems.forEach( resourceItem -> resourceArrays.add( resourceItem.getName() ) );
				
				resultJson.put("data", resourceArrays);
			}
		}
		
		response.setContentType("application/json;charset=utf-8");
		ServletOutputStream ostream = response.getOutputStream();
		ostream.write( resultJson.toJSONString().getBytes("UTF-8"));
		ostream.flush();
	}
	
	/**
	 * Synchronized on the class so that concurrent registrations do not corrupt the list; blank
	 * and already-present patterns are ignored.
	 */
	static synchronized void addPublicReadPolicyPath(String path) {
		if ( !StringUtils.isBlank(path) && !publicReadPolicyPaths.contains(path) ) {
			publicReadPolicyPaths.add(path);
		}
	}

}
