package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesSerializer
import org.readium.adapter.pdfium.navigator.PdfiumPublicationPreferencesFilter
import org.readium.adapter.pdfium.navigator.PdfiumSharedPreferencesFilter

/**
 * PdfiumPreferencesEditor 是 PreferencesEditor<PdfiumPreferences> 的类型别名。
 */
typealias PdfiumPreferencesEditor = PreferencesEditor<PdfiumPreferences>

/**
 * 为 PDF 提供首选项管理工厂。
 *
 * 该工厂基于 AndroidX DataStore 实现，负责管理 PDF 阅读器的用户偏好设置。
 * 默认首选项的第二个参数设为 12.0，其余均为默认值。
 *
 * @param dataStore 用于存储和管理首选项的 DataStore <Preferences> 实例。
 */
class PdfiumPreferencesManagerFactory(
    dataStore: DataStore<Preferences>,
) : PreferencesManagerFactory<PdfiumPreferences>(
        dataStore,
        PdfiumPreferences::class,
        PdfiumSharedPreferencesFilter,
        PdfiumPublicationPreferencesFilter,
        PdfiumPreferencesSerializer(),
        PdfiumPreferences(null, 12.0),
    )
