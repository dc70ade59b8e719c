package dravedor.designer.got.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

/**
 * GOT实体（实体XML的根元素），以VTD-XML解析
 */
public class EntityNode extends GOTNode {

	EntityNode(VTDNav nav) {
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

	/**
	 * 实体类型，与根元素名称一致
	 */
	public EntityType getEntityType() {
		return EntityType.valueOf(getNodeType());
	}

	/**
	 * 按XPath选取第一个节点，不存在时返回null
	 */
	public GOTNode selectSingleNode(String xpath) {
		List<VTDNav> navs = select(xpath, true);
		return navs.isEmpty() ? null : new GOTNode(navs.get(0));
	}

	/**
	 * 按XPath选取Property节点，如"//Property[@refentityid]"
	 */
	public List<NodeProperty> selectPropertys(String xpath) {
		List<NodeProperty> propertys = new ArrayList<>();
		for (VTDNav property : select(xpath, false)) {
			propertys.add(new NodeProperty(property));
		}
		return propertys;
	}

	/**
	 * 实体的dom4j元素（独立的文档）
	 */
	public Element toElement() {
		return FileUtils.parseStringToDocument(dumpFragment()).getRootElement();
	}
}
