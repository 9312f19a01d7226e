/*
 * Marks config types and extends Serializable so instances can be Java-serialized.
 */
package com.solviria.app.core.env.config

import java.io.Serializable

interface IEnvConfig: Serializable
