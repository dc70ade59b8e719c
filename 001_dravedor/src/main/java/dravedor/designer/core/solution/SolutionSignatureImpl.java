package dravedor.designer.core.solution;

/**
 * 应用的签名
 */
public class SolutionSignatureImpl implements SolutionSignature {
}
