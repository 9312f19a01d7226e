/*
 * Fixes MoshiProvider.TypeToken to Region through a subclass that is private to this file.
 */
package com.solviria.app.data.manager

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.Region

private class RegionTypeToken : MoshiProvider.TypeToken<Region>()
