/*
 * Declares a view that is driven by JSON messages and can be started, stopped and asked for its
 * status.
 */
package app.adcolony.bridge;

import org.json.JSONObject;

public interface ViewBridge
{
   void onMessage(JSONObject json);
   void start();
   void stop();
   int getStatus();
}
