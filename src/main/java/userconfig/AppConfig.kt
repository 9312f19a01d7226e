package userconfig

/**
 * What the host app tells the monitor about itself and the current user (read on every use, so
 * the values may change, e.g. on sign-in): the device uuid, the app version (blank: the package's
 * version name), the user id and the user's uid.
 */
interface AppConfig {
    val uuid: String
    val version: String?
    val userId: String
    val uid: String
}
