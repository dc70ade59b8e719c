/*
 * Keeps form item definitions registered at runtime, grouped by form id, and splices them into the
 * form entities held by GOTManager. Each item goes into both the form's XML text and its parsed
 * FormDesign item list. registerFormItem checks that the form exists and that the name is not
 * already taken, injects the item at once, then records it in the shared map. Listeners added in
 * the constructor replay recorded definitions when a form, a solution or the whole model is
 * initialized. When a solution loads they call reInitForm; when it unloads they drop entries or
 * reinitialize forms.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.services.GOTService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FormItemRegistryImpl implements FormItemRegistry {
	private static Logger log = Logger.getLogger(FormItemRegistryImpl.class);
	/**
	 * Maps a form id to its top-level definitions in registration order; nested definitions are
	 * reached only through getChildFormItemDefinitions. Every listener and registerFormItem read
	 * and change this plain HashMap without locking.
	 */
	private Map<String /* formID */, List<FormItemDefinition>> formItemDefinitions;
	private Dom4jFormParser dom4jFormParser;

	public FormItemRegistryImpl() {
		formItemDefinitions = new HashMap<>();
		dom4jFormParser = new Dom4jFormParser();

		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeFormEvent>() {
			@Override
			public void onApplicationEvent(InitializeFormEvent event) {
				// The form is fetched before the containsKey check, so the lookup runs even when
				// no items are registered for that form.
				GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(event.getFormId());
				if (formItemDefinitions.containsKey(event.getFormId())) {
					formItemDefinitions.get(event.getFormId())
							.forEach(formItemDefinition -> injectFormItemToForm(formEntity, formItemDefinition));
				}
			}
		});

		// Only forms from the "app" layer whose id, minus its last dotted segment, equals the
		// solution name are re-injected. For example, form "sales.OrderForm" gives "sales" and
		// matches solution "sales".
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeSolutionEvent>() {
			@Override
			public void onApplicationEvent(InitializeSolutionEvent event) {
				ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Form).forEach(formEntity -> {
					if ("app".equals(formEntity.getCreatedLayer())) {
						String entitySolutionName = formEntity.getId().substring(0,formEntity.getId().lastIndexOf("."));
						if (event.getSolutionName().equals(entitySolutionName)) {
							if (formItemDefinitions.containsKey(formEntity.getId())) {
								formItemDefinitions.get(formEntity.getId()).forEach(formItemDefinition -> injectFormItemToForm((GOT_Form) formEntity, formItemDefinition));
							}
						}
					}
				});
			}
		});

		// Same as solution initialization, but every "app"-layer form with stored definitions is
		// re-injected, whatever solution it belongs to.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeGlobalEvent>() {
			@Override
			public void onApplicationEvent(InitializeGlobalEvent event) {

				ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Form).forEach(formEntity -> {
					if ("app".equals(formEntity.getCreatedLayer())) {
						if (formItemDefinitions.containsKey(formEntity.getId())) {
							formItemDefinitions.get(formEntity.getId()).forEach(formItemDefinition -> injectFormItemToForm((GOT_Form) formEntity, formItemDefinition));
						}
					}
				});
			}
		});

		// A form that still exists and has at least one definition whose getSolutionName equals
		// the loaded solution is reinitialized once, even when several of its definitions match;
		// ids with no form are skipped.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				Iterator<Map.Entry<String, List<FormItemDefinition>>> iterator = formItemDefinitions.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, List<FormItemDefinition>> entry = iterator.next();
					String formId = entry.getKey();
					GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
					if (formEntity != null) {
						boolean initForm = false;
						for (ListIterator<FormItemDefinition> it2 = formItemDefinitions.get(formId).listIterator(); it2.hasNext();) {
							FormItemDefinition formItemDefinition = it2.next();
							if (event.getSolutinName().equals(formItemDefinition.getSolutionName())) {
								initForm = true;
							}
						}
						if (initForm) {
							ObjectContainer.getInstance(GOTService.class).reInitForm(formId);
						}
					}
				}
			}
		});

		// There are three cases. If the form is gone, its entry is dropped when the id prefix
		// before the last dot is the unloaded solution; ids without a dot are kept. If the form is
		// in the "app" layer and belongs to that solution, the whole entry is dropped. Otherwise
		// only the definitions contributed by that solution are removed, and the form is
		// reinitialized.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				Iterator<Map.Entry<String, List<FormItemDefinition>>> iterator = formItemDefinitions.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, List<FormItemDefinition>> entry = iterator.next();
					String formId = entry.getKey();
					GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
					if (formEntity == null) {
						if (formId.lastIndexOf(".") != -1) {
							String namespace = formId.substring(0, formId.lastIndexOf("."));
							if (event.getSolutinName().equals(namespace)) {
								// Removing through the entry-set iterator keeps the iteration
								// valid while the map shrinks.
								iterator.remove();
							}
						}
					} else if ("app".equals(formEntity.getCreatedLayer())) {
						String solutionName = formId.substring(0,formId.lastIndexOf("."));
						if (event.getSolutinName().equals(solutionName)) {
							iterator.remove();
						}
					} else {
						boolean initForm = false;
						for (ListIterator<FormItemDefinition> it2 = formItemDefinitions.get(formId).listIterator(); it2.hasNext();) {
							FormItemDefinition formItemDefinition = it2.next();
							if (event.getSolutinName().equals(formItemDefinition.getSolutionName())) {
								// it2 walks the stored list itself, not a copy, so this removal
								// changes what later replays inject.
								it2.remove();
								initForm = true;
							}
						}
						if (initForm) {
							ObjectContainer.getInstance(GOTService.class).reInitForm(formId);
						}
					}
				}
			}
		});

	}

	@Override
	public void registerFormItem(FormItemDefinition formItemDefinition) {
		// A null definition fails here, before any lookup or change.
		Objects.requireNonNull(formItemDefinition, "注入FormItem失败，FormItemDefinition参数不允许为空");

		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formItemDefinition.getFormId());
		if (formEntity == null) {
			// An unknown form id throws; nothing is injected or recorded.
			throw new ERPException(ERPExceptionType.ERROR, String.format("注入FormItem错误，Form【id=%s】不存在", formItemDefinition.getFormId()));
		}
		
		if (formItemDefinitions.containsKey(formItemDefinition.getFormId())) {
			// This is a breadth-first walk over a copy, so polling never changes the stored list.
			// Children are queued, so names nested at any depth are compared. For example, with
			// stored A having child B, registering another B matches on the second poll.
			LinkedList<FormItemDefinition> queue = new LinkedList<>(formItemDefinitions.get(formItemDefinition.getFormId()));
			while (true) {
				FormItemDefinition definition = queue.poll();
				if (definition == null) {
					break;
				} else {
					if (definition.getFormId().equals(formItemDefinition.getFormId()) && definition.getName().equals(formItemDefinition.getName())) {
						log.warn(String.format("注册【%s】类型FormItem失败，Form【%s】已注册相同名称的FormItem【%s】",
							formItemDefinition.getFormItemType().name(),formItemDefinition.getFormId(), formItemDefinition.getName()));
						// On a duplicate name the first registration wins: the new one is neither
						// injected nor recorded, and only a warning is logged.
						return;
					}
					queue.addAll(definition.getChildFormItemDefinitions());
				}
			}
		}
		// Injection comes before recording, so if injectFormItemToForm throws, the definition is
		// not stored and will not be replayed.
		injectFormItemToForm(formEntity, formItemDefinition);
		
		List<FormItemDefinition> formItemDefinitionList = formItemDefinitions.get(formItemDefinition.getFormId());
		if (formItemDefinitionList == null) {
			formItemDefinitionList = new ArrayList<FormItemDefinition>();
			formItemDefinitions.put(formItemDefinition.getFormId(), formItemDefinitionList);
		}
		formItemDefinitionList.add(formItemDefinition);
	}

	private void injectFormItemToForm(GOT_Form formEntity, FormItemDefinition formItemDefinition) {
		Element formItemElement = buildFormItemElement(formItemDefinition, null);
		// selectNodes returns every descendant FormItem in document order. Putting the root at
		// index 0 makes the list root first, then descendants, which both loops below rely on.
		List<Element> formItemElements = new ArrayList<>(formItemElement.selectNodes(".//FormItem"));
		formItemElements.add(0, formItemElement);
		// Every new id and name is checked against the existing FormDesign before anything is
		// changed, so a conflict leaves the XML and formItems untouched.
		for (Element element : formItemElements) {
			String formItemId = element.attributeValue("id");
			String formItemName = element.attributeValue("name");
			if (formEntity.getFormDesign().getFormItem(formItemId) != null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("注入FormItem【%s %s】错误，存在相同@id的FormItem", element.attributeValue("type"), formItemId));
			}
			if (formEntity.getFormDesign().getFormItemByName(formItemName) != null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("注入FormItem【%s %s】错误，存在相同@name的FormItem", element.attributeValue("type"), formItemName));
			}
		}

		try {
			// The entity XML is reparsed on each injection; the edited tree reaches the entity
			// only through the xmlText assignment below.
			Element entityElement = DocumentHelper.parseText(formEntity.getEntityXml()).getRootElement();
			if (formEntity.getFormDesign().getFormItem(formItemDefinition.getParentId()) != null) {
				// 父FormItem存在，注入到父FormItem下
				Element parentFormItemElement = (Element) entityElement.selectSingleNode(
						String.format("./FormDesign//FormItem[@id='%s']", formItemDefinition.getParentId()));
				// In dom4j, elements() is a live list backed by the element. Adding to it inserts
				// the new element into the document and sets its parent, which getParent later
				// depends on.
				List<Element> siblinFormItemElements = parentFormItemElement.elements();
				// The default index equals the child count, so without a known previous sibling
				// the item is appended as the parent's last child.
				int index = siblinFormItemElements.size();
				if (formEntity.getFormDesign().getFormItem(formItemDefinition.getPrevSiblingId()) != null) {
					// 兄弟FormItem存在，注入到兄弟FomItem之后
					Element prevSiblinFormItemgElement = (Element) parentFormItemElement.selectSingleNode(
							String.format("./FormItem[@id='%s']", formItemDefinition.getPrevSiblingId()));
					// The +1 places the new element directly after the previous sibling.
					index = siblinFormItemElements.indexOf(prevSiblinFormItemgElement) + 1;
				}
				siblinFormItemElements.add(index, formItemElement);
			}
			else {
				// 父FormItem不存在，注入到兄弟FormItem之后或FormDesign的末尾
				if (formEntity.getFormDesign().getFormItem(formItemDefinition.getPrevSiblingId()) != null) {
					// 兄弟FormItem存在，注入到兄弟FormItem之后
					Element prevSiblinFormItemElement = (Element) entityElement
							.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", formItemDefinition.getPrevSiblingId()));
					// Without a known parent, the item goes right after the previous sibling,
					// inside that sibling's own parent wherever it sits under FormDesign.
					// Otherwise it becomes the last child of FormDesign.
					List<Element> siblinFormItemgElements = prevSiblinFormItemElement.getParent().elements();
					int index = siblinFormItemgElements.indexOf(prevSiblinFormItemElement) + 1;
					siblinFormItemgElements.add(index, formItemElement);
				}
				else {
					Element formDesignRlement = entityElement.element("FormDesign");
					formDesignRlement.elements().add(formItemElement);
				}
			}

			// 设置fomr实体里的XML数据
			formEntity.xmlText = entityElement.asXML();

		} catch (DocumentException e) {
			// A parse failure is wrapped as a WARN-level ERPException; formItems has not changed
			// yet, because the parsing loop runs only after the XML update succeeds.
			throw new ERPException(ERPExceptionType.WARN, String.format("解析Form XML错误：%s", formEntity.getId()), e);
		}

		for (Element currentElement : formItemElements) {
			// Dom4jFormParser picks a parser per element, and each result is appended to formItems
			// root first, then descendants.
			GOT_Form.FormDesign.FormItem formItem = dom4jFormParser.getFormItemParser(currentElement).parser(currentElement, formEntity.getFormDesign());
			// For the root this is the id of the FormItem it was inserted under, or the id
			// attribute of whatever element holds it when placed directly under FormDesign.
			String parentFormItemId = currentElement.getParent().attributeValue("id");
			formItem.parentFormItem_refId = parentFormItemId;
			formEntity.getFormDesign().formItems.add(formItem);
		}
	}

	/**
	 * A null parentElement creates a detached root; otherwise each child is added under its
	 * parent, building the whole definition tree recursively.
	 */
	private Element buildFormItemElement(FormItemDefinition formItemDefinition, Element parentElement) {
		Element formItemElement = parentElement == null ? //
				DocumentHelper.createElement("FormItem") : parentElement.addElement("FormItem");
		formItemElement.addAttribute("id", formItemDefinition.getId());
		formItemElement.addAttribute("name", formItemDefinition.getName());
		// Every generated element is marked with layer "plg" and dynamic="true", whatever the
		// definition says.
		formItemElement.addAttribute("createdLayer", "plg");
		formItemElement.addAttribute("modifiedLayer", "plg");
		formItemElement.addAttribute("type", formItemDefinition.getFormItemType().name());
		formItemElement.addAttribute("dynamic", "true");

		Element propertiesElement = formItemElement.addElement("Properties");
		List<GOTProperty> formItemProperties = formItemDefinition.getProperties();
		for (GOTProperty formItemProperty : formItemProperties) {
			Element propertyElement = propertiesElement.addElement("Property");
			propertyElement.addElement("Name").setText(formItemProperty.getName());
			// Each property gets Name and Value children; Value stays empty when the value is
			// null.
			Element valueElement = propertyElement.addElement("Value");
			if (formItemProperty.getValue() != null)
				valueElement.setText(formItemProperty.getValue());
			// The innerid, refentityid and refinnerid attributes are written only when non-blank.
			if (StringUtils.isNotBlank(formItemProperty.getInnerId()))
				propertyElement.addAttribute("innerid", formItemProperty.getInnerId());
			if (StringUtils.isNotBlank(formItemProperty.getRefEntitytId()))
				propertyElement.addAttribute("refentityid", formItemProperty.getRefEntitytId());
			if (StringUtils.isNotBlank(formItemProperty.getRefInnerId()))
				propertyElement.addAttribute("refinnerid", formItemProperty.getRefInnerId());
		}

		List<FormItemDefinition> childFormItemDefinitions = formItemDefinition.getChildFormItemDefinitions();
		// Child FormItems are added after the Properties element, so they follow it in document
		// order.
		for (FormItemDefinition childFormItemDefinition : childFormItemDefinitions) {
			buildFormItemElement(childFormItemDefinition, formItemElement);
		}
		return formItemElement;
	}

	@Override
	public List<FormItemDefinition> getFormItems(String formId) {
		if (formItemDefinitions.containsKey(formId)) {
			// The returned view is read-only but backed by the stored list, so it reflects later
			// registrations and unload removals. It holds only top-level definitions.
			return Collections.unmodifiableList(formItemDefinitions.get(formId));
		} else {
			// An unknown form id yields an empty list rather than null.
			return Collections.EMPTY_LIST;
		}
	}

}
