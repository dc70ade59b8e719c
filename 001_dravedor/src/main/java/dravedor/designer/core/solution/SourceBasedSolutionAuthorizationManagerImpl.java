package dravedor.designer.core.solution;

/**
 * 基于源代码的应用授权管理
 */
public class SourceBasedSolutionAuthorizationManagerImpl implements SolutionAuthorizationManager {
}
