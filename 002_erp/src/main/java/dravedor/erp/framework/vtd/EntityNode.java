/*
 * Root-element view of an entity XML document. Each parse overload ends in GOTNode.parseNav, and
 * selectNodes wraps each XPath match in a plain GOTNode.
 */
package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ximpleware.VTDNav;

/**
 * GOT实体（实体XML文件的根元素），以VTD-XML解析
 */
public class EntityNode extends GOTNode {

	private EntityNode(VTDNav nav) {
		super(nav);
	}

	public static EntityNode parse(byte[] xmlBytes) {
		return new EntityNode(parseNav(xmlBytes));
	}

	public static EntityNode parse(String xml) {
		// Text is encoded as UTF-8 before parsing.
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	public static EntityNode parse(File entityFile) {
		try {
			// The whole file is read into memory, since parsing works on a byte array. A read
			// error becomes an ERPException carrying the file path.
			return parse(Files.readAllBytes(entityFile.toPath()));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取GOT实体文件%s错误", entityFile.getAbsolutePath()), e);
		}
	}

	/**
	 * 按XPath（相对实体根元素）选取节点，如"./TableFields/TableField"
	 */
	public List<GOTNode> selectNodes(String xpath) {
		List<GOTNode> nodes = new ArrayList<>();
		// Passing false collects all matches. An XPath that matches nothing yields an empty list.
		for (VTDNav node : select(xpath, false)) {
			nodes.add(new GOTNode(node));
		}
		return nodes;
	}
}
