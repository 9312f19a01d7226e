package com.solviria.reader.nativ.legado.ui.book.read

import androidx.appcompat.app.AppCompatActivity

/**
 * 最小化的阅读器 Activity 骨架。
 */
abstract class ReadBookActivity : AppCompatActivity()
