package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.h1_2
import org.readium.adapter.pdfium.navigator.i1_2
import org.readium.adapter.pdfium.navigator.l1_2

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
        l1_2,
        i1_2,
        h1_2(),
        PdfiumPreferences(null, 12.0),
    )
