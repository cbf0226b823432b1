/*
 * Holds an image's URI, position, size, frame count and control type, and parcels them in a fixed
 * order. Its view is an ImageView subclass with no drawable set by this code. That view cancels
 * pending ImageLoader work when detached. On a hardware canvas it switches to a software layer if
 * its bitmap exceeds what the canvas can draw.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Model representing image data, loaded from the MIB file.
 * 
 */
public class ImageBlock extends AbstractBlockItem {

	/**
	 * Constant for limit of several sprite images per image.
	 */
	public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;

	/**
	 * Constant for several sprite images per image.
	 */
	public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;

	/**
	 * Constant for one image.
	 */
	public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;

	/**
	 * Static <code>CREATOR</code> used for {@link ImageBlock}, See
	 * {@link Parcelable}.
	 */
	public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new ImageBlock(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new ImageBlock[size];
		}
	};

	/**
	 * Calculates the type of an {@link ImageBlock} by the given
	 * {@link String} representation.
	 * 
	 * @param pTypeString
	 *            The type of the {@link ImageBlock} as a {@link String}.
	 * 
	 * @return The corresponding integer constant, or -1 if no constant was
	 *         found.
	 */
	public static int getTypeFromString(final String pTypeString) {
		// Only the exact strings "0", "1" and "2" map to types; null, " 1" or "01" all give -1.
		if (pTypeString == null) {
			return -1;
		}

		if (pTypeString.equals("0")) {
			return TYPE_SINGLE_CONTROL_ELEMENT;
		} else if (pTypeString.equals("1")) {
			return TYPE_DUAL_CONTROL_ELEMENT;
		} else if (pTypeString.equals("2")) {
			return TYPE_SEQUENCE_CONTROL_ELEMENT;
		} else {
			return -1;
		}
	}

	public int mX = 0;
	public int mY = 0;
	public int mHeight = 0;
	public int mWidth = 0;
	public int mAnimationCount = 0;
	/**
	 * -1 until set, the same value getTypeFromString returns for an unknown string.
	 */
	public int mType = -1;

	/**
	 * Creates a new {@link ImageBlock} object.
	 */
	public ImageBlock() {
		super();
	}

	/**
	 * Creates a new {@link ImageBlock}, from the given {@link Parcel}.
	 * 
	 * @param source
	 *            The {@link Parcel} to read the object's data from.
	 */
	public ImageBlock(Parcel source) {
		super();
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The number of sprite images contained in this image data.
	 * 
	 * @return The number of frames in this image.
	 */
	public int getAnimationCount() {
		return mAnimationCount;
	}

	/**
	 * The height of this image data.
	 * 
	 * @return The height of this image in dp.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * The type of this image data.
	 * 
	 * @return One or the following constants:
	 *         <ul>
	 *         <li>{@link #TYPE_DUAL_CONTROL_ELEMENT}</li>
	 *         <li>{@link #TYPE_SEQUENCE_CONTROL_ELEMENT}</li>
	 *         <li>{@link #TYPE_SINGLE_CONTROL_ELEMENT}</li>
	 *         </ul>
	 */
	public int getType() {
		return mType;
	}

	/**
	 * The width of this image, containing all frames.
	 * 
	 * @return The complete width of the image in dp.
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * The position of this image within the containing {@link BlockView}.
	 * 
	 * @return The X value of this image in dp.
	 */
	public int getX() {
		return mX;
	}

	/**
	 * The position of this image within the containing {@link BlockView}.
	 * 
	 * @return The Y value of this image in dp.
	 */
	public int getY() {
		return mY;
	}

	/**
	 * Sets the animation count of this image to the given value.
	 * 
	 * @param pAnimationCount
	 *            The number of frames in this image.
	 */
	public void setAnimationCount(int pAnimationCount) {
		this.mAnimationCount = pAnimationCount;
	}

	/**
	 * Sets the height of the image to the given value.
	 * 
	 * @param pHeight
	 *            The height in dp.
	 */
	public void setHeight(int pHeight) {
		this.mHeight = pHeight;
	}

	/**
	 * Sets the type of this image to the given value.
	 * 
	 * @param pType
	 *            The type constant.
	 */
	public void setType(int pType) {
		this.mType = pType;
	}

	/**
	 * Sets the width of this image to the given value.
	 * 
	 * @param pWidth
	 *            The width in dp.
	 */
	public void setWidth(int pWidth) {
		this.mWidth = pWidth;
	}

	/**
	 * Sets the x value of this image to the given value.
	 * 
	 * @param pX
	 *            The x value in dp.
	 */
	public void setX(int pX) {
		this.mX = pX;
	}

	/**
	 * Sets the y value of this image to the given value.
	 * 
	 * @param pY
	 *            The y value in dp.
	 */
	public void setY(int pY) {
		this.mY = pY;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as the URI followed by x, y, height, width, animation count and type;
		// readFromParcel must read them in this order.
		dest.writeParcelable(mUri, flags);
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeInt(mAnimationCount);
		dest.writeInt(mType);
	}

	/**
	 * Creates this object's data, from the given {@link Parcel}.
	 * 
	 * @param in
	 *            The {@link Parcel} used to recreate the object.
	 */
	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		mX = in.readInt();
		mY = in.readInt();
		mHeight = in.readInt();
		mWidth = in.readInt();
		mAnimationCount = in.readInt();
		mType = in.readInt();
	}

	@Override
	public ImageView getView(Context context) {
		// Returns a fresh view with no drawable; this block's URI and dimensions are not applied
		// here.
		return new AlvavexImageView(context);
	}

	/**
	 * Override to avoid Hardware Acceleration or HTML5 Canvas size limitations.
	 */
	public class AlvavexImageView extends ImageView {

		/**
		 * Bitmap size recorded by onDraw; these stay 0 until a BitmapDrawable with a bitmap has
		 * been seen.
		 */
		public int mSourceBitmapWidth;
		public int mSourceBitmapHeight;
		/**
		 * Once true, onDraw never re-measures or re-checks limits, so a drawable set later is not
		 * measured.
		 */
		public boolean mBitmapSizeSet = false;

		public AlvavexImageView(Context context) {
			super(context);
		}

		@Override
		public void onDetachedFromWindow() {
			// Stops any ImageLoader load still aimed at this view and drops the drawable before
			// the view is detached.
			ImageLoader.getInstance().cancelDisplayTask(this);
			this.setImageDrawable(null);
			super.onDetachedFromWindow();
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Check if current canvas is hardwareAccelerated.
			if (canvas.isHardwareAccelerated()) {
				// Measurement is retried on each hardware draw until a bitmap is found; until then
				// both sizes are 0 and the limit check cannot trigger.
				if (!mBitmapSizeSet) {
					Drawable mImageSrcDrawable = this.getDrawable();
					if (mImageSrcDrawable != null
							&& mImageSrcDrawable instanceof BitmapDrawable) {
						Bitmap mSrcBitmap = ((BitmapDrawable) mImageSrcDrawable)
								.getBitmap();
						if (mSrcBitmap != null) {
							mSourceBitmapWidth = mSrcBitmap.getWidth();
							mSourceBitmapHeight = mSrcBitmap.getHeight();
							mBitmapSizeSet = true;
						}
					}

					// Check if the current canvas can draw the bitmap.
					if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight
							|| canvas.getMaximumBitmapWidth() < mSourceBitmapWidth) {
						// Now, if the custom canvas can't render the bitmap on
						// hardware, set the view rendering explictly to
						// software since we will like to save the drawable cache
						// on software bitmaps.
						setLayerType(1, null);
					}
				}
			}
			// Always draws through ImageView, including on the frame where the layer type changes.
			super.onDraw(canvas);
		}
	}
}
