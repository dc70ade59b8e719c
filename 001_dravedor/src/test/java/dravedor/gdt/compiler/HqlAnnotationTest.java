/*
 * Parses a small layer class with JDT, resolving bindings against the jar or folder that holds the
 * Hql annotation, and requires no compile problems. It then visits fields and assignments, and
 * uses ASTHelper to collect @Hql fields that have an initializer and assignments to checked @Hql
 * variables. Exactly the two checked statements must be collected, in source order. The valid
 * statement parses into a tree, and building an HQLStatement from the broken one throws the
 * expected message.
 */
package dravedor.gdt.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.gotmodel.table.Hql;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.junit.jupiter.api.Test;

/**
 * A layer class that uses @Hql compiles against the framework, and the HQL check (as HQLCompilationParticipant walks
 * it: @Hql fields and assignments to @Hql variables, unless checked = false) marks its broken statement.
 */
class HqlAnnotationTest {

	private static final String SOURCE = "package demo.layers.sys;\n"
			+ "import dravedor.erp.gotmodel.table.Hql;\n"
			+ "public class SalesQuery {\n"
			+ "	@Hql private String good = \"from SalesTable t where t.RecId = 1\";\n"
			+ "	@Hql(checked = false) private String skipped = \"select from\";\n"
			+ "	@Hql private String bad;\n"
			+ "	void init() { bad = \"select t.Name from\"; skipped = \"update\"; }\n"
			+ "}\n";

	@Test
	void layerClassCompilesAndItsBadHqlIsMarked() throws Exception {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setSource(SOURCE.toCharArray());
		parser.setUnitName("SalesQuery.java");
		Map<String, String> options = new HashMap<>();
		JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
		parser.setCompilerOptions(options);
		// The code source of Hql is where that class was loaded from, and it becomes the only
		// class path entry for resolving bindings.
		String framework = new File(Hql.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The trailing true adds the running JVM's own classes, which lets java.lang.String
		// resolve.
		parser.setEnvironment(new String[] { framework }, null, null, true);
		parser.setResolveBindings(true);
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);
		assertEquals("[]", Arrays.toString(unit.getProblems()));

		List<ASTNode> checked = new ArrayList<>();
		unit.accept(new ASTVisitor() {
			@Override
			public boolean visit(FieldDeclaration node) {
				// Fields without an = have no initializer to check, as with bad. Returning false
				// keeps the visitor out of the field's children.
				if (ASTHelper.isContainsHql(node.modifiers(), ASTHelper.COMMONTREE_TYPE_CHECK) && node.toString().contains("=")) {
					checked.add(ASTHelper.findHqlNode(node));
				}
				return false;
			}

			@Override
			public boolean visit(Assignment node) {
				// An assignment is kept only when getDeclarationNode reports the assigned variable
				// as a checked @Hql declaration, which leaves out the assignment to skipped.
				if (ASTHelper.getDeclarationNode(node, null, ASTHelper.COMMONTREE_TYPE_CHECK)) {
					checked.add(ASTHelper.findHqlNode(node));
				}
				return false;
			}
		});
		assertEquals(Arrays.asList("from SalesTable t where t.RecId = 1", "select t.Name from"),
				Arrays.asList(ASTHelper.getHql(checked.get(0)), ASTHelper.getHql(checked.get(1))));
		// Only two nodes are collected, because both the initializer and the assignment of skipped
		// are left out.
		assertEquals(2, checked.size());
		// The valid statement must produce a tree without throwing; nothing else about the tree is
		// asserted.
		ASTHelper.getAntlrTree(ASTHelper.getHql(checked.get(0)), ASTHelper.COMMONTREE_TYPE_CHECK);
		RuntimeException marked = assertThrows(RuntimeException.class, () -> new HQLStatement(null, checked.get(1)));
		assertEquals("HQL语法结构错误", marked.getMessage());
	}
}
