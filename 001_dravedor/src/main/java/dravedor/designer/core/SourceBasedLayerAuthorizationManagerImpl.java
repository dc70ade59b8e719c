package dravedor.designer.core;

/**
 * 基于源代码的层授权管理
 */
public class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {
}
