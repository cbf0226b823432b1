package com.alvavex.svenbenny.mibkit.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.HandleModalPopUpViewFrame;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * Render a {@link Slide} object to a {@link SlideView}.
 */
public class SlideRenderer {

    /**
     * Render a {@link Slide} object.
     * 
     * @param context The {@link Context} to use for creating {@link Resources}.
     * @param slide The {@link Slide} object to render.
     * @param size The {@link IssueSize} object representing the target size of
     *            the {@link Slide} to render.
     * @param imageQuality The image quality used in the conversion.
     * @return The {@link SlideView} object.
     */
    public static SlideView render(Context context, Slide slide, IssueSize size,
            float imageQuality) {

    	// The view is inflated with no parent, so its layout params are set explicitly below; the
    	// height comes from the slide and the width fills the container.
    	final SlideView slideView = (SlideView) LayoutInflater.from(context).inflate(R.layout.slide, null);
    	
    	//Set the slide height
    	slideView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, slide.getHeight()));
    	
    	//Set the background color of the slide
        slideView.setBackgroundColor(slide.getBackgroundColor());

        //Add a listener to know when the view has been layed out
		slideView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Width is only known after layout, so it is read here rather than at render time.
			@Override
			public void onGlobalLayout() {
				//Remove this listener now so that it only happens once
				slideView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		
				//Save the width of the slide
				int slideWidth = slideView.getWidth();	
				// The shared popup frame gets the measured slide width; the last slide laid out
				// wins.
				HandleModalPopUpViewFrame.Instance().setWidth(slideWidth);
			}
		});  	
   
        Resources r = context.getResources();
        // The border is computed from the display metrics, the current orientation and the issue
        // size, and is shared by every block on this slide.
        IssueBorder borderLayout = new IssueBorder(r.getDisplayMetrics(), r.getConfiguration().orientation, size.mIssueHeight, size.mIssueWidth);

        List<Block> blocks = slide.getBlockList();
        List<View> clickableAreas = new ArrayList<View>();
        List<View> inlinePopups = new ArrayList<View>();
        // Blocks render in list order, so later blocks stack above earlier ones until the
        // reordering below.
        for (Block block : blocks) {
        	List<View> createdViews = BlockRenderer.renderBlock(context, slideView, block,
                    RenderUtils.getCalculatedLayoutParams(block, borderLayout), imageQuality, null, borderLayout);
            for (View view : createdViews) {
            	//If it is the type of block we need, store the view so we can bring it to the front later
            	if (ClickableAreaBlock.ClickableAreaView.class.isInstance(view)) {
            		clickableAreas.add(view);
            	}
            	else if (InlinePopupView.class.isInstance(view)) {
            		inlinePopups.add(view);
            	}
            }
        }
        
        //Bring all clickable areas to the front
        for (View view : clickableAreas) {
	        // Raising clickable areas after all blocks are added keeps them above the content so
	        // they receive touches.
	        view.bringToFront();
        }
        
        //Bring all inline popups to the front, above the clickable areas
        for (View view : inlinePopups) {
	        // Popups are raised last so they sit above the clickable areas; swapping these two
	        // loops would hide popups under clickable areas.
	        view.bringToFront();
        }
        

        return slideView;
    }
}
