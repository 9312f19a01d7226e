package com.solviria.app.reader.model

/** The custom reading background is stored and passed around as one [CustomBackgroundImageState]. */
typealias BackgroundImageState = CustomBackgroundImageState
