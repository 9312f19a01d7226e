package com.solviria.app.reader.engine

/**
 * 引擎标识符
 */
enum class EngineId {
    /**
     * Source-adapter engine.
     */
    READIUM,           // Readium 引擎
    LEGADO_ADAPTER,    // Legado 源适配器
    NATIVE             // 原生引擎
}
