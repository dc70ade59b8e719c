package dravedor.designer.core.solution;

/**
 * 应用的授权管理
 */
public interface SolutionAuthorizationManager {
}
