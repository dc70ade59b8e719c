/*
 * Merges a plugin's copy of an entity XML into the application's entity element in place, walking
 * both trees together. combineEntity starts the recursion with the plugin root's modifiedLayer
 * flag. combine visits each source child and uses findCorrespondingElement to pair it with a
 * same-named target child. Each child is then appended as a copy, overwritten (attributes and text
 * for leaves) or merged recursively. Only the target tree changes; plugin elements are only read
 * or copied with createCopy.
 */
package dravedor.erp.framework.core.solution;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 应用实体与插件对该实体的修改的拟合：插件模型中以应用实体名称命名的实体Xml，
 * 其中插件新建的节点（createdLayer为plg）加入应用实体，插件修改的节点（modifiedLayer为plg）覆盖应用实体中的同一节点。
 * 有id属性的节点按id对应，Property等无id的节点按名称（及Name子元素）对应
 */
public class SolutionEntityCombiner {

	private static final String PLUGIN_LAYER = "plg";

	/**
	 * 将插件实体拟合到应用实体中（修改entityElement）
	 * 
	 * @param entityElement 应用（或扩展）实体的根元素
	 * @param pluginEntityElement 插件中同一实体的根元素
	 */
	public void combineEntity(Element entityElement, Element pluginEntityElement) {
		// The root has no parent to inherit from, so its own modifiedLayer decides whether its
		// attributes are copied and whether id-less children are taken from the plugin.
		combine(entityElement, pluginEntityElement, isModifiedInPlugin(pluginEntityElement));
	}

	@SuppressWarnings("unchecked")
	private void combine(Element target, Element source, boolean modified) {
		if (modified) {
			copyAttributes(target, source);
		}
		for (Element sourceChild : (List<Element>) source.elements()) {
			Element targetChild = findCorrespondingElement(target, sourceChild);
			if (targetChild == null) {
				// An unmatched child with an id is added only if it carries createdLayer plg. An
				// id-less child (such as a Property) has no layer marks of its own, so it follows
				// the parent's modified flag. For example, a new Property under an entity marked
				// modifiedLayer plg is appended.
				boolean childCreated = sourceChild.attribute("id") != null ? isCreatedInPlugin(sourceChild) : modified;
				if (childCreated) {
					target.add(sourceChild.createCopy());
				}
				continue;
			}

			// Matched children use the same rule: their own modifiedLayer if they have an id,
			// otherwise the parent's flag passed down.
			boolean childModified = sourceChild.attribute("id") != null ? isModifiedInPlugin(sourceChild) : modified;
			// Leaves take the plugin's attributes and text wholesale. Elements with subelements
			// are merged recursively, so target grandchildren that the plugin does not mention
			// survive.
			if (sourceChild.elements().isEmpty()) {
				if (childModified) {
					copyAttributes(targetChild, sourceChild);
					targetChild.setText(sourceChild.getText());
				}
			} else {
				combine(targetChild, sourceChild, childModified);
			}
		}
	}

	private boolean isModifiedInPlugin(Element element) {
		return PLUGIN_LAYER.equals(element.attributeValue("modifiedLayer"));
	}

	private boolean isCreatedInPlugin(Element element) {
		return PLUGIN_LAYER.equals(element.attributeValue("createdLayer"));
	}

	@SuppressWarnings("unchecked")
	private Element findCorrespondingElement(Element target, Element sourceChild) {
		String id = sourceChild.attributeValue("id");
		String name = sourceChild.elementText("Name");
		// Only target children with the same element name are candidates. With an id the match is
		// by id, otherwise by the text of the Name child. With neither, the first same-named child
		// matches. A source with an id never matches a target child without one.
		for (Element targetChild : (List<Element>) target.elements(sourceChild.getName())) {
			if (id != null) {
				if (id.equals(targetChild.attributeValue("id"))) {
					return targetChild;
				}
			} else if (name != null) {
				if (name.equals(targetChild.elementText("Name"))) {
					return targetChild;
				}
			} else {
				return targetChild;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void copyAttributes(Element target, Element source) {
		// addAttribute replaces an attribute with the same QName, so plugin values win, including
		// the layer markers themselves. Target attributes absent from the source are kept.
		for (Attribute attribute : (List<Attribute>) source.attributes()) {
			target.addAttribute(attribute.getQName(), attribute.getValue());
		}
	}
}
