/*
 * Streams files from the framework's temporary directory back to the client over GET, addressed by
 * the request path info. A blank path is refused with 404. A request with no UserSession is
 * refused with 403 when its path matches none of the regex patterns in ignorePaths. The resolved
 * file must lie inside the temporary directory and be a regular file. Its MIME type, length, ETag
 * and Last-Modified headers are then set before the bytes are copied out.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 临时文件访问Servlet
 *
 */
public class TemporaryResourceServlet extends HttpServlet {
	
	/**
	 * Shared across request threads and not thread-safe, so every use locks on it.
	 */
	protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);

    /**
     * Holds regex patterns, matched against the full path info, that exempt a request from the
     * session check; it is package-private so other code in this package can fill it.
     */
    static List<String> ignorePaths = new java.util.ArrayList<String>() ;

    protected void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		serveResource(request, response, true);
    }

	private void serveResource(HttpServletRequest request,HttpServletResponse response,boolean content ) throws IOException, ServletException {
		boolean serveContent = content;
		String path = request.getPathInfo();
		// This is checked before authentication, so a request with no path info gets 404 even when
		// anonymous.
		if ( StringUtils.isBlank(path) ) {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
			response.getOutputStream().write(
					String.format("%s 资源文件路径错误：%s", HttpServletResponse.SC_NOT_FOUND,
							request.getRequestURI().substring(request.getContextPath().length())).getBytes());
			return;
		}
		
		if ( UserSession.current() == null ) {
			if ( ignorePaths == null || ignorePaths.stream().filter( pathPolicy -> {
				return path.matches(pathPolicy);
			}).count() == 0 ) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.getOutputStream().write(
						String.format("%s 资源文件%s不支持匿名访问", HttpServletResponse.SC_FORBIDDEN, request.getRequestURI().substring(request.getContextPath().length()) ).getBytes() );
				return;
			}
		}
		
		// The path info is resolved against the temp directory, so "/a/b.txt" names b.txt inside
		// its subfolder a.
		File readBuffFile = new File( FrameworkEnvironment.getTmpDir() , path );
		
		// Only files inside the temporary directory may be served
		String tmpDirPath = new File( FrameworkEnvironment.getTmpDir() , "" ).getCanonicalPath() + File.separator;
		
		// Canonicalizing resolves ".." segments, so "/../conf/x" lands outside the prefix and gets
		// the same 404 as a missing file or a directory.
		if ( !readBuffFile.getCanonicalPath().startsWith( tmpDirPath ) || !readBuffFile.exists() || !readBuffFile.isFile() ) {
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
			response.getOutputStream().write(
					String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes() );
			return;
		}
		
		String contentType = getServletContext().getMimeType(readBuffFile.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        long contentLength = readBuffFile.length();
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
        	// An empty file still gets its headers, but the body copy is skipped.
        	serveContent = false;
        }
        
        response.setHeader("ETag", String.format("T-%s-%s", readBuffFile.length(), readBuffFile.lastModified()) );
        
		synchronized ( format ) {
			response.setHeader("Last-Modified", format.format(new Date(readBuffFile.lastModified())));
		}
		
		ServletOutputStream ostream = null;
        PrintWriter writer = null;
        if (serveContent) {
        	  // Trying to retrieve the servlet output stream
            try {
                // This throws IllegalStateException if getWriter was already called on the
                // response. Text-like types then fall back to the writer, and any other type
                // rethrows.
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
            	 response.setBufferSize(2048);
            }catch(IllegalStateException e){
            	// Ignore
            }
        
            // The stream is closed by try-with-resources even when a write to the client fails
            // partway.
            try (InputStream istream = new FileInputStream( readBuffFile )){
            	if (ostream != null) {
                    byte bytes[] = new byte[2048];
                    int length = -1;
                    while ( (length = istream.read(bytes)) != -1) {
                        ostream.write(bytes,0,length);
                    }
                }  else if (writer != null) {
                	// No charset is given, so the file is decoded with the platform default
                	// charset before being written.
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

}
