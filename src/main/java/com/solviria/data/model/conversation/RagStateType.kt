/*
 * The four RAG switch states carry no integer value, unlike the enums beside them.
 */
package com.solviria.data.model.conversation

/**
 * RAG 开关的逻辑状态。
 */
enum class RagStateType {
    OFF,
    ERROR,
    LOADING,
    ON
}
