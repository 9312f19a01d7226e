/*
 * Gives a model one Long value to compare instances by.
 */
package com.solviria.app.data.model.domain

interface BaseCompareModel {
    val compareValue: Long
}
