package dravedor.designer.core;

/**
 * 层的序列化
 */
public interface LayerSerializer {
}
