package app.adcolony.bridge;

import android.view.View;

import core.ads.api.app.util.Globals;

// Shows or hides the surface view as requested by a message.
public class VisibilityHandler implements MessageHandler
{
   public final AdSurfaceView view;

   public VisibilityHandler(AdSurfaceView view)
   {
      this.view = view;
   }

   @Override
   public void handle(AdMessage message)
   {
      // Messages for other views are ignored.
      if ( !view.isTarget(message) )
         return;

      // Hiding uses INVISIBLE rather than GONE, so the view keeps its layout space.
      view.setVisibility(Globals.getBoolean(message.params, "visible") ? View.VISIBLE : View.INVISIBLE);
   }
}
