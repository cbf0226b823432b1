/*
 * Lazily created process-wide holder for one int state, starting at 0; Instance creates it on
 * first call, and the public constructor can make separate copies.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * Singleton fuer den Zustand der Hilfe-Mib
 */
public class CheckHelpMibStateSingleton {

    public int mCheckState;
    public static CheckHelpMibStateSingleton instance;

    public CheckHelpMibStateSingleton () {
        mCheckState = 0;
    }
    public static CheckHelpMibStateSingleton Instance() {
        if (instance == null) {
            instance = new CheckHelpMibStateSingleton();
        }
        return instance;
    }

    public int getState () {
        return mCheckState;
    }

    public void setState (int state) {
        this.mCheckState = state;
    }
}
