// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.load.engine

/** NONE turns coil's disk cache off for the request; every other value leaves it on. */
enum class DiskCacheStrategy { ALL, NONE, DATA, RESOURCE, AUTOMATIC }
