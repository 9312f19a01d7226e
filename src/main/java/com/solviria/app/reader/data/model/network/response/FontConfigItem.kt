/*
 * Immutable value holder for one font configuration entry, with equality and copy generated from
 * all ten properties.
 */
package com.solviria.app.reader.data.model.network.response

data class FontConfigItem(
    val id:Int,
    val name: String,
    val size: Long,
    val url: String,
    val platform: String,
    val sequence: Int,
    val language: List<String>,
    val md5: String,
    val sampleImage: String,
    val groupName:Map<String,String>
)
