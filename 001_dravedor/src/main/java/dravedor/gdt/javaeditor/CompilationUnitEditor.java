/*
 * Extends the JDT compilation unit editor with accessors for the edited compilation unit, its text
 * widget and its Java source viewer, while saving and disposal go straight to the superclass and
 * text-change handling does nothing. The widget and viewer accessors return null instead of
 * failing when the underlying object is not of the expected type.
 */
package dravedor.gdt.javaeditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaSourceViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;

public class CompilationUnitEditor extends
		org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor {


	public CompilationUnitEditor() {
		super();
	}

	public ICompilationUnit getCompilationUnit() {
		// The editor input's Java element is cast directly, so an input that is not a compilation
		// unit fails with a ClassCastException rather than returning null.
		return (ICompilationUnit) EditorUtility.getEditorInputJavaElement(this, false);
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
	}
	
	/**
	 * Left empty, so text changes trigger no extra handling here.
	 */
	protected void handleTextChanged() {
		
		
	}
	
	@Override
	public void dispose() {
		
		super.dispose();
	}
	@SuppressWarnings("unused")
	private void HqlCheck() {
	}
	public StyledText getActiveEditorStyledText() {
		try {
			// The editor's Control adapter is its text widget; a non-StyledText result or any
			// exception thrown while adapting both yield null.
			Object temp = getAdapter(Control.class);
            if (!(temp instanceof StyledText)) return null;
            return (StyledText) temp;
		} catch (Exception e) {

			return null;
		}
		}

	public JavaSourceViewer getJavaSourceViewer(){
		ISourceViewer viewer = super.getSourceViewer();
		if(viewer instanceof JavaSourceViewer){
			return (JavaSourceViewer)viewer;
		}else{
			return null;
		}
		
	}
}
