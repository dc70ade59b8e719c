package dravedor.designer.core;

/**
 * 层的授权管理
 */
public interface LayerAuthorizationManager {
}
