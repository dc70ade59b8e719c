package dravedor.designer.core;

/**
 * 层级管理
 */
public interface LayerLevelManager {
}
