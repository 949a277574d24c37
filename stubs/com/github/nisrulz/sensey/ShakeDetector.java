// Stand-in for the Sensey library, which no registry serves: written for this project. One shake
// is each rise of the acceleration, less gravity, above the threshold (m/s^2).
package com.github.nisrulz.sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShakeDetected();
    }

    private final float threshold;
    private final ShakeListener listener;
    private boolean shaking;

    ShakeDetector(float threshold, ShakeListener listener) {
        this.threshold = threshold;
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration > threshold) {
            if (!shaking) {
                shaking = true;
                listener.onShakeDetected();
            }
        } else {
            shaking = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
