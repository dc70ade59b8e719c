package dravedor.gdt.util;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.StringLiteral;

class ASTHelperClosure7 extends ASTVisitor {
	private final List list;

	ASTHelperClosure7(List list) {
		this.list = list;
	}

	@Override
	public boolean visit(StringLiteral node) {
		if (list.isEmpty() && !(node.getParent() instanceof Annotation)) {
			list.add(node);
		}
		return false;
	}

	@Override
	public boolean visit(Assignment node) {
		node.accept(new ASTVisitor() {

			@Override
			public boolean visit(InfixExpression node1) {
				if (list.isEmpty()) {
					list.add(node1);
				}
				return false;
			}

			@Override
			public boolean visit(StringLiteral node2) {
				if (list.isEmpty() && !(node2.getParent() instanceof Annotation)) {
					list.add(node2);
				}
				return false;
			}
		});
		return false;
	}

	@Override
	public boolean visit(InfixExpression node) {
		if (list.isEmpty()) {
			list.add(node);
		}
		return false;
	}

	@Override
	public boolean visit(ParenthesizedExpression node) {
		if (list.isEmpty()) {
			list.add(node);
		}
		return false;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// 去掉String.format()语句
		if (node.getName().toString().equals("format") && node.getExpression() != null
				&& node.getExpression().toString().equals("String"))
			return false;
		return true;
	}
}
