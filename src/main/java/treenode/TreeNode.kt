package treenode

/**
 * A node of an expandable tree (e.g. the table of contents): its [data], its [children] (null for
 * a leaf), its depth [level] (0 for roots) and whether its children are shown ([isExpanded]).
 */
class TreeNode<T>(
    val data: T?,
    var children: MutableList<TreeNode<T>>? = null,
    val level: Int = 0,
    var parent: TreeNode<T>? = null,
    var isExpanded: Boolean = false,
) {
    val isLeaf: Boolean get() = children.isNullOrEmpty()

    companion object {
        /** Builds a forest from [roots], taking each item's children from [childrenOf]. */
        fun <T> build(
            roots: List<T>,
            childrenOf: (T) -> List<T>,
            level: Int = 0,
            parent: TreeNode<T>? = null,
        ): MutableList<TreeNode<T>> = roots.mapTo(mutableListOf()) { item ->
            val node = TreeNode(item, null, level, parent)
            val kids = childrenOf(item)
            if (kids.isNotEmpty()) node.children = build(kids, childrenOf, level + 1, node)
            node
        }
    }
}
