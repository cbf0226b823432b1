/*
 * Models a PDF page block: position, size, animation count, control type, page number and
 * shared-asset data, all parcelled in a fixed field order. The inner image view cancels its
 * pending ImageLoader load when detached. When drawing on a hardware canvas, it switches itself to
 * a software layer if its bitmap is larger than the canvas can hold. The static renderer,
 * descriptor, page and bitmap list belong to the class, not to any block.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Model for a PDF page block with position, size and control element type; the view itself is an
 * empty AlvavexImageView filled elsewhere.
 */
public class PdfBlock extends AbstractBlockItem
{

    /**
     * These are the codes stored in mType; getTypeFromString produces them from "0" to "2", and
     * the constructor uses -1 when no type is set.
     */
    public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;
    public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;
    public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;

    public int mX, mY, mHeight, mWidth, mAnimationCount;
    public int mType; //0 for SINGLE, 1 for DUAL, 2 for SEQUENCE
    /**
     * Being static, one descriptor, renderer, current page and bitmap list are shared by every
     * PdfBlock, and none of them is written to the parcel.
     */
    public static ParcelFileDescriptor mFileDescriptor;
    public static PdfRenderer mPdfRenderer;
    public static PdfRenderer.Page mCurrentPage;
    public static ArrayList<Bitmap> pdfList = new ArrayList<>();
    public int mPageNumber;
    public boolean mSharedAsset;
    public String mSharedAssetVerticalId;

    public PdfBlock()
    {
        super();
        mX = 0;
        mY = 0;
        mHeight = 0;
        mWidth = 0;
        mAnimationCount = 0;
        mType = -1;
        mPageNumber = 0;
        mSharedAssetVerticalId = null;
        mSharedAsset = false;
    }

    /**
     * readFromParcel sets each parcelled field, so the no-argument defaults are not applied first.
     */
    public PdfBlock(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PdfBlock> CREATOR = new Parcelable.Creator<PdfBlock>()
    {
        @Override
        public PdfBlock createFromParcel(Parcel in)
        {
            return new PdfBlock(in);
        }

        @Override
        public PdfBlock[] newArray(int size)
        {
            return new PdfBlock[size];
        }
    };

    /**
     * Must match writeToParcel's order: Uri, x, y, height, width, animation count, type, page
     * number, vertical id, then the shared flag byte. Note that height comes before width.
     */
    private void readFromParcel(Parcel in)
    {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mAnimationCount = in.readInt();
        mType = in.readInt();
        mPageNumber = in.readInt();
        mSharedAssetVerticalId = in.readString();
        mSharedAsset = in.readByte() > 0;
    }

    public int getAnimationCount()
    {
        return mAnimationCount;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    public String getSharedAssetVerticalId()
    {
        return mSharedAssetVerticalId;
    }

    public int getType()
    {
        return mType;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getX()
    {
        return mX;
    }

    public int getY()
    {
        return mY;
    }

    public boolean isSharedAsset()
    {
        return mSharedAsset;
    }

    public void setAnimationCount(int mAnimationCount)
    {
        this.mAnimationCount = mAnimationCount;
    }

    public void setHeight(int mHeight)
    {
        this.mHeight = mHeight;
    }

    public void setPageNumber(int pageNumber)
    {
        mPageNumber = pageNumber;
    }

    public void setSharedAsset(boolean mSharedAsset)
    {
        this.mSharedAsset = mSharedAsset;
    }

    public void setSharedAssetVerticalId(String mSharedAssetVerticalId)
    {
        this.mSharedAssetVerticalId = mSharedAssetVerticalId;
    }

    public void setType(int mType)
    {
        this.mType = mType;
    }

    public void setWidth(int mWidth)
    {
        this.mWidth = mWidth;
    }

    public void setX(int x)
    {
        mX = x;
    }

    public void setY(int y)
    {
        mY = y;
    }

    /**
     * Each call builds a new view, and the block does not keep it.
     */
    @Override
    @SuppressLint("NewApi")
    public ImageView getView(final Context context)
    {
        return new AlvavexImageView(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mAnimationCount);
        dest.writeInt(mType);
        dest.writeInt(mPageNumber);
        dest.writeString(mSharedAssetVerticalId);
        dest.writeByte((byte)(mSharedAsset ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Maps "0", "1" and "2" to the matching type code; null or any other string, such as "3" or "
     * 1", gives -1.
     */
    public static int getTypeFromString(String s)
    {
        int type = -1;
        if(s != null)
        {
            if(s.equals("0"))
                type = 0;
            else if(s.equals("1"))
                type = 1;
            else if(s.equals("2"))
                type = 2;
        }
        return type;
    }

    /**
     * This is an inner class, so each instance holds a reference to the PdfBlock whose getView
     * created it.
     */
    public class AlvavexImageView extends ImageView
    {
        // Source Bitmap data
        public int mSourceBitmapHeight;
        public int mSourceBitmapWidth;
        /**
         * Set the first time onDraw reads the drawable's bitmap size; from then on the size check
         * is skipped.
         */
        public boolean mBitmapSizeSet = false;

        public AlvavexImageView(Context context)
        {
            super(context);
        }

        @Override
        public void onDetachedFromWindow()
        {
            // Cancels any pending ImageLoader display aimed at this view and drops its drawable
            // before the normal detach runs.
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            // The size check runs only on hardware-accelerated canvases, and only until a bitmap
            // size has been recorded.
            if(canvas.isHardwareAccelerated())
            {
                if(!mBitmapSizeSet)
                {
                    Drawable drawable = getDrawable();
                    if(drawable != null && drawable instanceof BitmapDrawable)
                    {
                        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                        if(bitmap != null)
                        {
                            mSourceBitmapWidth = bitmap.getWidth();
                            mSourceBitmapHeight = bitmap.getHeight();
                            mBitmapSizeSet = true;
                        }
                    }

                    // With no BitmapDrawable the sizes stay 0 and this test fails. If a canvas
                    // allowed at most 4096 pixels and the bitmap were 5000 tall, the view would
                    // switch to a software layer.
                    if(canvas.getMaximumBitmapHeight() < mSourceBitmapHeight
                            || canvas.getMaximumBitmapWidth() < mSourceBitmapWidth)
                    {
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }

            super.onDraw(canvas);
        }
    }
}
