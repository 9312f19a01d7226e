/*
 * Builds a tree adapter with one layout for all nodes. The init registers a delegate that matches
 * every node, inflates layoutId and hands binding to bindItem along with this adapter. View types
 * pick the first matching delegate, so any delegate added later is never used.
 */
package tree

import android.content.Context
import androidx.annotation.LayoutRes
import treenode.TreeNode
import ui.list.BaseViewHolder

abstract class LayoutTreeAdapter<T>(
    context: Context,
    @LayoutRes private val layoutId: Int,
    rootList: List<TreeNode<T>>
) : TreeAdapter<T>(context, rootList) {

    init {
        addDelegate(object : TreeNodeDelegate<T>() {
            override fun matches(treeNode: TreeNode<T>): Boolean = true
            @LayoutRes
            override fun getLayoutId(): Int = layoutId
            override fun bindViewHolder(
                holder: BaseViewHolder,
                position: Int,
                treeNode: TreeNode<T>
            ) = bindItem(this@LayoutTreeAdapter, holder, position, treeNode)
        })
    }

    abstract fun bindItem(
        adapter: TreeAdapter<T>,
        holder: BaseViewHolder,
        position: Int,
        treeNode: TreeNode<T>
    )
}
