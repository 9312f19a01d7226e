package com.solviria.app.reader.page

import android.transition.Fade

/**
 * The book cover's part of the reader's shared-element transition: fades the cover in while the
 * reader opens and out when it returns ([isReturn]).
 */
class CoverFadeTransition(isReturn: Boolean) : Fade(if (isReturn) Fade.OUT else Fade.IN)
