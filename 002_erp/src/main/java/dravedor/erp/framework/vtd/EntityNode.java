package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ximpleware.AutoPilot;
import com.ximpleware.ParseException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

/**
 * GOT实体（实体XML文件的根元素），以VTD-XML解析
 */
public class EntityNode extends GOTNode {

	private EntityNode(VTDNav nav) {
		super(nav);
	}

	public static EntityNode parse(byte[] xmlBytes) {
		VTDGen gen = new VTDGen();
		gen.setDoc(xmlBytes);
		try {
			gen.parse(false);
		} catch (ParseException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析GOT实体XML错误", e);
		}
		return new EntityNode(gen.getNav());
	}

	public static EntityNode parse(String xml) {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	public static EntityNode parse(File entityFile) {
		try {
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
		VTDNav navigator = nav.cloneNav();
		AutoPilot autoPilot = new AutoPilot(navigator);
		try {
			autoPilot.selectXPath(xpath);
			while (autoPilot.evalXPath() != -1) {
				nodes.add(new GOTNode(navigator.cloneNav()));
			}
		} catch (VTDException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT实体%s选取节点%s错误", getId(), xpath), e);
		}
		return nodes;
	}
}
