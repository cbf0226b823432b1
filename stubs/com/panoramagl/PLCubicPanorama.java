// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): a cube of six face images; no 3D rendering.
package com.panoramagl;

public class PLCubicPanorama implements PLIPanorama {
    private final PLCamera mCamera = new PLCamera();
    private final PLImage[] mFaces = new PLImage[6];

    @Override
    public PLCamera getCamera() {
        return mCamera;
    }

    public void setImage(PLImage image, int face) {
        if (face >= 0 && face < mFaces.length) {
            mFaces[face] = image;
        }
    }

    public PLImage getImage(int face) {
        return face >= 0 && face < mFaces.length ? mFaces[face] : null;
    }
}
