/*
 * Another Region TypeToken subclass; being private, it is visible only within this file.
 */
package com.solviria.app.data.manager

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.Region

private class RegionTypeTokenAlt : MoshiProvider.TypeToken<Region>()
