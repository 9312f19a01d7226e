package graphics

import android.graphics.RenderNode
import androidx.annotation.RequiresApi
import pool.Pools

/** Makes the RenderNodes RenderNodeRecorder draws through (API 29+). */
@RequiresApi(29)
class RenderNodeFactory : Pools.Factory<RenderNode> {
    override fun create(): RenderNode = RenderNode("RenderNodeRecorder")
}
