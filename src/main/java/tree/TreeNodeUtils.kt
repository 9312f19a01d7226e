/*
 * Lists visible descendants depth-first: each child, then its subtree only when that child is
 * expanded.
 */
package tree

import treenode.TreeNode

internal object TreeNodeUtils {
    fun <T> flattenChildren(parent: TreeNode<T>): List<TreeNode<T>> = buildList {
        parent.children?.forEach { child ->
            add(child)
            if (child.isExpanded) addAll(flattenChildren(child))
        }
    }
}
