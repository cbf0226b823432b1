/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

public class SdkVersionInfo {
    public final String name;
    public final String version;
    public final String environment;

    public SdkVersionInfo(String name, String version, String environment) {
        this.name = name;
        this.version = version;
        this.environment = environment;
    }
}
