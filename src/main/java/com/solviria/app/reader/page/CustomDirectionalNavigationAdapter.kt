/*
 * Translates key presses and screen taps into page turns on an OverflowableNavigator, and brackets
 * every turn with the onNavigateStart and onNavigateEnd callbacks. Arrow up, arrow down and space
 * move through reading order directly. Left and right arrows and edge taps go through
 * navigateBackward and navigateForward, which swap direction when the progression is RTL. A tap
 * first checks scroll mode, the view model's menu toggle and whether click-to-page is supported,
 * then compares its x position with left and right edge bands sized from the page width.
 */
package com.solviria.app.reader.page


import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.Reader
import app.event.ClickEvent
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import app.log.ReaderLogger
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.KeyEvent.Key
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.shared.publication.Locator

@OptIn(org.readium.r2.shared.ExperimentalReadiumApi::class)
class CustomDirectionalNavigationAdapter(
	private val navigator: OverflowableNavigator,
	private val viewModel: ReaderViewModel,
	private val tapEdges: Set<TapEdge> = setOf(TapEdge.Horizontal),
	private val handleTapsWhileScrolling: Boolean = false,
	private val minimumHorizontalEdgeSize: Double = 80.0,
	private val horizontalEdgeThresholdPercent: Double? = 0.28,
	private val minimumVerticalEdgeSize: Double = 80.0,
	private val verticalEdgeThresholdPercent: Double? = 0.28,
	private val animatedTransition: Boolean = false,
	private val onNoAction: () -> Unit = {
	},
	private val onNavigateStart: () -> Unit = {
	},
	private val onNavigateEnd: () -> Unit = {
	},
) : InputListener {
		
		enum class TapEdge {
			Horizontal, // left and right edges
			Vertical,   // top and bottom edges
		}
		
		// Turns towards the left edge, following the reading progression.
		private fun navigateBackward(navigator: OverflowableNavigator, animated: Boolean): Boolean {
			// The progression is read from the navigator's current overflow on each call, so a
			// layout change applies to the next turn; under RTL a left turn goes forward.
			val layout = navigator.overflow.value
			return when (layout.readingProgression) {
				ReadingProgression.LTR -> navigator.goBackward(animated)
				ReadingProgression.RTL -> navigator.goForward(animated)
			}
		}
		
		// Turns towards the right edge, following the reading progression.
		private fun navigateForward(navigator: OverflowableNavigator, animated: Boolean): Boolean {
			val layout = navigator.overflow.value
			return when (layout.readingProgression) {
				ReadingProgression.LTR -> navigator.goForward(animated)
				ReadingProgression.RTL -> navigator.goBackward(animated)
			}
		}
		
		override fun onKey(event: KeyEvent): Boolean {
			// Only plain key-down events are handled; key-up and any modifier combination return
			// false so other listeners still receive them.
			if (event.type != KeyEvent.Type.Down || event.modifiers.isNotEmpty()) {
				return false
			}
			
			return when {
				// Up and down ignore reading progression and step through reading order directly.
				event.key == Key.ArrowUp -> {
					onNavigateStart()
					// The navigator's result is returned unchanged; also runs onNavigateEnd
					// afterwards.
					navigator.goBackward(animatedTransition)
						.also { onNavigateEnd() }
				}
				
				event.key == Key.ArrowDown ||
				event.key == Key.Space -> {
					onNavigateStart()
					navigator.goForward(animatedTransition)
						.also { onNavigateEnd() }
				}
				
				event.key == Key.ArrowLeft -> {
					onNavigateStart()
					navigateBackward(navigator, animatedTransition)
						.also { onNavigateEnd() }
				}
				
				event.key == Key.ArrowRight -> {
					onNavigateStart()
					navigateForward(navigator, animatedTransition)
						.also { onNavigateEnd() }
				}
				
				else -> false
			}
		}
		
		override fun onCancel() {
		}
		
		override fun onTap(
			event: TapEvent,
			clickedBlank: Boolean,
			clickedLocator: Locator?
		): Boolean {
			// In scroll mode taps never turn pages, yet the tap is still consumed because control
			// falls through to return true.
			if (navigator.overflow.value.scroll) {
				onNoAction()
			} else if (tapEdges.contains(TapEdge.Horizontal)) {
				// While the menu is expanded the tap only hides it (no turn), so it does not fall
				// through to other listeners.
				if (viewModel.getToggleState().value) {
					ReaderLogger.debug(TAG, "onTap: is menu expanded, no action")
					onNoAction()
					return true
				}
				if (!navigator.overflow.value.isClickToPageSupported) {
					ReaderLogger.debug(TAG, "onTap: click-turn-page closed!")
					onNoAction()
					return true
				}
				val pageWidth: Double = navigator.publicationView.width.toDouble()
				// Edge width is the larger of the minimum and the percentage of page width: 1000
				// px at 0.28 gives max(80, 280) = 280, so the bands are 0..280 and 720..1000; at
				// 200 px it stays 80; with a null percentage it is the minimum.
				val navigationEdgeWidth: Double =
					horizontalEdgeThresholdPercent?.let {
						Math.max(minimumHorizontalEdgeSize, it * pageWidth)
					} ?: minimumHorizontalEdgeSize
				val leftEdgeRange = (0.0)..(navigationEdgeWidth)
				val rightEdgeRange = (pageWidth - navigationEdgeWidth)..(pageWidth)
				
				// The right band is tested first, so where bands overlap on a narrow page (width
				// 100 and edge 80 give 0..80 and 20..100) a tap at 50 turns forward.
				if (event.point.x.toDouble() in rightEdgeRange) {
					// 按钮标签：下一页
					onNavigateStart()
					navigateForward(
						navigator,
						animatedTransition
					)
					onNavigateEnd()
					// Analytics are sent after the turn whatever the navigator returned.
					Reader.emitAnalytics(ClickEvent("Reader_Click_NextPage"))
					AnalyticsUtil.trackClick("rdify_ainvest_reader_reader_readerRight")
				} else if (event.point.x.toDouble() in leftEdgeRange) {
					onNavigateStart()
					// In one-handed mode the left edge also turns to the next page.
					if (navigator.overflow.value.isOneHandedModeSupported) {
						navigateForward(
							navigator,
							animatedTransition
						)
						onNavigateEnd()
						Reader.emitAnalytics(ClickEvent("Reader_Click_NextPage"))
						AnalyticsUtil.trackClick("rdify_ainvest_reader_reader_readerRight")
					} else {
						navigateBackward(
							navigator,
							animatedTransition
						)
						onNavigateEnd()
						Reader.emitAnalytics(ClickEvent("Reader_Click_PrevPage"))
						AnalyticsUtil.trackClick("rdify_ainvest_reader_reader_readerLeft")
					}
				} else {
					// Taps in the middle band, between both edges, are consumed without turning.
					onNoAction()
				}
			}
			return true
		}
		
		override fun onDrag(event: DragEvent): Boolean {
			return super.onDrag(event)
		}
		
		companion object {
			private const val TAG = "CustomDirectionalNavigationAdapter"
		}
	}
