/*
 * A compiler problem reported by an HQL check, holding the file name, character range, line number
 * and message passed to the constructor. It always reports itself as an error, never as a warning.
 * It uses the not-fixable external problem ID and the syntax category, and returns the HQL marker
 * type constant as its marker type.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.Dravedor;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.IProblem;

/**
 * HQL检查发现的问题，以HQL标记类型报告
 */
public class HQLProblem extends CategorizedProblem {
	private String originatingFileName;
	private int sourceStart;
	private int sourceEnd;
	private int sourceLineNumber;
	private String message;

	public HQLProblem(String originatingFileName, int sourceStart, int sourceEnd, int sourceLineNumber, String message) {
		this.originatingFileName = originatingFileName;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
		this.sourceLineNumber = sourceLineNumber;
		this.message = message;
	}

	@Override
	public String[] getArguments() {
		// There are no message arguments; the full text is held in message.
		return new String[0];
	}

	@Override
	public int getID() {
		// ExternalProblemNotFixable tells JDT that no quick fix applies to this problem.
		return IProblem.ExternalProblemNotFixable;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public char[] getOriginatingFileName() {
		// A null file name gives null rather than an empty array.
		return originatingFileName == null ? null : originatingFileName.toCharArray();
	}

	@Override
	public int getSourceStart() {
		return sourceStart;
	}

	@Override
	public int getSourceEnd() {
		return sourceEnd;
	}

	@Override
	public int getSourceLineNumber() {
		return sourceLineNumber;
	}

	@Override
	public boolean isError() {
		return true;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public void setSourceStart(int sourceStart) {
		// The source range and line can be changed after construction, but the message and file
		// name stay as constructed.
		this.sourceStart = sourceStart;
	}

	@Override
	public void setSourceEnd(int sourceEnd) {
		this.sourceEnd = sourceEnd;
	}

	@Override
	public void setSourceLineNumber(int lineNumber) {
		this.sourceLineNumber = lineNumber;
	}

	@Override
	public int getCategoryID() {
		return CAT_SYNTAX;
	}

	@Override
	public String getMarkerType() {
		return Dravedor.HQL_MARKER_ID;
	}
}
