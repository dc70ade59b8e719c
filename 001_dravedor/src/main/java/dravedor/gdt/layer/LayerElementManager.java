/*
 * Maps a type or method in a layer package to the element to show for it across layers. For a type
 * outside the highest layer, it builds the hosting layer's fully qualified name and looks it up in
 * the same project, which may give null. For a public or protected method, it asks the entity
 * manager which layer hosts the entity, then walks down from that layer through each lower layer,
 * rebuilding the type name for each layer. It returns the first method there with the same name
 * and matching parameter simple names, or else the original method. Managers come from
 * ObjectContainer, and JavaModelException propagates to the caller.
 */
package dravedor.gdt.layer;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.gdt.util.LayerUtil;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class LayerElementManager {
	public static IType getLayerElement(IType type) throws JavaModelException{
			if(LayerUtil.isLayerPackage(type.getPackageFragment().getElementName())){
				if(!LayerUtil.isHostingHighestLayer(type.getFullyQualifiedName())){
					String  hostingLayerName = LayerUtil.getHostingLayerFullyQualifiedName(type.getFullyQualifiedName());
					type = type.getJavaProject().findType(hostingLayerName);
				}
			}
		
		
		return type;
	}
	
	public static IMethod getLayerElement(IMethod method)throws JavaModelException{
		IType type = method.getDeclaringType();
		if(LayerUtil.isLayerPackage(type.getPackageFragment().getElementName())){
			if(!LayerUtil.isHostingHighestLayer(type.getFullyQualifiedName())){
				if(Flags.isPublic(method.getFlags()) || Flags.isProtected(method.getFlags())){
					String fullyQualifiedName = type.getFullyQualifiedName();
					
					String methodName = method.getElementName();
					String[] parameterTypes = method.getParameterTypes();
					LayeredGOTEntityManager elementManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
					EntityType elementType = LayerUtil.getEntityType(fullyQualifiedName);
					String entityName = LayerUtil.getEntityName(fullyQualifiedName);
					String containingLayer = elementManager.getEntityHostingLayer(elementType,entityName );
					LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
					LayerDefination currentLayer = layerManager.getLayer(containingLayer);
					// The solution prefix is everything before ".layers.", so "a.b.layers.x.pkg.C"
					// gives "a.b".
					String solutionName = fullyQualifiedName.substring(0,fullyQualifiedName.indexOf(".layers."));
					
					// For the "ext" layer, the solution comes from the plugin named by the entity
					// name up to its last dot; if no plugin is registered, the default prefix is
					// kept.
					if(containingLayer.equals("ext")){
						String pluginName = entityName.substring(0,entityName.lastIndexOf("."));
						SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
						SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(pluginName);
						if(solutionPluginDefinition != null){
							solutionName = solutionPluginDefinition.getSolutionName();
						}
					}
					while(currentLayer != null){
						// Adding 8 skips the length of ".layers.", which leaves "<layer>.<rest>".
						String subFullQualifieldName = fullyQualifiedName.substring(fullyQualifiedName.indexOf(".layers.") + 8);
						
						// The layer segment is replaced with the current layer's name, so
						// "a.b.layers.x.pkg.C" under layer "y" becomes solutionName +
						// ".layers.y.pkg.C"; the prefix is rebuilt each pass, so reassigning the
						// name does not compound.
						fullyQualifiedName = solutionName + ".layers." + currentLayer.getLayerName() + subFullQualifieldName.substring(subFullQualifieldName.indexOf('.'));
						type = method.getJavaProject().findType(fullyQualifiedName);
						if(type != null){
							IMethod[] methods = type.getMethods();
							for (IMethod tempMethod : methods) {
								String[] tempMethodParameterTypes = tempMethod.getParameterTypes();
								if(methodName.equals(tempMethod.getElementName()) 
										&& parameterTypes.length == tempMethodParameterTypes.length){
									boolean same = true;
									for(int i = 0;i< parameterTypes.length;i++){
										// Parameters are compared by the simple names of their
										// readable forms, so an unresolved "QString;" matches a
										// resolved "Ljava.lang.String;". Overloads that differ
										// only in a parameter type's package are not told apart.
										String pStr = Signature.toString(parameterTypes[i]);
										String pTempStr = Signature.toString(tempMethodParameterTypes[i]);
										if(!Signature.getSimpleName(pTempStr).equals(Signature.getSimpleName(pStr))){
											same = false;
											break;
										}
									}
									if(same){
										return tempMethod;
									}
									
								}
							}
						}
						String lowerLayer = currentLayer.getLowerLayer();
						// The sentinel lower-layer name ends the walk with the original method;
						// the loop also ends if getLayer returns null.
						if("Dravedor_ERP_No_More_Layer".equals(lowerLayer)){
							return method;
						}
						
						currentLayer = layerManager.getLayer(lowerLayer);
					}
				}
				
			}
		}
		return method;
	}
}
