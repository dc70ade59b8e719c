package dravedor.designer.core;

/**
 * 分层实体管理
 */
public class LayeredEntityManagerImpl implements LayeredEntityManager {
}
