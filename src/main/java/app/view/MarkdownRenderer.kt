/*
 * Renders markdown into a TextView through one lazily built Markwon instance shared by all calls,
 * then makes the text selectable and its links clickable. Tables are parsed by the table plugin
 * but suppressed afterwards: a custom plugin gives table blocks no spans and a visitor that does
 * nothing, so they produce no output.
 */
package app.view

import android.text.method.LinkMovementMethod
import android.widget.TextView
import org.commonmark.ext.gfm.tables.TableBlock as HiddenNode
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.MarkwonVisitor

object MarkdownRenderer {

    /**
     * Created on the first non-empty render from that TextView's context and kept afterwards for
     * the life of this object.
     */
    private var markwon: Markwon? = null

    @JvmStatic
    fun render(textView: TextView, text: String?) {
        // Null or empty input clears the view and returns before Markwon is built.
        if (text.isNullOrEmpty()) {
            textView.text = ""
            return
        }

        if (markwon == null) {
            markwon = createMarkwon(textView)
        }

        markwon?.setMarkdown(textView, text)
        textView.setTextIsSelectable(true)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun createMarkwon(textView: TextView): Markwon {
        return Markwon.builder(textView.context)
            .usePlugin(TablePlugin.create(textView.context))
            .usePlugin(TableRenderPlugin())
            .build()
    }

    private class TableRenderPlugin : AbstractMarkwonPlugin() {
        override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
            builder.setFactory(HiddenNode::class.java) { _, _ -> null }
        }

        override fun configureVisitor(builder: MarkwonVisitor.Builder) {
            builder.on(HiddenNode::class.java, NoOpTableVisitor)
        }

        object NoOpTableVisitor : MarkwonVisitor.NodeVisitor<HiddenNode> {
            override fun visit(visitor: MarkwonVisitor, node: HiddenNode) {
                // Nothing is rendered for this node.
            }
        }
    }
}
