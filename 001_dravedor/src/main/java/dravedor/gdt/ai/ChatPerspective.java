package dravedor.gdt.ai;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ChatPerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective as specified in the extension.
	 */
	public static final String ID = "dravedor.os.chatplg.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// The chat view is docked left of the editor area and takes 30% of the width; the editor
		// keeps the rest.
		String editorArea = layout.getEditorArea();
		// 1. 添加视图
		layout.addView(OSChatView.ID, IPageLayout.LEFT, 0.3f, editorArea);

		// 2. 配置视图可关闭
		layout.getViewLayout(OSChatView.ID).setCloseable(true);
	}

}
