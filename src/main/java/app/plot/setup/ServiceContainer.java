/*
 * Builds and caches the SDK's object graph. Most getters create their object on first call, store
 * it in a public field and return that same instance afterwards, so components built by different
 * getters share dependencies such as the time provider, pending intent factory and sync status.
 * The constructor installs log sinks and a file log writer. When storage is enabled, it also
 * builds every database-backed store on one shared helper and queues a PlotSetupTask. getCore
 * pulls in getGeotriggerManager and getNotificationHandler, so the first call to it can build most
 * of the graph. No getter uses locking.
 */
package app.plot.setup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.a.a_2;
import com.calravik.retail.android.internal.a.b_2;
import com.calravik.retail.android.internal.a.j_2;
import com.calravik.retail.android.internal.a.k_2;
import com.calravik.retail.android.internal.a.l_2;
import com.calravik.retail.android.internal.a.o;
import com.calravik.retail.android.internal.a.s;
import com.calravik.retail.android.internal.a.v;
import com.calravik.retail.android.internal.a.w;
import com.calravik.retail.android.internal.a.x;
import com.calravik.retail.android.internal.a.y;
import com.calravik.retail.android.internal.core.EventStore;
import com.calravik.retail.android.internal.core.http.EventStoreClient;
import com.calravik.retail.android.internal.core.http.HttpClient;
import com.calravik.retail.android.internal.core.http.HttpExecutor;
import com.calravik.retail.android.internal.gcm.GcmTokenHandler;
import com.calravik.retail.android.internal.location.DatabaseTaskQueue;
import com.calravik.retail.android.internal.location.LocationIntervalPolicy;
import com.calravik.retail.android.internal.location.LocationService;
import com.calravik.retail.android.internal.location.LocationSource;
import com.calravik.retail.android.internal.location.LocationUpdateRegistry;
import com.calravik.retail.android.internal.location.LocationUpdater;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.SyncStatus;
import com.calravik.retail.android.internal.location.TriggerStore;
import com.calravik.retail.android.internal.location.Watchdog;
import com.calravik.retail.android.internal.location.r;

import java.io.File;
import java.util.ArrayList;

public final class ServiceContainer {
  public final Context context;
  public final String storageDirectory;
  /**
   * The lazy fields are filled by the getters below, and the database-backed ones only by the
   * constructor when storage is enabled. Within the shown code, watchdog and gcmTokenHandler are
   * assigned only from outside this class.
   */
  public l_2 movementTracker;
  public com.calravik.retail.android.internal.a.c_2 notificationStore;
  public SyncStatus syncStatus;
  public j_2 preferences;
  public HttpExecutor httpClient;
  public com.calravik.retail.android.internal.a.r pendingIntentFactory;
  public b_2 geofenceFetcher;
  public LocationUpdater locationUpdater;
  public NotificationHandler notificationHandler;
  public com.calravik.retail.android.internal.a.i_2 geofenceStore;
  public TriggerStore geotriggerManager;
  public GcmTokenHandler gcmTokenHandler;
  public com.calravik.retail.android.internal.a.g_2 deviceInfo;
  public r sentTriggerStore;
  public EventStore eventStoreClient;
  public a_2 batterySaver;
  public com.calravik.retail.android.internal.a.f.a.a logStore;
  public com.calravik.retail.android.internal.a.f.b_2 resourceProvider;
  public LocationSource intervalPolicy;
  public com.calravik.retail.android.internal.a.f.a_2 resourceMonitor;

  public com.calravik.retail.android.internal.a.d_2 timeProvider;
  public w settingsStore;
  public k_2 locationSource;
  public o notificationDisplay;
  public com.calravik.retail.android.internal.a.u logger;

  public LocationUpdateRegistry taskQueue;
  public s connectivityChecker;

  public y sessionInfo;
  public com.calravik.retail.android.internal.a.p systemSettings;
  public Watchdog watchdog;
  public com.calravik.retail.android.internal.a.h_2 analyticsTracker;
  public com.calravik.retail.android.internal.a.f_2 visitLog;
  public com.calravik.retail.android.internal.a.q openedNotificationStore;
  public v sentNotificationStore;
  public com.calravik.retail.android.internal.c.s permissionChecker;
  public x alarmScheduler;
  public LocalStore triggerStore;

