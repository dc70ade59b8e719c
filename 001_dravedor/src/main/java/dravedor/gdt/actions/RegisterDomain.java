/*
 * Shows a modal dialog that registers a new domain with an OS installation chosen on disk, then
 * wires that domain into the OS database, the OS Apache vhost file and this tool's own Config.xml.
 * run builds the form and stores its widgets in fields; the confirm button calls register, which
 * reads those fields, so run must have built the shell first. register takes database and port
 * settings from the OS's Conf/environment.cfg and checks the database for a duplicate id. It then
 * rewrites the vhost file through setHttpdConfig, inserts a row and edits Config.xml. Each step
 * stops on failure with a message, without undoing the steps already done.
 */
package dravedor.gdt.actions;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.SWTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 注册域
 */
public class RegisterDomain extends WorkbenchWindowActionDelegateAdapter{

	/**
	 * Dialog built by run; register and every listener show their messages on it, so it must exist
	 * before register runs.
	 */
	private Shell shell;
	//域ID、域标签
	private Text domainIdEditor;
	private Text domainLabelEditor;
	//操作系统路径
	private Text textPathOS;
	
	private Button button_deploy;
	//域类型
	private Combo osTypeEditor;
	private Logger log = Logger.getLogger(RegisterDomain.class);
	
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		 // APPLICATION_MODAL blocks the rest of the workbench while the dialog is open; SWT.CLOSE
		 // gives only a close box, with no resize or minimize.
		 shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		 shell.setText("注册域");
		 // Sizes go through SWTUtils.zoom so the fixed pixel layout scales with the display, and
		 // every offset below does the same.
		 shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(220));
		 shell.setLayout(new FormLayout());
		 
		 	Label osTypeLabel = new Label(shell, SWT.NONE);
			osTypeLabel.setText("域类型");
			FormData formData = new FormData();
			formData.left = new FormAttachment(0,SWTUtils.zoom(25));
			formData.top = new FormAttachment(0, SWTUtils.zoom(20));
			osTypeLabel.setLayoutData(formData);
			
			// READ_ONLY means getText is either empty, when nothing is chosen yet, or one of these
			// five items. register relies on this for its blank check and for the domain.master
			// flag.
			osTypeEditor = new Combo(shell, SWT.READ_ONLY);
			osTypeEditor.setItems(new String[] {"数字矩阵", "协同域", "物料域", "资金域","设备工装域"});
			formData = new FormData();
			// The combo's left edge hangs off the label's right edge, and its right edge sits 25
			// scaled pixels in from the dialog edge; the text fields below copy these edges so all
			// inputs line up.
			formData.left = new FormAttachment(osTypeLabel,SWTUtils.zoom(15), SWT.RIGHT);
			formData.right = new FormAttachment(100,SWTUtils.zoom(-25));
			formData.top = new FormAttachment(osTypeLabel, SWTUtils.zoom(-3), SWT.TOP);
			osTypeEditor.setLayoutData(formData);
	    
			Label domainId = new Label(shell, SWT.NONE);
			domainId.setText("域编号");
			formData = new FormData();
			formData.left = new FormAttachment(osTypeLabel, 0, SWT.LEFT);
			formData.top = new FormAttachment(osTypeLabel,SWTUtils.zoom(15), SWT.BOTTOM);
			domainId.setLayoutData(formData);
			
			domainIdEditor = new Text(shell, SWT.BORDER);
			formData = new FormData();
			formData.left = new FormAttachment(osTypeEditor, 0, SWT.LEFT);
			formData.right = new FormAttachment(osTypeEditor, 0, SWT.RIGHT);
			formData.top = new FormAttachment(domainId, SWTUtils.zoom(-3), SWT.TOP);
			domainIdEditor.setLayoutData(formData);
			// Checked on focus loss rather than per keystroke, so a bad id is only caught when the
			// user leaves the field, and the whole text is cleared, not just the offending
			// characters.
			domainIdEditor.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent arg0) {
					String text = domainIdEditor.getText();
					// 把中文字符串进行正则表达式中关键字的转义
	                Pattern p = Pattern.compile("[\u4e00-\u9fa5|\\\uFF01|\\\uFF0C|\\\u3002|\\\uFF08|\\"+
	                        "\uFF09|\\\u300a|\\\u300b|\\\u201c|\\\u201d|\\\uFF1f|\\\uFF1a|\\\uFF1b|\\"+
	                        "\u3010|\\\u3011]");
	                Matcher m = p.matcher(text);
	                // find succeeds if any single character of the text falls in the class above,
	                // so one such character in the middle of an otherwise plain id is enough to
	                // reject it.
	                if(m.find()) {
	                	domainIdEditor.setText("");
	                	MessageDialog.openWarning(shell,"提示","域编号不能包含中文");
	                }
				}

				@Override
				public void focusGained(FocusEvent arg0) {
				}
				
			});
		 
			
			Label domainLabel = new Label(shell, SWT.NONE);
			domainLabel.setText("域名称");
			formData = new FormData();
			formData.left = new FormAttachment(domainId, 0, SWT.LEFT);
			formData.top = new FormAttachment(domainId,SWTUtils.zoom(15), SWT.BOTTOM);

			domainLabel.setLayoutData(formData);
			
			domainLabelEditor = new Text(shell, SWT.BORDER);
			formData = new FormData();
			formData.left = new FormAttachment(domainIdEditor, 0, SWT.LEFT);
			formData.right = new FormAttachment(domainIdEditor, 0, SWT.RIGHT);
			formData.top = new FormAttachment(domainLabel, SWTUtils.zoom(-3), SWT.TOP);
			domainLabelEditor.setLayoutData(formData);
			
			//操作系统路径
			Label labelOS = new Label(shell, SWT.NONE);
			labelOS.setText("OS路径");
			formData = new FormData();
			formData.left = new FormAttachment(domainLabel, 0, SWT.LEFT);
			formData.top = new FormAttachment(domainLabel,SWTUtils.zoom(15), SWT.BOTTOM);
			labelOS.setLayoutData(formData);
			

			// Not editable by hand, so the only way to fill it is the browse button, which has
			// already checked the chosen folder.
			textPathOS = new Text(shell, SWT.BORDER | SWT.SINGLE);
			textPathOS.setText("");
			textPathOS.setDoubleClickEnabled(false);
			textPathOS.setEditable(false);
			formData = new FormData();
			formData.left = new FormAttachment(domainLabelEditor, 0, SWT.LEFT);
			// Stops 60 scaled pixels short of the other fields to leave room for the browse button
			// attached to its right.
			formData.right = new FormAttachment(domainLabelEditor, SWTUtils.zoom(-60), SWT.RIGHT);
			formData.top = new FormAttachment(labelOS, SWTUtils.zoom(-3), SWT.TOP);
			textPathOS.setLayoutData(formData);
			textPathOS.setVisible(true);
			
			Button buttonBrowseOS = new Button(shell, SWT.NONE);
			buttonBrowseOS.setText("浏览");
			buttonBrowseOS.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog directory = new DirectoryDialog(shell);
					String path = directory.open();
					// open returns null when the dialog is cancelled; isNotBlank treats that like
					// an empty choice and leaves the field as it was.
					if(StringUtils.isNotBlank(path)) {
						// The child path is resolved under the chosen folder, so a folder is
						// accepted only if it holds Conf/environment.cfg, the same file register
						// later reads.
						File environment = new File(path, "/Conf/environment.cfg");
						if(environment.exists()) {
							textPathOS.setText(path);
						}else {
							MessageDialog.openWarning(shell,"提示","请选择正确的OS路径");
						}
					}
				}
			});
			
			formData = new FormData();
			formData.left = new FormAttachment(textPathOS,SWTUtils.zoom(5),SWT.RIGHT);
			formData.right = new FormAttachment(domainLabelEditor, 0, SWT.RIGHT);
			formData.top = new FormAttachment(textPathOS, SWTUtils.zoom(-2), SWT.TOP);
			buttonBrowseOS.setLayoutData(formData);
			buttonBrowseOS.setVisible(true);
		 
		 button_deploy = new Button(shell, SWT.PUSH);
		 button_deploy.setText("确定");
		 // Both buttons are 70 by 30 scaled pixels; this one is pinned to the bottom left, and
		 // cancel aligns its bottom with this button's bottom.
		 formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		 formData.bottom = new FormAttachment(100,SWTUtils.zoom(-12));
		 formData.left = new FormAttachment(0,SWTUtils.zoom(60));
		 button_deploy.setLayoutData(formData);
		 button_deploy.addSelectionListener(new SelectionAdapter() {
			 @Override
			public void widgetSelected(SelectionEvent e) {
				 register();
			}
		});
		 
		 Button button_cancel = new Button(shell,SWT.PUSH);
		 button_cancel.setText("取消");
		 formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(30));
		 formData.bottom = new FormAttachment(button_deploy, 0, SWT.BOTTOM);
		 formData.right = new FormAttachment(100,SWTUtils.zoom(-60));
		 button_cancel.setLayoutData(formData);
		 button_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		 
		showInScreenCenter(shell);
	}
	
	@SneakyThrows
	private void register() {
		String domainId = domainIdEditor.getText();
		String domainLabel = domainLabelEditor.getText();
		String osType = osTypeEditor.getText();
		// Fields are checked in this order and the first blank one stops registration;
		// whitespace-only text counts as blank.
		if(StringUtils.isBlank(osType)) {
			MessageDialog.openError(shell, "提示", "请选择域类型");
			return;
		}
		if(StringUtils.isBlank(domainId)) {
			MessageDialog.openError(shell, "提示", "请输入域编号");
			return;
		}
		if(StringUtils.isBlank(domainLabel)) {
			MessageDialog.openError(shell, "提示", "请输入域名称");
			return;
		}
		String osPath = textPathOS.getText();
		if(StringUtils.isBlank(osPath)) {
			MessageDialog.openError(shell, "提示", "请选择OS路径");
			return;
		}
		File environmentFile = new File(osPath, "Conf/environment.cfg");
		Document env = FileUtils.readFileToDocument(environmentFile);
		// dom4j's selectSingleNode returns null when no matching Property exists, so a missing key
		// makes getText throw here instead of showing a message.
		String host = env.getRootElement().selectSingleNode("./Property[@name='database.host']").getText();
	    String port = env.getRootElement().selectSingleNode("./Property[@name='database.port']").getText();
	    String name = env.getRootElement().selectSingleNode("./Property[@name='database.name']").getText();
	    String username = env.getRootElement().selectSingleNode("./Property[@name='database.username']").getText();
	    String password= env.getRootElement().selectSingleNode("./Property[@name='database.password']").getText();
	    //获取注册中心端口号
	    String osPort = env.getRootElement().selectSingleNode("./Property[@name='Port']").getText();
	    String url = String.format("jdbc:mysql://%s:%s/%s", host, port, name);
	    // A new pool is built on every call to register, using the credentials read from the OS
	    // environment file.
	    DruidDataSource dataSource = createDataSource(url, username, password, "com.mysql.cj.jdbc.Driver");
	    
	    Statement statement =null;
        ResultSet resultSet = null;
		// Each row's pathName holds a registered domain id; an exact, case-sensitive match with
		// the typed id stops registration before any file is touched.
		try (Connection connection = dataSource.getConnection()) {
			statement = connection.createStatement();
			String sql = "SELECT pathName FROM DoMainBaseRelation";

		    resultSet = statement.executeQuery(sql);
		    while(resultSet.next()) {
		    	String pathName = resultSet.getString("pathName");
		    	if(pathName.equals(domainId)) {
		    		MessageDialog.openError(shell, "提示", "当前OS已存在域"+domainId);
		    		return;
		    	}
		    }
		}catch (SQLException e) {
			// Any SQL failure, including a failed connection, is reported the same way and stops
			// before the Apache file is changed.
			MessageDialog.openError(shell, "提示", "OS数据库连接异常!");
			return;
		} 
		finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
				}
			}
		}
	    
		File osApache = new File(osPath,"/Apache/conf/vhosts/DravedorOS.conf");
		File domainEvn = new File(ProjectConstants.getBasePath(),"conf/environment.cfg");
		Document doc = FileUtils.readFileToDocument(domainEvn);
		// PortPrefix comes from this tool's own environment file, not the OS's, and seeds every
		// port the new domain gets; a non-numeric value makes parseInt throw
		// NumberFormatException, which leaves register uncaught.
		String protStr = doc.getRootElement().selectSingleNode("./Property[@name='PortPrefix']").getText();
		// 端口号段：通信端口\通信+1端口
 		int domainProt = Integer.parseInt(protStr);
 		
		//修改OSApache
 		try {
			// The Apache file is rewritten before the database row is inserted, so a failed insert
			// leaves the new Location blocks in the file.
			setHttpdConfig(osApache,domainId,domainProt);
		} catch (Exception e) {
			log.error("修改OS-Apache时出现异常", e);
			MessageDialog.openError(shell, "提示", "修改OS-Apache时出现异常");
			return;
		}
 		
		//插入DoMainBaseRelation
		try (Connection connection = dataSource.getConnection()) {
			// Each domain owns twenty ports starting at prefix times ten: prefix 123 gives
			// 1230~1249, and setHttpdConfig proxies to 1231 and 1238 inside that span.
			String portRange = (domainProt*10)+"~"+(domainProt*10+19);
			String sql = "INSERT INTO `DoMainBaseRelation` (`doMainName`,`digitalBase`,`portRange`,`prefixPort`,`pathName`,`ownName`)"
					+ " VALUES (?,?,?,?,?,?)";
			PreparedStatement insert = connection.prepareStatement(sql);
			// Stored in statement so the finally block below closes it.
			statement = insert;
			insert.setString(1, osType);
			insert.setString(2, "未知");
			insert.setString(3, portRange);
			// prefixPort keeps the raw PortPrefix text, while portRange holds the computed span.
			insert.setString(4, protStr);
			insert.setString(5, domainId);
			insert.setString(6, domainLabel);

		    insert.execute();
		}catch (SQLException e) {
			MessageDialog.openError(shell, "提示", "OS数据库连接异常!");
			return;
		} 
		finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}
		
		 //获取OSID
	    String osId = null;
		try {
			// OSId is optional: if the file is missing or unreadable, osId stays null and the
			// nacos.group property below is skipped.
			File application = new File(osPath,"/Project/Server/DravedorBus/application.yml");
			if(application.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(application)));// 构造一个BufferedReader类来读取文件
				String temp;
				while ((temp = br.readLine()) != null) {// 使用readLine方法，一次读一行
					if (temp.contains("OSId:")) {
						// Keeps what follows the last colon, minus the one character after it, so
						// "OSId: 42" gives 42; if several lines contain OSId: the last one wins.
						temp = temp.substring(temp.lastIndexOf(":")+2);
						osId = temp.trim();
					}
				}
				br.close();
			}
		} catch (Exception e1) {
		}
	    

		try {
			SAXReader sr = new SAXReader();
			// Unlike the Apache file and the database, this Config.xml lives under this tool's
			// base path, not the OS path.
			File configXML = new File(ProjectConstants.getBasePath(),"Project/Server/DravedorERP/WEB-INF/config/Config.xml");
			Document doc1 = sr.read(configXML);
			
			Element rootElement = doc1.getRootElement();
			Element configuration= (Element) rootElement.selectSingleNode("domain-configuration");
			// On first registration the section is created with its three properties, so the
			// lookups below find them; an existing section that lacks one would make that lookup
			// return null.
			if(configuration==null) {
				configuration = rootElement.addElement("domain-configuration");
				Element domainname = configuration.addElement("property");
				Element domainmaster = configuration.addElement("property");
				domainname.addAttribute("name", "domain.name");
				domainmaster.addAttribute("name", "domain.master");
				Element nacosserverAddr = configuration.addElement("property");
				nacosserverAddr.addAttribute("name", "nacos.serverAddr");
				
			}
			
			Element domainname = (Element) configuration.selectSingleNode("./property[@name='domain.name']");
			Element domainmaster = (Element) configuration.selectSingleNode("./property[@name='domain.master']");
			// domain.name gets the fixed namespace prefix followed by the id, so id abc gives a
			// value ending in -abc.
			domainname.addAttribute("name", "domain.name").setText("dravedor-boot-namespace-"+domainId);
			// domain.master is true only when the first combo item was chosen.
			boolean isDigitalBase = "数字矩阵".equals(osType);
			domainmaster.setText(Boolean.toString(isDigitalBase));
			
			Element nacosserverAddr = (Element) configuration.selectSingleNode("./property[@name='nacos.serverAddr']");
			nacosserverAddr.setText(new StringBuilder("127.0.0.1:").append(osPort).append("017").toString());
			// nacos.group is written only when an OSId was found, and created on demand because
			// the section built above lacks it; port 12 and OSId 42 give OS-12-42.
			if(StringUtils.isNotBlank(osId)) {
				Element nacosgroup = (Element) configuration.selectSingleNode("./property[@name='nacos.group']");
				if(nacosgroup==null) {
					nacosgroup = configuration.addElement("property");
					nacosgroup.addAttribute("name", "nacos.group");
				}
				
				nacosgroup.setText("OS-"+osPort+"-"+osId);
			}
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("utf-8");
			// Overwrites Config.xml in place as pretty-printed UTF-8, so its previous indentation
			// is replaced.
			XMLWriter writer = new XMLWriter(new FileOutputStream(configXML), format);
			writer.write(doc1);
			writer.close();
		} catch (Exception e) {
			log.error("修改ConfigXML时出现异常", e);
			MessageDialog.openError(shell, "提示", "修改ConfigXML时出现异常");
			return;
		}

		MessageDialog.openInformation(shell, "提示", "注册成功");
	}
	
	/**
	 * Builds a Druid pool for the OS database that validates connections on borrow and while idle.
	 * maxActive scales with CPU count, so 4 processors allow 8 connections, and a caller waits at
	 * most 60 seconds for one.
	 */
	private DruidDataSource createDataSource(String url,String username,String password,String driverClassName) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setName("DataSource-GotDatabase");
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setDriverClassName(driverClassName);

		// 间隔、最小最大存活时间
		dataSource.setTimeBetweenEvictionRunsMillis(10 * 1000L);
		// The evictor runs every 10 seconds; connections idle past 1 minute may be dropped, and
		// those idle past 10 minutes are dropped.
		dataSource.setMinEvictableIdleTimeMillis(60 * 1000L);
		dataSource.setMaxEvictableIdleTimeMillis(10 * 60 * 1000L);

		// 测试可用性
		dataSource.setValidationQuery("select 1");
		dataSource.setValidationQueryTimeout(5 * 1000);
		dataSource.setTestOnBorrow(true);
		dataSource.setTestWhileIdle(true);

		// 超时检查和milliseconds remove abandoned
		dataSource.setRemoveAbandoned(false);
		// This timeout only applies when abandoned-connection removal is turned on, which the line
		// above sets to false.
		dataSource.setRemoveAbandonedTimeoutMillis(30 * 60 * 1000L);

		// 开启连接超时日志
		dataSource.setLogAbandoned(true);
		
		// 初始化、最大连接池数量
		dataSource.setInitialSize(3);
	
		dataSource.setMaxActive(2 * Runtime.getRuntime().availableProcessors());
		dataSource.setMaxWait(60 * 1000L);
		return dataSource;
	}
	
	
	//修改OSHttpd
	public void setHttpdConfig(File file, String domainId, int domainProt) throws Exception {
		String allLine = "";
		String fileContent = "";
		FileReader fr;// 定义FileReader类变量
		BufferedReader bw;// 定义BufferedReader对象
		BufferedWriter bufferedWriter;
		fr = new FileReader(file); // 创建文档读取对象,并指定要处理的文档
		bw = new BufferedReader(fr);// 创建文档处理内容对象
		// Only the first </Directory> gets the blocks; later ones are copied unchanged.
		boolean isappend = false;//防止重复追加数据
		while ((allLine = bw.readLine()) != null) {
			allLine = allLine.trim();
			fileContent += allLine + "\r\n";
			if(allLine.endsWith("</Directory>") && !isappend) {
				fileContent += "\r\n" + "<Location \"/DravedorERP/"+domainId+"\">"+ "\r\n";
				fileContent += "ProxyPass \"http://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP\""+ " retry=0\r\n";
				fileContent += "ProxyPassReverse \"http://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP"+ "\"\r\n";
				fileContent += "</Location>" + "\r\n";
				
				fileContent += "\r\n" + "<Location \"/"+domainId+"/web\">"+ "\r\n";
				fileContent += "ProxyPass \"http://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP/web\""+ " retry=0\r\n";
				fileContent += "ProxyPassReverse \"http://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP/web"+ "\"\r\n";
				fileContent += "</Location>" + "\r\n";
				
				fileContent += "\r\n" + "<Location \"/DravedorERP/"+domainId+"/websocket_erp\">"+ "\r\n";
				fileContent += "ProxyPass \"ws://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP/websocket_erp\""+ " retry=0\r\n";
				fileContent += "ProxyPassReverse \"ws://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP/websocket_erp\""+ "\r\n";
				fileContent += "</Location>" + "\r\n";
				
				fileContent += "\r\n" + "<Location \"/osweb/"+domainId+"/appCustomClient\">"+ "\r\n";
				// Unlike the other blocks, this one targets port prefix times ten plus 8, with no
				// path after the port.
				fileContent += "ProxyPass \"http://127.0.0.1:" + (domainProt*10+8) + "\" retry=0\r\n";
				fileContent += "ProxyPassReverse \"http://127.0.0.1:" + (domainProt*10+8) + "\""+ "\r\n";
				fileContent += "</Location>" + "\r\n";
				
				fileContent += "\r\n" + "<Location \"/osweb/"+domainId+"/std_websocket\">"+ "\r\n";
				fileContent += "ProxyPass \"ws://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP\" retry=0\r\n";
				fileContent += "ProxyPassReverse \"ws://127.0.0.1:" + (domainProt*10+1) + "/DravedorERP\""+ "\r\n";
				fileContent += "</Location>" + "\r\n";
				
				isappend = true;
			}
		}

		// An empty file yields no content and is left untouched; otherwise the file is truncated
		// and replaced.
		if(!fileContent.equals("")) {
			bufferedWriter = new BufferedWriter(new FileWriter(file,false));
			bufferedWriter.write(fileContent);
			bufferedWriter.flush();
			bufferedWriter.close();
		}
			
		bw.close();
	}
}
