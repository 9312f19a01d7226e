// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.load

/** Where a loaded resource came from. */
enum class DataSource { LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE }
