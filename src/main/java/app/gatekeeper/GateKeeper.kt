/*
 * Holds one named boolean flag, the unit GateKeeperRepository stores per appId.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
