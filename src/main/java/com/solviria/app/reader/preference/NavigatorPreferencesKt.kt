package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * 导航器首选项数据存储
 *
 * 该变量是一个上下文中的扩展属性，用于在应用内提供一个单例的Preferences DataStore实例，
 * 以存储和管理导航器相关的首选项。
 *
 * @return 返回一个[DataStore<Preferences>]实例，该实例提供对导航器偏好设置的访问和管理
 */
val Context.navigatorPreferencesDataStore: DataStore<Preferences>
        by preferencesDataStore(name = "navigator-preferences")
