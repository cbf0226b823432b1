/*
 * Shows a six-face cubic panorama in full screen from image paths and camera limits carried in the
 * launch extras. createBundle copies a PanoramaBlock's values into a Bundle, and onCreate reads
 * them back to configure the camera field of view, pitch and yaw limits and starting direction
 * before giving the panorama to a PanoramaGL PLManager. The manager must get its content view and
 * onCreate before the panorama is set. After that, every lifecycle callback and every touch event
 * is forwarded to it.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;

public class PanoramaActivity extends FragmentActivity {
	
	public PLManager plManager;
	public static final String INITFOV = "initfov";
	public static final String MINFOV = "minfov";
	public static final String MAXFOV = "maxfov";
	public static final String USEGYRO = "usegyro";
	public static final String UPLIMIT = "uplimit";
	public static final String DOWNLIMIT = "downlimit";
	public static final String LEFTLIMIT = "leftlimit";
	public static final String RIGHTLIMIT = "rightlimit";
	public static final String ROTATEX = "rotatex";
    public static final String ROTATEY = "rotatey";
    public static final String IMAGEPATHS = "imagepaths";
    public static final String NUMASSETS = "num-assets";

    public static Bundle createBundle(PanoramaBlock panoramaBlock) {
        Bundle args = new Bundle();
        args.putInt(NUMASSETS, panoramaBlock.getNumOfAssets());
        args.putFloat(INITFOV, panoramaBlock.getInitialFov());
        args.putFloat(MINFOV, panoramaBlock.getMinimumFov());
        args.putFloat(MAXFOV, panoramaBlock.getMaximumFov());
        args.putInt(ROTATEX, panoramaBlock.getRotateX());
        args.putInt(ROTATEY, panoramaBlock.getRotateY());
        args.putInt(DOWNLIMIT, panoramaBlock.getDownLimit());
        args.putInt(UPLIMIT, panoramaBlock.getUpLimit());
        args.putInt(LEFTLIMIT, panoramaBlock.getLeftLimit());
        args.putInt(RIGHTLIMIT, panoramaBlock.getRightLimit() );
        // getImagePaths() must return an actual ArrayList, otherwise this cast throws
        // ClassCastException.
        args.putStringArrayList(IMAGEPATHS, (ArrayList<String>) panoramaBlock.getImagePaths());
        args.putBoolean(USEGYRO, panoramaBlock.isUseGyro());
        return args;
    }

    public PanoramaActivity() {
        super();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle arguments = this.getIntent().getExtras();
				
		this.plManager = new PLManager(this);
		// PLManager is given the layout and its own onCreate before any panorama is attached. The
		// activity then shows the manager's view instead of the layout directly.
		this.plManager.setContentView(R.layout.panorama_activity_fragment);
		this.plManager.onCreate();

		// create panorama
		PLCubicPanorama panorama = new PLCubicPanorama();
		float initialFov = arguments.getFloat(INITFOV);
		float minimumFov = arguments.getFloat(MINFOV);
		float maximumFov = arguments.getFloat(MAXFOV);
		// The limits are stored as integers and converted to floats for the camera. UPLIMIT and
		// DOWNLIMIT become the pitch maximum and minimum, and RIGHTLIMIT and LEFTLIMIT become the
		// yaw maximum and minimum.
		float upLimit = arguments.getInt(UPLIMIT)*1.0f;
		float downLimit = arguments.getInt(DOWNLIMIT)*1.0f;
		float rightLimit = arguments.getInt(RIGHTLIMIT)*1.0f;
		float leftLimit = arguments.getInt(LEFTLIMIT)*1.0f;
		float rx = arguments.getInt(ROTATEX);
		float ry = arguments.getInt(ROTATEY);

		panorama.getCamera().setFov(initialFov);
		panorama.getCamera().setFovMax(maximumFov);
		panorama.getCamera().setFovMin(minimumFov);
		panorama.getCamera().setPitchMax(upLimit);
		panorama.getCamera().setPitchMin(downLimit);
		panorama.getCamera().setYawMax(rightLimit);
	    panorama.getCamera().setYawMin(leftLimit);
	    // The rotate-Y value is passed first and rotate-X second, both as the initial view and as
	    // the current one.
	    panorama.getCamera().setInitialLookAt(ry, rx);
		panorama.getCamera().lookAt(ry, rx);
	   

		// defines all textures for the panorama
		if(arguments.getStringArrayList(IMAGEPATHS).size() > 0 && arguments.getStringArrayList(IMAGEPATHS).size() < 7) {
			// Faces without an image stay blank, as in the inline panorama.
			try {
				// The list order does not match the face order: path 0 goes to face 0, path 2 to
				// face 1, path 3 to face 2, path 1 to face 3, and paths 4 and 5 to faces 4 and 5.
				// With only 4 paths, faces 0 to 3 are set, get(4) throws, and the catch leaves
				// faces 4 and 5 blank.
				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(0)), false), 0);
				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(2)), false), 1);
				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(3)), false), 2);
				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(1)), false), 3);

				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(4)), false), 4);
				panorama.setImage(new PLImage(PLUtils.getBitmap(this, arguments.getStringArrayList(IMAGEPATHS).get(5)), false), 5);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		// Gyroscope-driven rotation is started before the panorama is set.
		if(arguments.getBoolean(USEGYRO)) {
			this.plManager.startSensorialRotation();
		}
		this.plManager.setPanorama(panorama);
		
		// asigna al manager como vista
		setContentView(this.plManager.getView());
	}

	@Override
	public void onDestroy() {
		// libera el manager
		this.plManager.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// pausa el manager
		this.plManager.onPause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// resumen el manager
		this.plManager.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// envia el evento tactil al panoramamanager
		return this.plManager.onTouchEvent(event);
	}
}
