/*
 * Adapts constraintlayout's StopLogicEngine to MotionEngine; configure passes its six arguments,
 * in the same order, to the inherited config.
 */
package app.motion.engine;

import androidx.constraintlayout.core.motion.utils.StopLogicEngine;

/** Accelerate/cruise/decelerate curve towards a target (constraintlayout's stop logic). */
public class CurveEngine extends StopLogicEngine implements MotionEngine {

    public void configure(float currentPos, float destination, float currentVelocity,
            float maxTime, float maxAcceleration, float maxVelocity) {
        config(currentPos, destination, currentVelocity, maxTime, maxAcceleration, maxVelocity);
    }
}
