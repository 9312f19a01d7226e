/*
 * Converts between a chapter-index-plus-character-offset position in a plain-text publication and
 * a Readium Locator, and carries that pair through JSON and Parcels. toReadiumLocator finds the
 * chapter's reading-order link and derives chapter and whole-book progression from start and end
 * offsets kept in link properties and metadata. It then blocks to borrow the nearest preceding
 * position's number. toTxtDocumentLocator goes the other way: it reads the stored pair and, when
 * parts are missing, rebuilds them from totalProgression or progression.
 */
package org.readium.r2.navigator.txt

import android.os.Parcel
import android.os.Parcelable
import extensions.chapterIndex
import extensions.charOffsetInChapter
import extensions.endOffset
import extensions.startOffset
import extensions.totalLength
import json.JsonConvertible
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positionsByReadingOrder

data class TxtDocumentLocator(val chapterIndex: Int = 0, val charOffsetInChapter: Int = 0) :
	JsonConvertible, Parcelable {
	companion object CREATOR : Parcelable.Creator<TxtDocumentLocator> {
		/**
		 * Reads the ints in the order writeToParcel writes them; swapping either side would mix up
		 * chapter and offset.
		 */
		override fun createFromParcel(parcel: Parcel) = TxtDocumentLocator(
			parcel.readInt(),
			parcel.readInt(),
		)

		override fun newArray(size: Int): Array<TxtDocumentLocator?> = arrayOfNulls(size)
	}

	override fun toJson(): JSONObject =
		JSONObject()
			.put("chapterIndex", chapterIndex)
			.put("charOffsetInChapter", charOffsetInChapter)

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(chapterIndex)
		dest.writeInt(charOffsetInChapter)
	}
}

fun TxtDocumentLocator.toReadiumLocator(publication: Publication): Locator? {
	// A chapter index outside the reading order yields null instead of a locator.
	val link = publication.readingOrder.getOrNull(chapterIndex) ?: return null

	val chapterStart = link.properties.startOffset() ?: 0L
	val chapterEnd = link.properties.endOffset() ?: 0L
	val totalLength = publication.metadata.totalLength() ?: 0L

	// Negative spans clamp to zero, and a zero length gives 0.0 rather than dividing by zero;
	// start 1000, end 3000 and offset 500 give 0.25.
	val chapterLength = (chapterEnd - chapterStart).coerceAtLeast(0L)
	val chapterProgression = if (chapterLength > 0)
		charOffsetInChapter.toDouble() / chapterLength.toDouble()
	else 0.0

	// Measured from the chapter's start offset in the whole text; chapter start 1000, offset 500
	// and total 10000 give 0.15.
	val totalProgression = if (totalLength > 0)
		(chapterStart + charOffsetInChapter).toDouble() /
			totalLength.toDouble()
	else 0.0

	// Blocks the calling thread until the suspending positions lookup finishes.
	return runBlocking {
		val positions = publication.positionsByReadingOrder().getOrNull(chapterIndex) ?: emptyList()
		// 取章内偏移不超过当前位置的最后一个 position，找不到时退回到章节开头
		val justBefore = positions.lastOrNull {
			charOffsetInChapter >= (it.locations.charOffsetInChapter() ?: 0)
		} ?: publication.locatorFromLink(link) ?: return@runBlocking null

		// Href and other fields come from the chosen position and its position number is kept,
		// while the progressions and the raw chapter/offset pair are replaced.
		justBefore.copy(
			locations = Locator.Locations(
				progression = chapterProgression,
				position = justBefore.locations.position,
				totalProgression = totalProgression,
				otherLocations = mapOf(
					"chapterIndex" to chapterIndex,
					"charOffsetInChapter" to charOffsetInChapter,
				),
			)
		)
	}
}

fun Locator.toTxtDocumentLocator(publication: Publication): TxtDocumentLocator? {
	var chapterIndex = locations.chapterIndex()
	var charOffsetInChapter = locations.charOffsetInChapter()
	val totalProgression = locations.totalProgression
	val progression = locations.progression
	Logger.debug(
		"toTxtDocumentLocator: chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter, totalProgression=$totalProgression, progression=$progression"
	)

	val readingOrder = publication.readingOrder
	val totalLength = publication.metadata.totalLength() ?: 0L

	// Used only when no chapter index is stored; chapter lengths are summed in reading order, so
	// lengths 100 and 200 with total 300 and totalProgression 0.5 give target 150, chapter 1,
	// offset 50.
	if (chapterIndex == null && totalLength > 0 && totalProgression != null) {
		val targetOffset = (totalLength * totalProgression).toInt()
		var runningOffset = 0L
		for ((index, link) in readingOrder.withIndex()) {
			val linkStart = link.properties.startOffset() ?: 0L
			val linkEnd = link.properties.endOffset() ?: 0L
			val linkLength = (linkEnd - linkStart).coerceAtLeast(0L)
			if (runningOffset <= targetOffset && targetOffset < runningOffset + linkLength) {
				chapterIndex = index
				charOffsetInChapter =
					(targetOffset - runningOffset).coerceAtLeast(0L).toInt()
				break
			}
			runningOffset += linkLength
		}
		// A target at or beyond the summed chapter lengths matches no chapter, so the book start
		// is used.
		if (chapterIndex == null) {
			chapterIndex = 0
			charOffsetInChapter = 0
		}
	}

	// Scales chapter progression by chapter length, clamped to it; length 400 and progression 0.25
	// give offset 100.
	if (chapterIndex != null && charOffsetInChapter == null) {
		val link = readingOrder.getOrNull(chapterIndex) ?: return null
		val start = link.properties.startOffset() ?: 0L
		val end = link.properties.endOffset() ?: 0L
		val length = (end - start).coerceAtLeast(0L)
		charOffsetInChapter = if (length > 0 && progression != null) {
			(length * progression).toLong().coerceIn(0, length).toInt()
		} else 0
	}

	// Only the out-of-range lookup above returns null; any value still null becomes 0.
	return TxtDocumentLocator(
		chapterIndex = chapterIndex ?: 0,
		charOffsetInChapter = charOffsetInChapter ?: 0,
	)
}
