package dravedor.designer.core;

/**
 * 层的序列化
 */
public class LayerSerializerImpl implements LayerSerializer {
}
