package app.motion.engine;

import androidx.constraintlayout.core.motion.utils.StopEngine;

/** Stop engine driving MotionInterpolatorController: position, velocity and stop state over time. */
public interface MotionEngine extends StopEngine {
}
