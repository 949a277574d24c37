// Stand-in for the Sensey library, which no registry serves: written for this project from its
// callers. Flip and shake are read from the accelerometer through SensorManager, touch types
// from the MotionEvents handed to setupDispatchTouchEvent.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class Sensey {

    private static final Sensey INSTANCE = new Sensey();

    private Context context;
    private SensorManager sensorManager;
    private final Map<Object, SensorEventListener> detectors = new HashMap<>();
    private TouchTypeDetector touchTypeDetector;

    public static Sensey getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startFlipDetection(FlipDetector.FlipListener listener) {
        startSensorDetection(listener, new FlipDetector(listener));
    }

    public void stopFlipDetection(FlipDetector.FlipListener listener) {
        stopSensorDetection(listener);
    }

    public void startShakeDetection(float threshold, ShakeDetector.ShakeListener listener) {
        startSensorDetection(listener, new ShakeDetector(threshold, listener));
    }

    public void stopShakeDetection(ShakeDetector.ShakeListener listener) {
        stopSensorDetection(listener);
    }

    public void startTouchTypeDetection(TouchTypeDetector.TouchTypListener listener) {
        touchTypeDetector = new TouchTypeDetector(context, listener);
    }

    public void stopTouchTypeDetection() {
        touchTypeDetector = null;
    }

    public void setupDispatchTouchEvent(MotionEvent event) {
        if (touchTypeDetector != null) {
            touchTypeDetector.onTouchEvent(event);
        }
    }

    private void startSensorDetection(Object listener, SensorEventListener detector) {
        detectors.put(listener, detector);
        sensorManager.registerListener(detector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopSensorDetection(Object listener) {
        SensorEventListener detector = detectors.remove(listener);
        if (detector != null) {
            sensorManager.unregisterListener(detector);
        }
    }
}
