// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed movement tracker of the engine (plain stand-in: keeps the last fix).
package com.calravik.retail.android.internal.a.e;

import android.location.Location;
import com.calravik.retail.android.internal.a.l_2;

public class i_2 implements l_2 {
    public final c_2 database;
    public Location last;

    public i_2(c_2 database) {
        this.database = database;
    }

    @Override public void setLocation(Location location) { last = location; }
    @Override public boolean isStationary() { return false; }
    @Override public boolean hasSpeed() { return last != null && last.hasSpeed(); }
    @Override public double getSpeed() { return last != null ? last.getSpeed() : 0; }
}
