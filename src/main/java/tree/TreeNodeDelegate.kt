/*
 * One node kind: matches selects nodes, getLayoutId names the view, and addDelegate sets adapter.
 */
package tree

import androidx.annotation.LayoutRes
import treenode.TreeNode
import ui.list.BaseViewHolder

abstract class TreeNodeDelegate<T> {
    lateinit var adapter: TreeAdapter<T>
    abstract fun matches(treeNode: TreeNode<T>): Boolean
    @LayoutRes
    abstract fun getLayoutId(): Int
    abstract fun bindViewHolder(holder: BaseViewHolder, position: Int, treeNode: TreeNode<T>)
}
