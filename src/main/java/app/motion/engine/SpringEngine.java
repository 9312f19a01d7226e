/*
 * Adapts constraintlayout's SpringStopEngine to MotionEngine; configure passes its eight
 * arguments, in the same order, to the inherited springConfig.
 */
package app.motion.engine;

import androidx.constraintlayout.core.motion.utils.SpringStopEngine;

/** Damped spring towards a target (constraintlayout's spring stop engine). */
public class SpringEngine extends SpringStopEngine implements MotionEngine {

    public void configure(float currentPos, float target, float currentVelocity, float mass,
            float stiffness, float damping, float stopThreshold, int boundaryMode) {
        springConfig(currentPos, target, currentVelocity, mass, stiffness, damping, stopThreshold, boundaryMode);
    }
}
