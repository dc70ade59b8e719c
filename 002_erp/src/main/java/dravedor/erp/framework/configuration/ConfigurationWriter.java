/*
 * Writes a Configuration back to XML. A document is created with the given DOCTYPE, and its root
 * element takes the DOCTYPE's root name. Each top-level section is then added recursively with its
 * properties and subsections, and the result is pretty-printed to the file. This is the inverse of
 * what ConfigurationSection parses, with one difference. Within each element all property elements
 * are written before any subsections, so how they were interleaved in the source is not kept.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 配置输出：将配置写为XML文件（如按账套配置生成Hibernate配置文件）
 */
public class ConfigurationWriter {

	/**
	 * @param configuration 配置
	 * @param docType       {根元素名称, DTD publicId, DTD systemId}
	 * @param file          输出文件
	 */
	public void writeConfiguration(Configuration configuration, String[] docType, File file) {
		Document document = DocumentHelper.createDocument();
		// docType must hold at least three entries. Its first entry names both the DOCTYPE root
		// and the root element added next.
		document.addDocType(docType[0], docType[1], docType[2]);
		Element root = document.addElement(docType[0]);
		// Configuration holds no root-level properties, so only sections appear under the root.
		for (ConfigurationSection section : configuration.getSections()) {
			writeSection(root, section);
		}

		// The stream is closed by try-with-resources. Any IOException is wrapped in ERPException
		// with the file's path.
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			// The writer is flushed so that its buffered output reaches the stream before it is
			// closed.
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入配置文件%s错误", file.getAbsolutePath()), e);
		}
	}

	private void writeSection(Element parent, ConfigurationSection section) {
		Element element = parent.addElement(section.getName());
		for (Map.Entry<String, String> property : section.getProperties().entrySet()) {
			// Each property becomes a property element, with the key as its name attribute and the
			// value as its text.
			element.addElement("property").addAttribute("name", property.getKey()).setText(property.getValue());
		}
		for (ConfigurationSection child : section.getSections()) {
			writeSection(element, child);
		}
	}
}
