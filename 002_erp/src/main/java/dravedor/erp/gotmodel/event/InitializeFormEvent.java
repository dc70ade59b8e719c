/*
 * Event carrying the id of a Form entity, published after that entity is reinitialised.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * Form实体重新初始化后发布的事件
 */
public class InitializeFormEvent extends ApplicationEvent {

	private final String formId;

	public InitializeFormEvent(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return formId;
	}
}
