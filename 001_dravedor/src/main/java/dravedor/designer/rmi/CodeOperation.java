package dravedor.designer.rmi;

import java.rmi.Remote;

/**
 * 设计器的代码操作远程接口（RMI）
 */
public interface CodeOperation extends Remote {
}