  /**
   * Order matters: storageDirectory must be set before the file log writer that takes it, and the
   * stores must exist before the setup task is queued, since that task reads analyticsTracker and
   * taskQueue when it runs.
   */
  public ServiceContainer(final Context context, final boolean storageEnabled, byte reserved) {
    this.context = context;

    com.calravik.retail.android.internal.a.f.i_2 consoleSink = new com.calravik.retail.android.internal.a.f.i_2();
    // The same list object is later handed to PlotSetupTask, whose onReady appends one more entry
    // to it.
    ArrayList<com.calravik.retail.android.internal.a.m> sinks = new ArrayList<>(3);
    sinks.add(consoleSink);
    com.calravik.retail.android.internal.d.h_2.a(new com.calravik.retail.android.internal.a.e_2(sinks));

    // The directory is the app's private files directory followed by a "plot" subdirectory.
    String subpath = new StringBuilder().append(context.getFilesDir()).append(File.separator).append("plot").toString();
    this.storageDirectory = subpath;

    // Building the writer already calls getTimeProvider, getConnectivityChecker and
    // getLocationSource, so those three exist before any storage object. getLocationSource itself
    // also calls getTimeProvider. Log files use the ".log" suffix.
    com.calravik.retail.android.internal.a.b.a fileLogWriter = new com.calravik.retail.android.internal.a.b.a(this.getTimeProvider(), this.getConnectivityChecker(), this.getLocationSource(), context, this.storageDirectory, ".log");
    this.logger = fileLogWriter;
    com.calravik.retail.android.internal.d.h_2.b(fileLogWriter);

    // getSettings creates the "_plotSettings" settings store here, before the database branch,
    // which opens preferences under the same name.
    com.calravik.retail.android.internal.d.h_2.a(getSettings().b());

    // With storage disabled, preferences, analyticsTracker, the stores and taskQueue stay null,
    // and the getters below pass those nulls on to what they build.
    if (storageEnabled) {
      // One helper for the "_plot" database is shared by every store built below.
      com.calravik.retail.android.internal.a.e.c_2 dbHelper = new com.calravik.retail.android.internal.a.e.c_2(context, "_plot");
      com.calravik.retail.android.internal.a.e.h_2 sqlitePrefs = new com.calravik.retail.android.internal.a.e.h_2(dbHelper, getSettings(), context, "_plotSettings");
      this.preferences = sqlitePrefs;

      this.analyticsTracker = new com.calravik.retail.android.internal.a.e.e_2(dbHelper, sqlitePrefs);
      this.openedNotificationStore = new com.calravik.retail.android.internal.a.e.l_2(dbHelper);

      com.calravik.retail.android.internal.a.e.j_2 sqliteSystemSettings = new com.calravik.retail.android.internal.a.e.j_2(this.getTimeProvider(), dbHelper);
      this.systemSettings = sqliteSystemSettings;

      this.geofenceStore = new com.calravik.retail.android.internal.a.e.g_2(sqliteSystemSettings, dbHelper);
      this.notificationStore = new com.calravik.retail.android.internal.a.e.b(this.systemSettings, dbHelper);

      this.movementTracker = new com.calravik.retail.android.internal.a.e.i_2(dbHelper);

      this.sentNotificationStore = new com.calravik.retail.android.internal.a.e.m(dbHelper);
      this.visitLog = new com.calravik.retail.android.internal.a.e.d_2(dbHelper);

      DatabaseTaskQueue db = new DatabaseTaskQueue(dbHelper, context);
      this.taskQueue = db;
      // The queue stored as taskQueue also serves as the LocationUpdateRegistry passed to getCore
      // and getGeotriggerManager.
      db.enqueue(new PlotSetupTask(this, sinks));

    }
  }

  public final com.calravik.retail.android.internal.a.r getPendingIntentFactory() {
    if (this.pendingIntentFactory == null) {
      // The pending intent factory is shared by getCore, getNotificationHandler,
      // getAlarmScheduler's callers and DefaultComponentProvider, so all of them use one instance.
      this.pendingIntentFactory = new com.calravik.retail.android.internal.a.f.k_2(this.context);
    }

    return this.pendingIntentFactory;
  }

  public final k_2 getLocationSource() {
    if (this.locationSource == null) {
      // The LocationManager is read from the system service once, when the location source is
      // first built.
      LocationManager nm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
      this.locationSource = new com.calravik.retail.android.internal.a.f.h_2(nm, getTimeProvider(), this.context);
    }
    return this.locationSource;
  }

  public final s getConnectivityChecker() {
    if (this.connectivityChecker == null) {
      // The application context is used here, unlike the other getters, which pass the context
      // given to the constructor.
      Context appContext = this.context.getApplicationContext();
      this.connectivityChecker = new com.calravik.retail.android.internal.a.f.l_2(appContext);
    }
    return this.connectivityChecker;
  }

