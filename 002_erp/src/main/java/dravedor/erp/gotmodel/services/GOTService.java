package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;

import java.util.List;
import java.util.Map;

/**
 * GOT模型服务
 */
public interface GOTService {

	/**
	 * 客户端使用的GOT实体目录（UTF-8编码的JSON）
	 */
	byte[] getGOT();

	/**
	 * 重新初始化全部GOT实体
	 */
	byte[] reInitGOT(boolean resetHibernate);

	/**
	 * 方案本身、方案插件或方案扩展以源码方式部署的方案名称
	 */
	List<String> getInitSolutions();

	/**
	 * 重新初始化方案的实体
	 */
	void reInitSolution(String solutionName);

	/**
	 * 重新初始化Form实体（及其自定义下拉画面）
	 */
	boolean reInitForm(String formId);

	/**
	 * 表之间的1:N关系
	 */
	List<Relation1N> getAllRelations();

	/**
	 * 客户端开发配置：层链各层（方案、插件、扩展）前端的css、js文件是否存在（JSON）
	 */
	String getClientDevConfigure();

	/**
	 * 按名称取得画面的实体XML
	 */
	String getFormByName(String formName);

	/**
	 * 读取画面整体（客户端缓存的各部分以md5比较，未改变的部分不再返回）
	 */
	FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority);

	/**
	 * 读取数据集画面整体
	 */
	dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult);

	/**
	 * 字段的弹出窗体取数
	 */
	FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);

	/**
	 * 调用报表，返回打印任务标识
	 */
	String callReport(String strCondition, CommandArg arg);

	/**
	 * 按RecId恢复弹出窗体的记录
	 */
	FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg);

	/**
	 * 方案的主菜单（JSON）
	 */
	String getMainMenu(String solutionName);

	/**
	 * 加载方案整体数据：主菜单及加载后执行的命令
	 */
	Map<String, Object> loadSolutionWhole(String solutionName);
}
