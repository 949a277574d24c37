// Stand-in for the Sensey library, which no registry serves: written for this project. Reports
// face up or face down from the accelerometer's z axis.
package com.github.nisrulz.sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class FlipDetector implements SensorEventListener {

    public interface FlipListener {
        void onFaceUp();

        void onFaceDown();
    }

    // Gravity along z beyond this many m/s^2 counts as lying flat.
    private static final float FLAT = 8f;

    private final FlipListener listener;

    FlipDetector(FlipListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float z = event.values[2];
        if (z > FLAT) {
            listener.onFaceUp();
        } else if (z < -FLAT) {
            listener.onFaceDown();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