  /**
   * Builds the core on first call, which also triggers the geotrigger manager and notification
   * handler. It reads storage fields directly, so calling it before the constructor has finished
   * sees nulls.
   */
  public final LocationUpdater getCore() {
    // Later calls return the cached updater unchanged, even if fields it was built from are
    // replaced afterwards.
    if (this.locationUpdater == null) {
      k_2 locationProvider = this.getLocationSource();
      // The geofence fetcher is shared with getGeotriggerManager(); whichever method runs first
      // creates it.
      if (this.geofenceFetcher == null) {
        this.geofenceFetcher = new com.calravik.retail.android.internal.a.a.a(this.context);
      }
      b_2 store = this.geofenceFetcher;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.analyticsTracker;
      y power = this.getSessionInfo();
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      x alarms = this.getAlarmScheduler();
      com.calravik.retail.android.internal.a.r pendingIntents = this.getPendingIntentFactory();
      l_2 listeners = this.movementTracker;
      j_2 prefs = this.preferences;
      // The interval policy and its battery saver are built only once; later calls reuse them even
      // if the stores they took have changed.
      if (this.intervalPolicy == null) {
        com.calravik.retail.android.internal.a.i_2 netListener = this.geofenceStore;
        if (this.batterySaver == null) {
          this.batterySaver = new com.calravik.retail.android.internal.a.f.e_2(this.context);
        }
        a_2 locationSettings = this.batterySaver;
        j_2 sharedPrefs = this.preferences;
        com.calravik.retail.android.internal.a.f_2 store2 = this.visitLog;
        com.calravik.retail.android.internal.a.d_2 timeSource = this.getTimeProvider();
        this.intervalPolicy = new LocationIntervalPolicy(listeners, netListener, locationSettings, sharedPrefs, store2, timeSource);

      }
      LocationSource processor = this.intervalPolicy;
      // These two calls build the geotrigger manager and notification handler if they do not exist
      // yet, so getCore needs no earlier call to them.
      TriggerStore triggers = this.getGeotriggerManager();
      NotificationHandler notifications = this.getNotificationHandler();
      LocationUpdateRegistry registry = this.taskQueue;
      // getGeotriggerManager creates syncStatus under the same null check, so both components
      // receive one shared SyncStatus. For example, if getGeotriggerManager runs first, the
      // instance it makes is the one passed to the LocationService here.
      if (this.syncStatus == null) {
        this.syncStatus = new SyncStatus();
      }

      SyncStatus syncStatus = this.syncStatus;
      // All fifteen arguments are read at this point, so nulls from disabled storage are fixed
      // into the LocationService for its lifetime.
      this.locationUpdater = new LocationService(locationProvider, store, deviceSettings, power, clock, alarms, pendingIntents, listeners, prefs, processor, triggers, notifications, registry, syncStatus, this.context);
    }

    return this.locationUpdater;
  }

  /**
   * logStore is shared by the resource provider and resource monitor; each nested check creates it
   * only once.
   */
  public final NotificationHandler getNotificationHandler() {
    if (this.notificationHandler == null) {
      y power = this.getSessionInfo();
      com.calravik.retail.android.internal.a.i_2 netListener = this.geofenceStore;
      com.calravik.retail.android.internal.a.c_2 networkMgr = this.notificationStore;
      com.calravik.retail.android.internal.a.p settings = this.systemSettings;
      com.calravik.retail.android.internal.a.q openedStore = this.openedNotificationStore;
      v sentStore = this.sentNotificationStore;
      if (this.resourceProvider == null) {
        if (this.logStore == null) {
          this.logStore = new com.calravik.retail.android.internal.a.f.a.a(this.context);
        }

        com.calravik.retail.android.internal.a.f.a.a store = this.logStore;
        this.resourceProvider = new com.calravik.retail.android.internal.a.f.a.b(store, this.context);
      }

      com.calravik.retail.android.internal.a.f.b_2 resourceProvider = this.resourceProvider;
      if (this.resourceMonitor == null) {
        if (this.logStore == null) {
          this.logStore = new com.calravik.retail.android.internal.a.f.a.a(this.context);
        }

        com.calravik.retail.android.internal.a.f.a.a store2 = this.logStore;
        this.resourceMonitor = new com.calravik.retail.android.internal.a.f.d_2(this.context, store2);
      }

      com.calravik.retail.android.internal.a.f.a_2 resourceMonitor = this.resourceMonitor;
      // The display is built with the system NotificationManager and the shared pending intent
      // factory, and is created only once.
      if (this.notificationDisplay == null) {
        NotificationManager service = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        com.calravik.retail.android.internal.a.r pendingIntents = this.getPendingIntentFactory();
        this.notificationDisplay = new com.calravik.retail.android.internal.a.f.j_2(this.context, service, pendingIntents);

      }
      o display = this.notificationDisplay;
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      j_2 prefs = this.preferences;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.analyticsTracker;
      s connectivity = this.getConnectivityChecker();
      com.calravik.retail.android.internal.a.f_2 store3 = this.visitLog;
      // These same static descriptors are also passed to the geotrigger manager, so both
      // components use one definition.
      com.calravik.retail.android.internal.d.e_2 notificationDescriptor = FilterableNotification.a;
      com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor = Geotrigger.a;
      this.notificationHandler = new com.calravik.retail.android.internal.c.d_2(power, netListener, networkMgr, settings, openedStore, sentStore, resourceProvider, resourceMonitor, display, clock, prefs, deviceSettings, connectivity, store3, notificationDescriptor, geotriggerDescriptor, this.context);
    }

    return this.notificationHandler;
  }

