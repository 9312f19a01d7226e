package app.view.container

/**
 * Found by walking up view parents, so an implementation must itself be a ViewParent in the
 * hierarchy.
 */
interface ContainerItem {
    /**
     * 当子视图容器附加到父容器时调用
     * @param container 附加的子视图容器
     */
    fun onAttach(container: ContainerProvider)

    /**
     * 当子视图容器即将从父容器分离时调用
     * @param container 分离的子视图容器
     */
    fun onDetach(container: ContainerProvider)
}
