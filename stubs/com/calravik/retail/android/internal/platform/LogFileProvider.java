// Stand-in for a missing part of the bundled location SDK (com.calravik): the debug log file.
package com.calravik.retail.android.internal.platform;

import java.io.File;

public interface LogFileProvider {
    File getLogFile();
}
