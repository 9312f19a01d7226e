package com.solviria.feature.valnetro.impl.page.cloneflow

/**
 * 声音克隆流程的宿主能力接口聚合。
 *
 */
interface CloneFlowHost :
    FullScreenListener,
    TransparentStateListener,
    StepLayoutHost,
    VisibilityListener
