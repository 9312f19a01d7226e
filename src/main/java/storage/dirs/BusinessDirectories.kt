/*
 * Builds per-business directories as root/environment/(userId or "common")/business name. The root
 * is chosen by DirType and the external flag. Environment and user ID are mutable fields, so later
 * calls reflect the latest setters, while Files returned earlier keep their old paths.
 */
package storage.dirs

import android.content.Context
import com.solviria.app.core.dir.DirType
import com.solviria.app.core.env.Environment
import java.io.File

/**
 * 业务目录管理类
 * 用于管理与特定业务相关的目录
 */
class BusinessDirectories : BaseDirectories(), DirectoryProvider {

    private var environment: Environment = Environment.PRO
    private var userId: String = "unknown"
    
    /**
     * 获取业务文件目录
     */
    override fun getBusinessDir(
        context: Context,
        business: BusinessKey,
        dirType: DirType,
        useExternal: Boolean,
        useUserId: Boolean,
    ): File {
        val baseDir = when (dirType) {
            DirType.FILES -> if (useExternal) externalFilesDir(context) else internalFilesDir(context)
            DirType.CACHE -> if (useExternal) externalCacheDir(context) else internalCacheDir(context)
        }

        return baseDir
            .ensureDir(environment.value)
            .ensureDir(if (useUserId) userId else "common")
            .ensureDir(business.name)
    }
    
    /**
     * 设置当前环境
     */
    fun setEnvironment(env: Environment) {
        environment = env
    }

    /**
     * 设置当前用户ID
     */
    fun setUserId(userId: String?) {
        // A null ID maps to "unknown", which is the same as the initial value.
        this.userId = userId ?: "unknown"
    }

    companion object
}
