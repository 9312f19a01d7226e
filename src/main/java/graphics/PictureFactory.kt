package graphics

import android.graphics.Picture
import pool.Pools

/** Makes the Pictures the recorders record into. */
class PictureFactory : Pools.Factory<Picture> {
    override fun create(): Picture = Picture()
}
