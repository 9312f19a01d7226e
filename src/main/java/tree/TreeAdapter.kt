/*
 * Shows a tree of TreeNode items in a RecyclerView as a flat list. visibleNodes holds each root,
 * followed depth-first by the descendants reachable through expanded nodes. expandNode and
 * collapseNode splice a node's visible descendants in or out and send matching range
 * notifications, while refresh rebuilds the whole list. Each view type is the index of the first
 * delegate whose matches accepts the node, so delegates must be added before the list binds.
 */
package tree

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import treenode.TreeNode
import ui.list.BaseViewHolder

open class TreeAdapter<T>(
    private val context: Context,
    private val rootTreeNodeList: List<TreeNode<T>>
) : RecyclerView.Adapter<BaseViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val delegates: MutableList<TreeNodeDelegate<T>> = mutableListOf()
    private val visibleNodes: MutableList<TreeNode<T>> = mutableListOf()

    init {
        rebuildVisibleNodes()
    }

    private fun rebuildVisibleNodes() {
        visibleNodes.clear()
        rootTreeNodeList.forEach { root ->
            visibleNodes += root
            if (root.isExpanded) visibleNodes += TreeNodeUtils.flattenChildren(root)
        }
    }

    fun addDelegate(delegate: TreeNodeDelegate<T>) {
        delegate.adapter = this
        delegates.add(delegate)
    }

    fun collapseNode(treeNode: TreeNode<T>?) {
        if (treeNode == null) return
        treeNode.isExpanded = false
        val startIndex = visibleNodes.indexOf(treeNode)
        val descendants = TreeNodeUtils.flattenChildren(treeNode)
        // Descendants sit right after the node, so a node at 3 with two visible descendants
        // removes positions 4 and 5. A node that is not visible only has its flag changed.
        if (startIndex >= 0 && descendants.isNotEmpty()) {
            visibleNodes.removeAll(descendants)
            notifyItemRangeRemoved(startIndex + 1, descendants.size)
            notifyNodeChanged(treeNode)
        }
    }

    fun toggleNode(treeNode: TreeNode<T>) {
        if (treeNode.isExpanded) collapseNode(treeNode) else expandNode(treeNode)
    }

    fun expandNode(treeNode: TreeNode<T>?) {
        if (treeNode == null) return
        treeNode.isExpanded = true
        val index = visibleNodes.indexOf(treeNode)
        // flattenChildren ignores the node's own flag, so it computes the same list whether the
        // node was just expanded or collapsed.
        val descendants = TreeNodeUtils.flattenChildren(treeNode)
        if (index >= 0 && descendants.isNotEmpty()) {
            visibleNodes.addAll(index + 1, descendants)
            notifyItemRangeInserted(index + 1, descendants.size)
            notifyNodeChanged(treeNode)
        }
    }

    fun indexOfData(data: T): Int = visibleNodes.indexOfFirst { data == it.data }

    fun getNode(index: Int): TreeNode<T>? = visibleNodes.getOrNull(index)

    fun getRootNodes() = rootTreeNodeList

    override fun getItemCount(): Int = visibleNodes.size

    override fun getItemViewType(position: Int): Int {
        val node = visibleNodes[position]
        // The returned index doubles as the position in delegates that onCreateViewHolder and
        // onBindViewHolder look up.
        delegates.forEachIndexed { idx, d -> if (d.matches(node)) return idx }
        throw IllegalArgumentException("No TreeNodeDelegate matches position=$position")
    }

    fun notifyNodeChanged(treeNode: TreeNode<T>) {
        val index = visibleNodes.indexOf(treeNode)
        if (index >= 0 && index < visibleNodes.size) notifyItemChanged(index)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        delegates[getItemViewType(position)].bindViewHolder(
            holder, position, visibleNodes[position]
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val delegate = delegates[viewType]
        val view = inflater.inflate(delegate.getLayoutId(), parent, false)
        return BaseViewHolder(view)
    }

    /**
     * Call this after changing nodes by any other means, because visibleNodes is otherwise updated
     * only by expandNode and collapseNode.
     */
    fun refresh() {
        rebuildVisibleNodes()
        notifyDataSetChanged()
    }
}
