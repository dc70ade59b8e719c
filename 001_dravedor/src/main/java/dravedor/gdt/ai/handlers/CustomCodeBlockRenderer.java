/*
 * Renders Markdown through flexmark with two overrides: fenced code blocks become a titled HTML
 * panel with copy, insert and replace buttons, and raw HTML blocks are passed through, with blocks
 * whose lines start with a think div preceded by a wrapper and an empty border div. The nested
 * Factory registers the renderer as an extension and creates a new renderer for each options set.
 * Button labels are read from OSChatView static fields each time a block is rendered.
 */
package dravedor.gdt.ai.handlers;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;

import dravedor.gdt.ai.OSChatView;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CustomCodeBlockRenderer implements NodeRenderer {

	public static class Factory implements NodeRendererFactory {
		@NotNull
		@Override
		public NodeRenderer apply(@NotNull DataHolder options) {
			return new CustomCodeBlockRenderer();
		}
	}

	@Override
	public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
		Set<NodeRenderingHandler<?>> set = new HashSet<>();
		// Each handler is registered for one node class, so the cast inside its lambda matches the
		// node it receives.
		set.add(new NodeRenderingHandler(FencedCodeBlock.class,(node,context,html)-> render((FencedCodeBlock) node,context,html)));
		//这里是处理html渲染的
		set.add(new NodeRenderingHandler(HtmlBlock.class, (node,context,html)-> renderHtmlBlock((HtmlBlock) node,context,html)));

		return set;
	}
	private void renderHtmlBlock(HtmlBlock node, NodeRendererContext context, HtmlWriter html) {
		String htmlContent = node.getContentChars().toString();
		// MULTILINE lets a think div on any line of the block match, not only on the first; the
		// dot does not cross line breaks, so only the start of that line is checked.
		Pattern pattern = Pattern.compile("^<div class='think'>.*",Pattern.MULTILINE); // MULTILINE 允许 ^ 匹配每行的开头
		Matcher matcher = pattern.matcher(htmlContent);
		if(matcher.find()) {
			html.line();
			html.raw("<div class='think-wrap'>");
			html.raw("<div class='border'>");
			html.raw("</div>");
			html.raw(htmlContent);
			html.line();
		}else {
			html.raw(htmlContent);
			html.raw("</div>");
		}

	}
	private void render(FencedCodeBlock node, NodeRendererContext context, HtmlWriter html) {
		// Each html.attr call queues an attribute that the next withAttr().tag consumes, so every
		// class and onclick lands on the element opened after it. The result is an unclassed outer
		// div holding div.code-wrap, which holds div.code-title (an empty div.left plus three
		// div.right buttons) and div.code.
		html.withAttr().tag("div", ()->{
			html.attr("class", "code-wrap");
			html.withAttr().tag("div", ()->{
				html.attr("class", "code-title");
				html.withAttr().tag("div", ()->{
					html.attr("class", "left");
					html.withAttr().tag("div",()->{});
					html.attr("class", "right");
					// The index given to handleCopy tells the page script which button was
					// clicked: 0 is copy, 1 is insert, 2 is replace, matching the label written
					// into each div.
					html.attr("onclick", "handleCopy(event,0)");
					html.withAttr().tag("div",()->html.text(OSChatView.copyWord));
					html.attr("class", "right");
					html.attr("onclick", "handleCopy(event,1)");
					html.withAttr().tag("div",()->html.text(OSChatView.insert));
					html.attr("class", "right");
					html.attr("onclick", "handleCopy(event,2)");
					html.withAttr().tag("div",()->html.text(OSChatView.replace));
				});
				html.attr("class", "code");
				html.withAttr().tag("div", ()->{
					html.line();
					html.srcPosWithTrailingEOL(node.getChars()).withAttr().tag("pre").openPre();
					html.attr("class", "language-java");
					// The body is written as escaped text with normalized line endings, and the
					// language-java class queued just before is put on the code tag whatever
					// language the fence names.
					html.srcPosWithEOL(node.getContentChars()).withAttr().tag("code");
					html.text(node.getContentChars().normalizeEOL());
					html.tag("/code");
					html.tag("/pre").closePre();
				});
			});
		});


	}

}
