/*
 * Redirects a hyperlink target to its counterpart in the hosting layer through
 * LayerElementManager, resolving types and methods there and returning any other element
 * unchanged. The static entry point uses one handler per call and falls back to the original
 * element when resolution gives null, and any error is logged and also falls back to the source
 * element.
 */
package dravedor.gdt.layer;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

public class HyperLinkHandler{
	private static Logger log = Logger.getLogger(HyperLinkHandler.class);
	private IJavaElement source;
	HyperLinkHandler(IJavaElement ele){
		this.source = ele;
	}
	public static IJavaElement computeLayerHyperlink(IJavaElement linkElement){
		HyperLinkHandler handler = new HyperLinkHandler(linkElement);
		IJavaElement target = handler.computeHyperlink();
		if(target != null){
			return target;
		}else{
			return linkElement;
		}
	}
	
	public IJavaElement computeHyperlink(){
		try {
			
			if(source instanceof IType){
				IType hostingLayerType = (IType)source;
				// This can be null when the hosting type is not found in the project;
				// computeLayerHyperlink turns that null back into the original element.
				return LayerElementManager.getLayerElement(hostingLayerType);
			}
			if(source instanceof IMethod){
				IMethod hostingLayerMethod = (IMethod)source;
				return LayerElementManager.getLayerElement(hostingLayerMethod);
			}
		} catch (Exception e) {
			log.error("Hyperlink Error",e);
		}
		return source;
	}
}
