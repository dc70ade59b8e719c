/*
 * Describes one form or data-source method that can be invoked as a remote command: its qualified
 * name, whether client state is submitted with it (fetchOption), the editors, groups and joinGroup
 * strings, and the prefetch flag. setInfo takes the reflected Method and its owner and builds the
 * qualified name. It then fills the settings from a CommandArgOption annotation or, when the
 * method has none, from setManualDefault, which picks them by name pattern. setAutoDefault adjusts
 * settings by name and may look the Method up by reflection on a form or data source. Two lazily
 * built static option objects supply the "default" and "no" values.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Instances are Serializable but the method field is transient, so after deserialization it is
 * null until assigned again.
 */
public class CommandArgMethodInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
    
	/**
	 * 方法全名（DataSource别名.方法名）
	 */
    public String methodName;	
    
    /**
     * 提交信息类型
     */
    public boolean fetchOption = false;	
    /**
     * 执行点配置
     */
    public String editors;
    /**
     * 结果组配置
     */
    public String groups;
    /**
     * 方法提交关联组件信息类型
     */
    public String joinGroup;
    /**
     * 预执行 true-预执行 false-正式执行
     */
    public boolean prefetch = false;

    /**
     * 方法对象
     */
    transient public Method method;
    
    /**
     * 设置信息
     * @param obj 父对象
     * @param method 方法对象
     */
    public void setInfo(Object obj, Method method) {
    	// Null arguments leave every field unchanged.
    	if (obj == null || method == null) {
    		return;
    	}
    	this.method = method;
        String shortMethodName = method.getName();
        
		// Only form and data-source owners get a methodName; any other owner returns at the else
		// branch with method set but methodName and fetchOption untouched.
		if (obj instanceof DravedorForm) {
			if (shortMethodName.startsWith("buttonOK_") && shortMethodName.contains("$")) {
				// Index 9 is the length of "buttonOK_"; e.g. "buttonOK_a_b$save" yields namespace
				// "a_b", button "save" and methodName "buttonOK_a.b.save".
				String namespace = shortMethodName.substring(9, shortMethodName.indexOf("$"));
				String buttonSimpleName = shortMethodName.substring(shortMethodName.indexOf("$") + 1);
				this.methodName = "buttonOK_" + namespace.replace("_", ".") + "." + buttonSimpleName;
			} else {
				this.methodName = shortMethodName;
			}
		} else if (obj instanceof FormDataSource) {
			// Data-source methods are qualified by alias, e.g. alias "ds" and method "saveRecord"
			// give "ds.saveRecord", the dotted form setManualDefault treats as a data-source
			// method.
			this.methodName = ((FormDataSource) obj).alias + "." + shortMethodName;
		} else {
			return;
		}
		
        // Set before the options are applied; setManualDefault may turn it back to false for
        // record handlers.
        this.fetchOption = true;
        
        // An annotation supplies all four settings at once; only unannotated methods get
        // name-based defaults.
        CommandArgOption option = method.getAnnotation(CommandArgOption.class);
        if (option != null) {
        	this.editors = option.editors();
        	this.groups = option.groups();
        	this.joinGroup = option.joinGroup();
        	this.prefetch = option.prefetch();
        } else {
        	setManualDefault();
        }
    }
    

    /**
     * 判断是否已经存在
     */
    public static boolean isInList(List<CommandArgMethodInfo> list, String methodName) {
    	// A null name never matches, even against entries whose methodName is null; otherwise this
    	// is a linear equals scan, so list must be non-null.
    	if (methodName == null) {
    		return false;
    	}
    	for (CommandArgMethodInfo tmp : list) {
    		if (methodName.equals(tmp.methodName)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Built on the first call and reused; returns editors "all", groups "current", joinGroup "yes"
     * and prefetch false. It implements the annotation interface only as a value holder, so
     * annotationType is null.
     */
    public static CommandArgOption getDefaultOption() {
    	if (defaultOption == null) {
    		defaultOption = new CommandArgOption() {
				
				@Override
				public Class<? extends Annotation> annotationType() {
					return null;
				}
				
				@Override
				public String joinGroup() {
					return "yes";
				}
				
				@Override
				public String groups() {
					return "current";
				}
				
				@Override
				public String editors() {
					return "all";
				}
				
				@Override
				public boolean prefetch() {
					return false;
				}
			};
    	}
    	return defaultOption;
    }
    
    /**
     * Same pattern as getDefaultOption but with editors "none", groups "none", joinGroup "no" and
     * prefetch false; used for clientActiveRecord.
     */
    public static CommandArgOption getNoOption() {
    	if (noOption == null) {
    		noOption = new CommandArgOption() {
				
				@Override
				public Class<? extends Annotation> annotationType() {
					return null;
				}
				
				@Override
				public String joinGroup() {
					return "no";
				}
				
				@Override
				public String groups() {
					return "none";
				}
				
				@Override
				public String editors() {
					return "none";
				}
				
				@Override
				public boolean prefetch() {
					return false;
				}
			};
    	}
    	return noOption;
    }
    
    /**
     * 手工方法默认配置
     */
    public void setManualDefault() {
    	// Does nothing when setInfo produced no name.
    	if (methodName == null) {
    		return;
    	}
        // A name without a dot is a form-level method; a dotted name is treated as a data-source
        // method. A namespaced button name such as "buttonOK_a.b.save" contains dots, so it takes
        // the second branch.
        if (methodName.indexOf(".") == -1) {
        	String name = methodName;
            // beforeInit is the only form-level name that also turns prefetch on.
            if (name.equals("beforeInit")) {                          //窗体启动前处理
                this.fetchOption = true;
                this.prefetch = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("afterInit")) {                     //窗体初始化后处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                // afterInit differs from the default only in groups, which is "current(fq)"
                // instead of "current".
                this.groups = "current(fq)";
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("formClosing")) {                   //窗体关闭处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("formClosed")) {                    //窗体关闭后处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("executeQuery")) {                 //页面取数后处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                // executeQuery keeps default editors and joinGroup but submits no groups.
                this.groups = "none";
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("lookupRefresh")) {                //刷新弹出窗体处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.startsWith("lookup_")) {                  //弹出窗体处理
                // lookup_ methods set only fetchOption; editors, groups and joinGroup keep
                // whatever they held, null on a fresh object.
                this.fetchOption = true;
            } else if (name.startsWith("modifiedEditor_")) {           //主窗体输入域内容改变事件处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.startsWith("dataTip_")) {                 //主窗体Tip信息处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.startsWith("buttonOK_")) {					//主窗体按钮事件处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.startsWith("tabPageChanged_")) {			//主窗体切换页面处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else {                                                   //其他主窗体方法处理
                this.fetchOption = true;
            	this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            }
        } else {
        	// Takes the second dot-separated segment, e.g. "ds.saveRecord" gives "saveRecord" and
        	// "buttonOK_a.b.save" gives "b", which falls to the final default branch.
        	String name = methodName.split("[.]")[1];
            if (name.equals("initRecord")) {                          //新增记录处理
                // The five record handlers (initRecord, saveRecord, deleteRecord, validateSave,
                // validateDelete) submit no client state and leave the other settings untouched.
                this.fetchOption = false;
            } else if (name.equals("saveRecord")) {                    //保存记录前处理
                this.fetchOption = false;
            } else if (name.equals("deleteRecord")) {                  //删除前处理
                this.fetchOption = false;
            } else if (name.equals("validateSave")) {                  //保存校验
                this.fetchOption = false;
            } else if (name.equals("validateDelete")) {                //删除校验
                this.fetchOption = false;
            } else if (name.startsWith("lookup_")) {                  //弹出窗体处理
                this.fetchOption = true;
            } else if (name.startsWith("modifiedField_")) {            //数据域内容改变处理
                // modifiedField_ methods, like lookup_, change only fetchOption.
                this.fetchOption = true;
            } else if (name.startsWith("dataTip_")) {                //DataTip信息处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("activeRecord")) {                  //本地执行记录后处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else if (name.equals("clientActiveRecord")) {            //客户端执行记录处理
                this.fetchOption = true;
                // clientActiveRecord is the only data-source name that turns prefetch on, and it
                // takes the "none" and "no" values from getNoOption.
                this.prefetch = true;
                this.editors = getNoOption().editors();
                this.groups = getNoOption().groups();
                this.joinGroup = getNoOption().joinGroup();
            } else if (name.equals("linkActive")) {                    //行切换处理
                this.fetchOption = true;
                this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            } else {
                this.fetchOption = true;
            	this.editors = getDefaultOption().editors();
                this.groups = getDefaultOption().groups();
                this.joinGroup = getDefaultOption().joinGroup();
            }
        }
    }
    

    /**
     * 自动方法默认配置
     */
    public void setAutoDefault(DravedorForm form) {
    	// Unlike setManualDefault this does not set every field; names whose branches are empty
    	// keep their current settings.
    	if (methodName == null) {
    		return;
    	}
        
        try {
	        if (methodName.indexOf(".") == -1) {
	        	String name = methodName;
	            if (name.equals("beforeInit")) {                          //窗体启动前处理
	                this.prefetch = true;
	                // Looks up a public method with this name taking one CommandArg on the form's
	                // runtime class; a missing method raises NoSuchMethodException, which the
	                // catch below wraps.
	                this.method = form.getClass().getMethod(name, CommandArg.class);
	            } else if (name.equals("afterInit")) {                     //窗体初始化后处理
	                this.prefetch = false;
	                this.method = form.getClass().getMethod(name, CommandArg.class);
	            	this.fetchOption = true;
	                this.editors = getDefaultOption().editors();
	                this.groups = "current(fq)";
	                this.joinGroup = getDefaultOption().joinGroup();
	            } else if (name.equals("formClosing")) {                   //窗体关闭处理
	                // formClosing and formClosed clear method, with prefetch true and false
	                // respectively.
	                this.prefetch = true;
	                this.method = null;
	            } else if (name.equals("formClosed")) {                    //窗体关闭后处理
	                this.prefetch = false;
	                this.method = null;
	            } else if (name.equals("lookupRefresh")) {                //刷新弹出窗体处理
	            } else if (name.startsWith("lookup_")) {                  //弹出窗体处理
	            } else if (name.startsWith("mainForm_")) {
                } else if (name.startsWith("modifiedEditor_")) {           //主窗体输入域内容改变事件处理
                } else if (name.startsWith("dataTip_")) {                 //主窗体Tip信息处理
                } else if (name.startsWith("buttonOK_")) {					//主窗体按钮事件处理
	            } else if (name.startsWith("tabPageChanged_")) {			//主窗体切换页面处理
	            }
	        } else {             
	            //数据源方法处理
	            String dataSourceName = methodName.substring(0, methodName.lastIndexOf("."));
	            // Splits at the last dot, unlike setManualDefault, so "a.b.c" gives data source
	            // "a.b" and name "c".
	            String name = methodName.substring(methodName.lastIndexOf(".") + 1);
	            if (name.equals("initRecord")) {                          //新增记录处理
	            } else if (name.equals("saveRecord")) {                    //保存记录前处理
	            } else if (name.equals("deleteRecord")) {                  //删除前处理
	            } else if (name.equals("validateSave")) {                  //保存校验
	            } else if (name.equals("validateDelete")) {                //删除校验
	            } else if (name.equals("executeQuery")) {                 //页面取数后处理
	            	// executeQuery sets only fetchOption, prefetch and groups; editors and
	            	// joinGroup are left as they were.
	            	this.fetchOption = true;
	                this.prefetch = false;
	                this.groups = getDefaultOption().groups();
	            } else if (name.startsWith("lookup_")) {                  //弹出窗体处理
	            } else if (name.startsWith("mainForm_")) {
	            } else if (name.startsWith("modifiedField_")) {            //输入域内容改变事件处理
	            } else if (name.startsWith("dataTip_")) {                 //Tip信息处理
	            	this.fetchOption = true;
	                this.editors = getDefaultOption().editors();
	                this.groups = getDefaultOption().groups();
	                this.joinGroup = getDefaultOption().joinGroup();
	            } else if (name.equals("activeRecord")) {                  //本地执行记录后处理
	            	// activeRecord likewise sets groups to "current" with prefetch off and leaves
	            	// editors and joinGroup alone.
	            	this.fetchOption = true;
	            	this.prefetch = false;
	                this.groups = getDefaultOption().groups();
	            } else if (name.equals("clientActiveRecord")) {            //客户端执行记录处理
	                this.prefetch = true;
	                // Resolved on the runtime class of the named data source; linkActive below
	                // does the same with prefetch on.
	                this.method = form.formDataSource(dataSourceName).getClass().getMethod(name, CommandArg.class);
	            } else if (name.equals("linkActive")) {                  //行切换处理
	                this.prefetch = true;
	                this.method = form.formDataSource(dataSourceName).getClass().getMethod(name, CommandArg.class);
	            }
	        }
        } catch (Throwable e) {
        	// Any Throwable, including reflection failures, leaves as an ERPException; one that
        	// already is an ERPException is rethrown unchanged.
        	if (e instanceof ERPException) {
        		throw (ERPException)e;
        	} else {
        		throw new ERPException(e);
        	}
        }
    }
    
    /**
     * Static and shared by all instances; filled lazily by the two getters.
     */
    private static CommandArgOption defaultOption;
    private static CommandArgOption noOption;

}
