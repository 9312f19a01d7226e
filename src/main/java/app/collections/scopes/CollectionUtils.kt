/*
 * Merges two collections while avoiding copies where it can, and filters member scopes down to the
 * non-null, non-empty ones.
 */
package app.collections.scopes

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

/**
 * 集合操作工具类
 */
object CollectionUtils {

    /**
     * 合并两个集合
     * 优化以避免不必要的复制：尽可能重用现有集合
     */
    fun <T> union(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
        // The result may be one of the inputs itself. An existing LinkedHashSet collection1 is
        // changed in place, and an empty collection returns collection1 unchanged, which is null
        // if collection1 was null. Example: collection1 = list [a, b] and collection = [b, c] give
        // a new set [a, b, c], with duplicates dropped and first-seen order kept.
        return when {
            collection.isEmpty() -> collection1 // 如果collection为空，直接返回collection1
            collection1 == null -> collection    // 如果collection1为null，直接返回collection
            collection1 is LinkedHashSet<*> -> {
                // 如果collection1已经是LinkedHashSet，直接添加collection的元素
                @Suppress("UNCHECKED_CAST")
                (collection1 as LinkedHashSet<T>).apply {
                    addAll(collection)
                }
            }
            else -> {
                // 否则创建新的LinkedHashSet
                LinkedHashSet<T>(collection1).apply {
                    addAll(collection)
                }
            }
        }
    }

    /**
     * 从作用域集合中过滤出有效的作用域
     * 过滤掉 null 和 Scope.None 的作用域
     */
    fun filterActiveScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
        return SmartList<MemberScope>().apply {
            for (scope in scopes) {
                if (scope != null && scope != MemberScope.Empty.INSTANCE) {
                    add(scope)
                }
            }
        }
    }
}
