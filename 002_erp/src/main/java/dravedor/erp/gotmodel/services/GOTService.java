package dravedor.erp.gotmodel.services;

/**
 * GOT模型服务
 */
public interface GOTService {

	/**
	 * 重新初始化Form实体（及其自定义下拉画面）
	 */
	boolean reInitForm(String formId);
}
