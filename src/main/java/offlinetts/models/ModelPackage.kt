package offlinetts.models

/** An installed model package: its unpacked directory (ModelStore installs and finds them). */
internal typealias ModelPackage = ModelDirectory
