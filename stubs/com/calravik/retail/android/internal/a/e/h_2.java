// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed settings of the engine (plain stand-in: nothing stored yet).
package com.calravik.retail.android.internal.a.e;

import android.content.Context;
import com.calravik.retail.android.internal.a.j_2;
import com.calravik.retail.android.internal.a.w;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Observables;

public class h_2 implements j_2 {
    public final c_2 database;
    public final w settings;
    public final Context context;
    public final String name;
    private final MutableObservable<String> token = new MutableObservable<>();

    public h_2(c_2 database, w settings, Context context, String name) {
        this.database = database;
        this.settings = settings;
        this.context = context;
        this.name = name;
    }

    @Override public Observable<String> getPublicToken() { return Observables.empty(); }
    @Override public void setLastLocationTime(long time) { }
    @Override public Observable<Integer> getSuppressionDuration() { return Observables.empty(); }
    @Override public Observable<Long> getSuppressionStart() { return Observables.empty(); }
    @Override public Observable<Integer> getMaxLocationAge() { return Observables.empty(); }
    @Override public Observable<Boolean> getEnabled() { return Observables.empty(); }
    @Override public Observable<Long> getLastLocationUpdate() { return Observables.empty(); }
    @Override public Observable2<String> getTopic() { return Observables.empty(); }
    @Override public Observable2<String> getToken() { return token; }
    @Override public void setToken(String value) { token.set(value); }
}
