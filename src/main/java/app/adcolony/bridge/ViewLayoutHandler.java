/*
 * Copies x, y, width and height from a message aimed at this surface view into the view's fields,
 * its frame layout params and its surface buffer size.
 */
package app.adcolony.bridge;

import org.json.JSONObject;

import core.ads.api.app.util.Globals;

// Adjusts the position and size of an existing view
public class ViewLayoutHandler implements MessageHandler
{
   public final AdSurfaceView view;

   public ViewLayoutHandler(AdSurfaceView view)
   {
      this.view = view;
   }

   @Override
   public void handle(AdMessage message)
   {
      if ( !view.isTarget(message) )
         return;

      JSONObject params = message.params;

      view.x = Globals.getInt(params, "x");
      view.y = Globals.getInt(params, "y");
      view.width = Globals.getInt(params, "width");
      view.height = Globals.getInt(params, "height");

      // The cast requires the view's layout params to be FrameLayout params. The x and y values
      // become the left and top margins.
      android.widget.FrameLayout.LayoutParams layout_params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();

      layout_params.setMargins(view.x, view.y, 0, 0);
      layout_params.width = view.width;
      layout_params.height = view.height;

      view.setLayoutParams(layout_params);
      // Fixes the surface buffer to the new size, so the drawn area matches the resized view.
      view.getHolder().setFixedSize(view.width, view.height);
   }
}
