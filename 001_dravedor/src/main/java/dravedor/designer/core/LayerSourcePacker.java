package dravedor.designer.core;

/**
 * 层源代码的打包
 */
public interface LayerSourcePacker {
}
