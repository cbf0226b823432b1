// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): the camera only records its settings.
package com.panoramagl;

public class PLCamera {
    public float fov, fovMin, fovMax, pitchMin, pitchMax, yawMin, yawMax;
    public float pitch, yaw, initialPitch, initialYaw;

    public void setFov(float value) { fov = value; }
    public void setFovMin(float value) { fovMin = value; }
    public void setFovMax(float value) { fovMax = value; }
    public void setPitchMin(float value) { pitchMin = value; }
    public void setPitchMax(float value) { pitchMax = value; }
    public void setYawMin(float value) { yawMin = value; }
    public void setYawMax(float value) { yawMax = value; }

    public void setInitialLookAt(float pitchValue, float yawValue) {
        initialPitch = pitchValue;
        initialYaw = yawValue;
    }

    public void lookAt(float pitchValue, float yawValue) {
        pitch = pitchValue;
        yaw = yawValue;
    }
}
