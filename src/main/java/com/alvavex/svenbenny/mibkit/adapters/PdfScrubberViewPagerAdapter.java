/*
 * Backs the thumbnail strip shown under a PDF pager, one row per file in the issue's thumbnails
 * subfolder, labelled with a page number starting at 1. Tapping a row highlights it and moves the
 * PdfViewPager to the same position. The highlighted row is kept in selectedPosition, and
 * setCurrentItemPosition rebinds both the old and the new row so only one row carries the
 * highlight.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class PdfScrubberViewPagerAdapter extends RecyclerView.Adapter<PdfScrubberViewPagerAdapter.PdfScrubberViewHolder> {
    public Context context;
    public File[] pdfImages;
    public String filePath;
    public int selectedPosition = 0;
    public PdfViewPager pdfViewPager;
    public String issueId;

    public PdfScrubberViewPagerAdapter(Context context, String filePath, PdfViewPager pdfViewPager,
                                       String issueId) {
        this.context = context;
        // All thumbnail paths below are built from this subfolder, with each file named by its
        // zero-based position.
        this.filePath = filePath + "/thumbnails";
        this.pdfViewPager = pdfViewPager;
        this.issueId = issueId;
        // The listing is taken once, so thumbnails added later are not counted until a new adapter
        // is made.
        pdfImages = new File(this.filePath).listFiles();
    }

    @Override
    public PdfScrubberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_scrubber_view, parent, false);
        return new PdfScrubberViewHolder(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(PdfScrubberViewHolder holder, final int position) {
        // Loads the thumbnail synchronously on the thread that binds the row and then gives the
        // bitmap both to the view directly and to Glide.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(new StringBuilder("file://")
        .append(filePath)
        .append("/").append(position).toString());
        holder.pageNoText.setText("Page " + (position + 1));
        holder.thumbnailImg.setImageBitmap(bitmap);
        Glide.with(context)
                .load(bitmap)
                .into(holder.thumbnailImg);
        // Rows are reused, so both branches set the background, keeping an old highlight from
        // staying on a recycled row.
        if (position == selectedPosition) {
            holder.itemParent.setBackground(context.getDrawable(R.drawable.pdf_scrubber_view));
        } else {
            holder.itemParent.setBackgroundColor(ContextCompat.getColor(context, R.color.solid_grey_220));
        }
        holder.thumbnailImg.setOnClickListener(view -> {
            setCurrentItemPosition(position);
            pdfViewPager.setCurrentItem(position);
        });
    }
    public void setCurrentItemPosition(int position) {
        // Example: with row 3 selected, tapping row 7 rebinds row 3 without the highlight and row
        // 7 with it.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(position);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int getItemCount() {
        // A missing thumbnails folder makes the listing null, which counts as zero rows.
        return pdfImages == null ? 0 : pdfImages.length;
    }


    public static class PdfScrubberViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailImg;
        public TextView pageNoText;
        public LinearLayout itemParent;
        public PdfScrubberViewHolder(View itemView) {
            super(itemView);
            thumbnailImg = (ImageView) itemView.findViewById(R.id.pdf_scrubber_thumbnail_img);
            pageNoText = (TextView) itemView.findViewById(R.id.pdf_page_number);
            itemParent = (LinearLayout) itemView.findViewById(R.id.pdf_adapter_item);
        }
    }
}
