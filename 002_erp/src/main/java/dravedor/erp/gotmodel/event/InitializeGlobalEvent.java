package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 全部GOT实体重新初始化后发布的事件
 */
public class InitializeGlobalEvent extends ApplicationEvent {

}
