/*
 * Flattens XML into a JSON array: each of the root's first ten child elements becomes one object
 * that maps its own child elements' names to their text, and a later duplicate name overwrites an
 * earlier one. Any read or parse failure is printed, and whatever was collected so far, often an
 * empty array, is returned instead of thrown.
 */
package dravedor.gdt.ai.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlToJsonConverter {

	public static JSONArray xmlToJson(String xml) {
		JSONArray jsonArray = new JSONArray();
		try {
			// 创建一个新的 SAX 解析器
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体和外部 DTD
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// 解析 XML 文档
			Document document = reader.read(xml);
			// 获取根元素
			Element root = document.getRootElement();

			// 遍历根元素的子元素（例如 item），最多 10 个
			List<Element> elements = root.elements();
			// Math.min caps the loop, so a root with 15 children yields 10 objects and one with 3
			// yields 3.
			for (int i = 0; i < Math.min(10, elements.size()); i++) {
				Element element = elements.get(i);
				JSONObject jsonObject = new JSONObject();
				// 遍历 item 元素的子元素
				List<Element> subElements = element.elements();
				for (Element subElement : subElements) {
					jsonObject.put(subElement.getName(), subElement.getText());
				}
				jsonArray.add(jsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

}
