/*
 * Supplies ConstraintLayout's MotionInterpolator with interpolation and velocity by delegating to
 * whichever engine was configured last. A curve engine exists from construction and is active by
 * default. setupCurve and setupSpring each switch the active engine and then configure it, so
 * getInterpolation, getVelocity and isFinished report the engine chosen by the most recent setup
 * call.
 */
package app.motion;

import androidx.constraintlayout.motion.widget.MotionInterpolator;

import app.motion.engine.CurveEngine;
import app.motion.engine.MotionEngine;
import app.motion.engine.SpringEngine;

public class MotionInterpolatorController extends MotionInterpolator {
    private CurveEngine curveEngine = new CurveEngine();
    /**
     * Created on the first setupSpring call and reused after that, with each later call
     * overwriting its previous configuration.
     */
    private SpringEngine springEngine;
    private MotionEngine activeEngine;

    public MotionInterpolatorController() {
        MotionEngine engine = this.curveEngine;
        this.activeEngine = engine;
    }

    @Override // androidx.constraintlayout.motion.widget.MotionInterpolator
    public float getVelocity() {
        return this.activeEngine.getVelocity();
    }

    public void setupCurve(float currentPos, float target, float duration, float stiffness, float velocity, float damping) {
        this.activeEngine = this.curveEngine;
        this.curveEngine.configure(currentPos, target, duration, stiffness, velocity, damping);
    }

    public boolean isFinished() {
        return this.activeEngine.isStopped();
    }

    public void setupSpring(float currentPos, float target, float velocity, float mass, float stiffness, float damping, float stopThreshold, int boundaryMode) {
        if (this.springEngine == null) {
            this.springEngine = new SpringEngine();
        }
        this.activeEngine = this.springEngine;
        this.springEngine.configure(currentPos, target, velocity, mass, stiffness, damping, stopThreshold, boundaryMode);
    }

    @Override // androidx.constraintlayout.motion.widget.MotionInterpolator
    public float getInterpolation(float v) {
        return this.activeEngine.getInterpolation(v);
    }
}
