/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.core.util;

import sdk.ads.core.internal.util.SdkCore;

/** The engine's JSON helpers and globals under another name (see SdkCore). */
public class CoreHelper extends SdkCore {
}
