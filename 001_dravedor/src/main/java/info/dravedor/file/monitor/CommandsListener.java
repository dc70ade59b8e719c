/*
 * Turns XML command files in a watched folder into dispatched commands. When a file is created or
 * changed, handler loads it with FileIOXML and builds one Command for each Command child of the
 * root, using the type attribute and the CommandArg children. Each Command goes to the shared
 * CommandDispatcher. Every command the dispatcher accepts, by returning true, is removed from the
 * document, so a processed file shrinks until it holds only commands that were not accepted.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.command.Command;
import info.dravedor.command.CommandDispatcher;
import info.dravedor.command.CommandType;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 文件变化监听器
 */
public class CommandsListener extends FileAlterationListenerAdaptor {
	private static Logger log = Logger.getLogger(CommandsListener.class);
	private CommandDispatcher commandDispatcher = new CommandDispatcher();

	public CommandsListener() {
	}

	/**
	 * 文件内容变化处理
	 */
	@Override
	public void onFileChange(File file) {
		handler(file);
	}

	 /**
     * 文件创建处理
     */
    @Override
    public void onFileCreate(File file) {
        handler(file);
    }
	private void handler(File file){
		// The file can vanish between the monitor's poll and this call, and then there is nothing
		// to load.
		if(!file.exists()){
			return;
		}	
		Document document = null;
		// 只有执行过命令（文件内容有变化）时才回写：回写会改动文件，监视器下一轮又会把它当作变化交给本监听器
		boolean changed = false;
		try {
			// 得到内容
			document = FileIOXML.loadDocument(file.getAbsolutePath());
			Element commandsElement = document.getRootElement();			
			Iterator iterator = commandsElement.elementIterator("Command");
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (!(obj instanceof Element))
					continue;
				Element commandElement = (Element) obj;
				String commandType = commandElement.attributeValue("type");
				Command command = new Command(CommandType
						.getCommandType(commandType));
				
				List commandArgs = commandElement.elements("CommandArg");
				Iterator commandArgIterator = commandArgs.iterator();
				while (commandArgIterator.hasNext()) {
					Object oArg = commandArgIterator.next();
					if (!(oArg instanceof Element))
						continue;
					Element CommandArgElement = (Element) oArg;
					String name = CommandArgElement.attributeValue("name");
					
					//如果为重写父类方法，则参数类型数组作为参数，否则，普通参数
					if(CommandType.OverrideMethod ==command.getCommandType()){
						if("parameterTypes".equals(name)){
							List<Element> lists = CommandArgElement.elements("Value");
							String[] parameterTypes = new String[lists.size()];
							for(int i=0;i<lists.size();i++){
								parameterTypes[i] = lists.get(i).getTextTrim();								
							}
							command.addCommandArg(name, parameterTypes);
							continue;
						}
					}
					command.addCommandArg(name, CommandArgElement.getTextTrim());
				}	
				// 执行命令
				if(commandDispatcher.dispatcher(command)){
					commandsElement.remove(commandElement);
					changed = true;
				}										
			}
		} catch (Exception e) {
			// An exception ends the loop, but commands removed before it are still written back by
			// the finally block, so they are not run again on the next change.
			log.error("Command处理异常", e);
		}finally{
			if (document!=null && changed)
				FileIOXML.saveDocument(file.getAbsolutePath(), document);
		}
	}

}
