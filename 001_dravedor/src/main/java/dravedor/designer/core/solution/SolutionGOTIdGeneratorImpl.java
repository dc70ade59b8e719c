package dravedor.designer.core.solution;

/**
 * 应用GOT实体ID的生成
 */
public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {
}
