/*
 * Runs the server lifecycle through static state. start() stamps a new start id and time, resets
 * the temp working directory, registers and then initializes the framework, server and model
 * layers, checks the framework license, loads solutions and the web layer, and finally publishes a
 * started event and writes startup records. Any Throwable during start is logged, sets STARTFAIL
 * and returns false. stop() tears the layers down in the reverse order of their initialization.
 * Other code reads the state through the getters.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

public class ERPServer {

    // 运行模式
    public enum RunMode {
        DOMAIN,
        STANDALONE
    }

    // 服务器状态
    public enum State {
        STARTING,   // 启动中
        RUNNING,    // 运行中
        STARTFAIL,  // 启动失败
        STOPPING,   // 停止中
        STOPPED     // 已停止
    }

    private static Logger log = Logger.getLogger(ERPServer.class);
    /**
     * Stays null until start() is first called. It is volatile so threads polling getServerState()
     * see each transition.
     */
    private static volatile State serverState;
    private static volatile long startingTimeMillis;
    private static volatile String startId;
    /**
     * Nothing in this class reassigns it, so getRunMode() here always returns STANDALONE.
     */
    private static RunMode mode = RunMode.STANDALONE;

    public static boolean start(ServletContext servletContext) {
        try {
            log.info("数字域开始启动...");

            // 准备开始启动，初始化关键性数据或环境
            prepareStart(servletContext);

            // 注册框架底层各种对象
            FrameworkManager.registerObjects();
            // All three layers are registered, and the license is validated, before any init call
            // runs. The init calls then follow the same layer order.
            ERPServerManager.registerObjects(servletContext);
            GOTModelManager.registerObjects();
            // 验证框架License
            LicenseManager.getFrameworkLicense().validate();

            FrameworkManager.init();
            ERPServerManager.init();
            GOTModelManager.init();

            ERPServerManager.initializeDataAreas();

            // Set before loading solutions, so class lookups on this thread resolve through the
            // layer loader.
            Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

            // 解决方案初始化
            ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();

            ERPServerManager.initializeWeb();

            postStarting();

            log.info("数字域启动成功!");
        } catch (Throwable e) {
            log.error("数字域启动错误", e);
            serverState = State.STARTFAIL;
            return false;
        } finally {
            // Runs on both the success and the failure path.
            System.gc();
        }
        return true;
    }

    private static void prepareStart(ServletContext servletContext) {
        serverState = State.STARTING;
        startingTimeMillis = System.currentTimeMillis();
        startId = UUID.randomUUID().toString();
        System.setProperty("druid.mysql.usePingMethod", "false");

        System.setProperty("g3.container.dir", servletContext.getRealPath("/"));
        // 创建工作目录
        File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");
        // A directory left from an earlier run is deleted. If deletion fails, a randomly named
        // directory under the system temp dir is used instead, so startup carries on.
        try {
            if (tempDir.exists())
                FileUtils.deleteDirectory(tempDir);
        } catch (IOException e) {
            File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(), newTempDir.getAbsolutePath()), e);
            tempDir = newTempDir;
        }
        // Creates whichever directory was chosen, with any missing parents, before it is
        // registered as the temp directory.
        tempDir.mkdirs();
        FileUtils.setTempDirectory(tempDir);
    }

    private static void postStarting() {
        try {
            ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent());
        } catch (Exception e) {
            // In debug mode a listener failure propagates and fails the whole start. Otherwise it
            // is only warned about and the state still becomes RUNNING.
            if (FrameworkEnvironment.isDebug()) {
                throw new ERPException(ERPExceptionType.ERROR, "ServerStartedEvent事件响应错误", e);
            } else {
                log.warn("ServerStartedEvent事件响应错误", e);
            }
        }
        serverState = State.RUNNING;

        logServerStartup();
    }

    private static void logServerStartup() {
        // 记录启动日志
        String iPAddress;
        String hostName;

        // 获取IP地址、Hostname
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            iPAddress = inetAddress.getHostAddress();
            hostName = inetAddress.getHostName();
        } catch (UnknownHostException e) {
            // Both fields fall back to the same placeholder so the log line keeps all its fields.
            iPAddress = "unknown host";
            hostName = "unknown host";
        }
        // 记录启动日志
        String separator = "|";
        // The line has the form startId|startTime|version|debugFlag|ip|host|osName osVersion,
        // which gives seven pipe-separated fields.
        StringBuilder logMessageBuilder = new StringBuilder();
        logMessageBuilder.append(getStartId()).append(separator);
        logMessageBuilder.append(DateTimeUtils.formatToMillisecond(new Date(getStartingTimeMillis()))).append(separator);
        logMessageBuilder.append(FrameworkVersion.getInstance().getVersion()).append(separator);
        logMessageBuilder.append(FrameworkEnvironment.isDebug()).append(separator);
        logMessageBuilder.append(iPAddress).append(separator);
        logMessageBuilder.append(hostName).append(separator);
        logMessageBuilder.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"));
        Logger.getLogger("dravedor.erp.framework.logging.Startup").info(logMessageBuilder.toString());

        Properties props = System.getProperties();
        // String.valueOf turns a missing os.name into "null". Name and version are joined with "/"
        // here, but with a space in the line above.
        String operationSystem = new StringBuilder(String.valueOf(props.getProperty("os.name"))).append("/").append(props.getProperty("os.version")).toString();
        Log.logServerStart(getStartId(), FrameworkVersion.getInstance().getVersion(), FrameworkEnvironment.isDebug(), false,
                new Date(getStartingTimeMillis()), iPAddress, hostName, operationSystem, "");
    }

    public static void stop() {
        // The current state is not checked first. Nothing is caught, so an exception from any
        // teardown step leaves the state at STOPPING.
        serverState = State.STOPPING;

        // Listeners are notified while the web layer, data areas and model still exist.
        ApplicationEventHelper.publishApplicationEvent(new ServerStoppedEvent());

        ERPServerManager.destroyWeb();
        ERPServerManager.destroyDataAreas();

        GOTModelManager.destroyModel();

        ERPServerManager.destroy();
        FrameworkManager.destroy();

        serverState = State.STOPPED;
        log.info("数字域关闭");
    }

    /**
     * Returns null if start() has never been called.
     */
    public static State getServerState() {
        return serverState;
    }

    public static long getStartingTimeMillis() {
        return startingTimeMillis;
    }

    public static String getStartId() {
        return startId;
    }

    public static RunMode getRunMode() {
        return mode;
    }
}
