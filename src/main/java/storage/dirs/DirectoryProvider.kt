/*
 * The defaults select internal FILES storage that is not specific to a user.
 */
package storage.dirs

import android.content.Context
import com.solviria.app.core.dir.DirType
import java.io.File

/**
 * 目录提供者接口
 */
interface DirectoryProvider {
    fun getBusinessDir(
        context: Context,
        business: BusinessKey,
        dirType: DirType = DirType.FILES,
        useExternal: Boolean = false,
        useUserId: Boolean = false,
    ): File
}
