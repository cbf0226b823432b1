// Stand-in for a missing part of the bundled location SDK (com.calravik): the SDK's configuration (public token, enable on first run, cooldown).
package com.calravik.retail.android;

public class PlotConfiguration {
    private String publicToken;
    private boolean enableOnFirstRun = true;
    private int cooldownPeriod;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() { return publicToken; }
    public void setPublicToken(String publicToken) { this.publicToken = publicToken; }
    public boolean getEnableOnFirstRun() { return enableOnFirstRun; }
    public int getCooldownPeriod() { return cooldownPeriod; }
    public void setCooldownPeriod(int cooldownPeriod) { this.cooldownPeriod = cooldownPeriod; }
}