  public final TriggerStore getGeotriggerManager() {
    if (this.geotriggerManager == null) {
      LocationUpdateRegistry registry = this.taskQueue;
      com.calravik.retail.android.internal.a.i_2 netListener = this.geofenceStore;
      com.calravik.retail.android.internal.a.c_2 networkMgr = this.notificationStore;
      if (this.geofenceFetcher == null) {
        this.geofenceFetcher = new com.calravik.retail.android.internal.a.a.a(this.context);
      }
      b_2 contextStore = this.geofenceFetcher;
      com.calravik.retail.android.internal.d.e_2 notificationDescriptor = FilterableNotification.a;
      com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor = Geotrigger.a;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.analyticsTracker;
      y power = this.getSessionInfo();
      // The HTTP client, deviceInfo and the event store client are each built once. deviceInfo
      // takes the session info and preferences, so with storage disabled it receives null
      // preferences.
      if (this.eventStoreClient == null) {
        if (this.httpClient == null) {
          this.httpClient = new HttpClient("1.15.1", "Plot for Android");

        }
        HttpExecutor info = this.httpClient;
        com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
        if (this.deviceInfo == null) {
          y power2 = this.getSessionInfo();
          j_2 prefs = this.preferences;
          this.deviceInfo = new com.calravik.retail.android.internal.a.f.g_2(power2, prefs);

        }
        com.calravik.retail.android.internal.a.g_2 requests = this.deviceInfo;
        // The endpoint is fixed at construction; the client is cached and not rebuilt for a
        // different endpoint. The server client keeps its own (Date) clock.
        this.eventStoreClient = new EventStoreClient(info, com.calravik.retail.android.internal.core.Clock.SYSTEM, requests, getApiUrl());
      }

      EventStore apiClient = this.eventStoreClient;
      // This uses the same null check as getCore, so whichever method runs first creates the
      // SyncStatus that both share.
      if (this.syncStatus == null) {
        this.syncStatus = new SyncStatus();
      }
      SyncStatus syncStatus = this.syncStatus;
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      j_2 prefs = this.preferences;
      final Context context = this.context;
      this.geotriggerManager = new com.calravik.retail.android.internal.c.e_2(registry, netListener, networkMgr, contextStore, notificationDescriptor, geotriggerDescriptor, deviceSettings, power, apiClient, syncStatus, clock, prefs, context);
    }

    return this.geotriggerManager;
  }

  /**
   * The SDK server's address: the system property "plot.api.url" that a run sets, by default a
   * server on this machine (the vendor's server is not part of this project).
   */
  public static String getApiUrl() {
    // The property is read on every call, but getGeotriggerManager reads it only once, when it
    // builds the client. Setting the property after that has no effect on the cached client.
    return System.getProperty("plot.api.url", "http://127.0.0.1:8089/v1/client");
  }

  public final x getAlarmScheduler() {
    if (this.alarmScheduler == null) {
      // The AlarmManager and the shared time provider are bound at first call.
      this.alarmScheduler = new com.calravik.retail.android.internal.a.f.n((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE), this.getTimeProvider());
    }

    return this.alarmScheduler;
  }

  public final y getSessionInfo() {
    if (this.sessionInfo == null) {
      // The session info is shared by getCore, getNotificationHandler, getGeotriggerManager,
      // deviceInfo and PlotSetupTask.
      this.sessionInfo = new com.calravik.retail.android.internal.a.f.o();
    }

    return this.sessionInfo;
  }

  public final com.calravik.retail.android.internal.a.d_2 getTimeProvider() {
    if (this.timeProvider == null) {
      // A single time provider serves the log writer, location source, alarm scheduler and every
      // component built here.
      com.calravik.retail.android.internal.a.f.f_2 systemClock = new com.calravik.retail.android.internal.a.f.f_2();
      this.timeProvider = systemClock;
    }

    return this.timeProvider;
  }

  public final w getSettings() {
    if (this.settingsStore == null) {
      // The settings store uses the same "_plotSettings" name that the constructor gives the
      // database-backed preferences.
      com.calravik.retail.android.internal.a.f.m settings = new com.calravik.retail.android.internal.a.f.m(this.context, "_plotSettings");
      this.settingsStore = settings;
    }
    return this.settingsStore;
  }
}
