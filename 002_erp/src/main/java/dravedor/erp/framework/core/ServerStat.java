/*
 * Exposes ERPServer's start id, start time and running state through one shared static instance.
 */
package dravedor.erp.framework.core;

import java.util.Date;

/*
 * 此状态类已弃用
 */
@Deprecated
public class ServerStat {

    private static ServerStat stat = new ServerStat();

    public String getServerStatId() {
        return ERPServer.getStartId();
    }

    public static ServerStat getStat() {
        return stat;
    }

    public Date getServerStartedTime() {
        return new Date(ERPServer.getStartingTimeMillis());
    }

    public boolean isStarted() {
        // Returns true only in the RUNNING state; every other state gives false.
        if (ERPServer.getServerState() == ERPServer.State.RUNNING) {
            return true;
        }
        return false;
    }

}
