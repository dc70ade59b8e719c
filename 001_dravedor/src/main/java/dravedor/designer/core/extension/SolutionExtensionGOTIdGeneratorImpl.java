package dravedor.designer.core.extension;

/**
 * 应用扩展GOT实体ID的生成
 */
public class SolutionExtensionGOTIdGeneratorImpl implements SolutionExtensionGOTIdGenerator {
}
