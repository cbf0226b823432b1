/*
 * Removes the container element whose id is given in a message. When the container holds no
 * matching view or element, the message type and id are reported instead.
 */
package app.adcolony.bridge;

import android.view.View;

import core.ads.api.app.util.Globals;

// Removes an element added to a container previously.
public class ViewRemover implements MessageHandler
{
   public final AdContainer container;

   public ViewRemover(AdContainer container)
   {
      this.container = container;
   }

   @Override
   public void handle(AdMessage message)
   {
      if ( !container.accepts(message) )
         return;

      int id = Globals.getInt(message.params, "id");
      // Both maps are cleared before the check, so an entry that is present in only one of them is
      // still dropped.
      View view = container.views.remove(Integer.valueOf(id));
      AdElement element = container.elements.remove(Integer.valueOf(id));
      if ( view != null && element != null )
         container.removeView(element);
      else
         Globals.getController().getReporter().report(message.type, "" + id);
   }
}
