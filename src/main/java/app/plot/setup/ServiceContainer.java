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

/**
 * Hand-wired dependency container. Most components are created lazily on first get and then
 * cached; the fields filled only in the constructor stay null when storage is disabled, and
 * components built from them receive nulls.
 */
public final class ServiceContainer {
  public final Context context;
  public final String storageDirectory;
  public l_2 listenerManager;
  public com.calravik.retail.android.internal.a.c_2 networkManager;
  public SyncStatus clockSource;
  public j_2 eventQueue;
  public HttpExecutor appInfo;
  public com.calravik.retail.android.internal.a.r connectivityChecker;
  public b_2 databaseHelper;
  public LocationUpdater coreManager;
  public NotificationHandler beaconManager;
  public com.calravik.retail.android.internal.a.i_2 networkListener;
  public TriggerStore geotriggerManager;
  public GcmTokenHandler analyticsBackend;
  public com.calravik.retail.android.internal.a.g_2 requestFactory;
  public r sentTriggerStore;
  public EventStore pluginRegistry;
  public a_2 locationRegistry;
  public com.calravik.retail.android.internal.a.f.a.a logStore;
  public com.calravik.retail.android.internal.a.f.b_2 logWriter;
  public LocationSource eventProcessor;
  public com.calravik.retail.android.internal.a.f.a_2 serviceStore;

  public com.calravik.retail.android.internal.a.d_2 timeProvider;
  public w settingsStore;
  public k_2 locationSource;
  public o notificationHandler;
  public com.calravik.retail.android.internal.a.u logger;

  public LocationUpdateRegistry contextBridge;
  public s settingsFactory;

  public y powerSource;
  public com.calravik.retail.android.internal.a.p systemSettings;
  public Watchdog syncManager;
  public com.calravik.retail.android.internal.a.h_2 deviceSettings;
  public com.calravik.retail.android.internal.a.f_2 dataStore;
  public com.calravik.retail.android.internal.a.q networkStore;
  public v sdkListener;
  public com.calravik.retail.android.internal.c.s permissionChecker;
  public x alarmScheduler;
  public LocalStore triggerStore;

  /**
   * The byte parameter is not read.
   */
  public ServiceContainer(final Context context, final boolean storageEnabled, byte reserved) {
    this.context = context;

    com.calravik.retail.android.internal.a.f.i_2 consoleSink = new com.calravik.retail.android.internal.a.f.i_2();
    // The list is kept after wrapping so a later setup task can add more sinks; capacity 3 leaves
    // room for them.
    ArrayList<com.calravik.retail.android.internal.a.m> sinks = new ArrayList<>(3);
    sinks.add(consoleSink);
    com.calravik.retail.android.internal.d.h_2.a(new com.calravik.retail.android.internal.a.e_2(sinks));

    // Storage path is "<filesDir>/plot", built from the app's internal files directory.
    String subpath = new StringBuilder().append(context.getFilesDir()).append(File.separator).append("plot").toString();
    this.storageDirectory = subpath;

    // Calls lazy getters before any storage fields exist; these getters must not depend on
    // storage-backed fields.
    com.calravik.retail.android.internal.a.b.a fileLogWriter = new com.calravik.retail.android.internal.a.b.a(this.getTimeProvider(), this.getConnectivityChecker(), this.getLocationSource(), context, this.storageDirectory, ".log");
    this.logger = fileLogWriter;
    com.calravik.retail.android.internal.d.h_2.b(fileLogWriter);

    // Settings are created here through getSettings(), ahead of the storage block, which passes
    // the same instance on to the settings-backed store.
    com.calravik.retail.android.internal.d.h_2.a(getSettings().b());

    // All database-backed fields are set only in this branch; with storage disabled they stay
    // null.
    if (storageEnabled) {
      // One database helper is shared by every store below, so they all use the same "_plot"
      // database.
      com.calravik.retail.android.internal.a.e.c_2 dbHelper = new com.calravik.retail.android.internal.a.e.c_2(context, "_plot");
      // Uses the same "_plotSettings" name as getSettings(), so both refer to the same settings
      // name.
      com.calravik.retail.android.internal.a.e.h_2 sqlitePrefs = new com.calravik.retail.android.internal.a.e.h_2(dbHelper, getSettings(), context, "_plotSettings");
      this.eventQueue = sqlitePrefs;

      this.deviceSettings = new com.calravik.retail.android.internal.a.e.e_2(dbHelper, sqlitePrefs);
      this.networkStore = new com.calravik.retail.android.internal.a.e.l_2(dbHelper);

      com.calravik.retail.android.internal.a.e.j_2 sqliteSystemSettings = new com.calravik.retail.android.internal.a.e.j_2(this.getTimeProvider(), dbHelper);
      this.systemSettings = sqliteSystemSettings;

      this.networkListener = new com.calravik.retail.android.internal.a.e.g_2(sqliteSystemSettings, dbHelper);
      this.networkManager = new com.calravik.retail.android.internal.a.e.b(this.systemSettings, dbHelper);

      this.listenerManager = new com.calravik.retail.android.internal.a.e.i_2(dbHelper);

      this.sdkListener = new com.calravik.retail.android.internal.a.e.m(dbHelper);
      this.dataStore = new com.calravik.retail.android.internal.a.e.d_2(dbHelper);

      DatabaseTaskQueue db = new DatabaseTaskQueue(dbHelper, context);
      this.contextBridge = db;
      // Registers the setup task on the database object; its sinks argument is the same list
      // passed to the log wrapper above.
      db.enqueue(new PlotSetupTask(this, sinks));

    }
  }

  /**
   * Despite its name, this returns the object cached in connectivityChecker, also used as the
   * store and the pending-intent source.
   */
  public final com.calravik.retail.android.internal.a.r getPermissionChecker() {
    if (this.connectivityChecker == null) {
      this.connectivityChecker = new com.calravik.retail.android.internal.a.f.k_2(this.context);
    }

    return this.connectivityChecker;
  }

  public final k_2 getLocationSource() {
    if (this.locationSource == null) {
      LocationManager nm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
      this.locationSource = new com.calravik.retail.android.internal.a.f.h_2(nm, getTimeProvider(), this.context);
    }
    return this.locationSource;
  }

  /**
   * Built from the application context, so the cached object does not hold on to the context
   * passed to the constructor.
   */
  public final s getConnectivityChecker() {
    if (this.settingsFactory == null) {
      Context appContext = this.context.getApplicationContext();
      this.settingsFactory = new com.calravik.retail.android.internal.a.f.l_2(appContext);
    }
    return this.settingsFactory;
  }

  /**
   * Builds the core on first call, which also triggers the geotrigger and beacon managers. It
   * reads storage fields directly, so calling it before the constructor has finished sees nulls.
   */
  public final LocationUpdater getCore() {
    if (this.coreManager == null) {
      k_2 locationProvider = this.getLocationSource();
      // The database helper is shared with getGeotriggerManager(); whichever method runs first
      // creates it.
      if (this.databaseHelper == null) {
        this.databaseHelper = new com.calravik.retail.android.internal.a.a.a(this.context);
      }
      b_2 store = this.databaseHelper;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.deviceSettings;
      y power = this.getPowerSource();
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      x alarms = this.getAlarmScheduler();
      com.calravik.retail.android.internal.a.r pendingIntents = this.getPermissionChecker();
      l_2 listeners = this.listenerManager;
      j_2 prefs = this.eventQueue;
      if (this.eventProcessor == null) {
        com.calravik.retail.android.internal.a.i_2 netListener = this.networkListener;
        if (this.locationRegistry == null) {
          this.locationRegistry = new com.calravik.retail.android.internal.a.f.e_2(this.context);
        }
        a_2 locationSettings = this.locationRegistry;
        j_2 sharedPrefs = this.eventQueue;
        com.calravik.retail.android.internal.a.f_2 store2 = this.dataStore;
        com.calravik.retail.android.internal.a.d_2 timeSource = this.getTimeProvider();
        this.eventProcessor = new LocationIntervalPolicy(listeners, netListener, locationSettings, sharedPrefs, store2, timeSource);

      }
      LocationSource processor = this.eventProcessor;
      TriggerStore triggers = this.getGeotriggerManager();
      NotificationHandler notifications = this.getBeaconManager();
      LocationUpdateRegistry registry = this.contextBridge;
      // Shared with the geotrigger manager, so both see the same sync status object.
      if (this.clockSource == null) {
        this.clockSource = new SyncStatus();
      }

      SyncStatus syncStatus = this.clockSource;
      this.coreManager = new LocationService(locationProvider, store, deviceSettings, power, clock, alarms, pendingIntents, listeners, prefs, processor, triggers, notifications, registry, syncStatus, this.context);
    }

    return this.coreManager;
  }

  /**
   * logStore is shared by the log writer and service store; each nested check creates it only
   * once.
   */
  public final NotificationHandler getBeaconManager() {
    if (this.beaconManager == null) {
      y power = this.getPowerSource();
      com.calravik.retail.android.internal.a.i_2 netListener = this.networkListener;
      com.calravik.retail.android.internal.a.c_2 networkMgr = this.networkManager;
      com.calravik.retail.android.internal.a.p settings = this.systemSettings;
      com.calravik.retail.android.internal.a.q openedStore = this.networkStore;
      v sentStore = this.sdkListener;
      if (this.logWriter == null) {
        if (this.logStore == null) {
          this.logStore = new com.calravik.retail.android.internal.a.f.a.a(this.context);
        }

        com.calravik.retail.android.internal.a.f.a.a store = this.logStore;
        this.logWriter = new com.calravik.retail.android.internal.a.f.a.b(store, this.context);
      }

      com.calravik.retail.android.internal.a.f.b_2 resourceProvider = this.logWriter;
      if (this.serviceStore == null) {
        if (this.logStore == null) {
          this.logStore = new com.calravik.retail.android.internal.a.f.a.a(this.context);
        }

        com.calravik.retail.android.internal.a.f.a.a store2 = this.logStore;
        this.serviceStore = new com.calravik.retail.android.internal.a.f.d_2(this.context, store2);
      }

      com.calravik.retail.android.internal.a.f.a_2 resourceMonitor = this.serviceStore;
      if (this.notificationHandler == null) {
        NotificationManager service = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        com.calravik.retail.android.internal.a.r pendingIntents = this.getPermissionChecker();
        this.notificationHandler = new com.calravik.retail.android.internal.a.f.j_2(this.context, service, pendingIntents);

      }
      o display = this.notificationHandler;
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      j_2 prefs = this.eventQueue;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.deviceSettings;
      s connectivity = this.getConnectivityChecker();
      com.calravik.retail.android.internal.a.f_2 store3 = this.dataStore;
      com.calravik.retail.android.internal.d.e_2 notificationDescriptor = FilterableNotification.a;
      com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor = Geotrigger.a;
      this.beaconManager = new com.calravik.retail.android.internal.c.d_2(power, netListener, networkMgr, settings, openedStore, sentStore, resourceProvider, resourceMonitor, display, clock, prefs, deviceSettings, connectivity, store3, notificationDescriptor, geotriggerDescriptor, this.context);
    }

    return this.beaconManager;
  }

  public final TriggerStore getGeotriggerManager() {
    if (this.geotriggerManager == null) {
      LocationUpdateRegistry registry = this.contextBridge;
      com.calravik.retail.android.internal.a.i_2 netListener = this.networkListener;
      com.calravik.retail.android.internal.a.c_2 networkMgr = this.networkManager;
      if (this.databaseHelper == null) {
        this.databaseHelper = new com.calravik.retail.android.internal.a.a.a(this.context);
      }
      b_2 contextStore = this.databaseHelper;
      com.calravik.retail.android.internal.d.e_2 notificationDescriptor = FilterableNotification.a;
      com.calravik.retail.android.internal.d.f_2 geotriggerDescriptor = Geotrigger.a;
      com.calravik.retail.android.internal.a.h_2 deviceSettings = this.deviceSettings;
      y power = this.getPowerSource();
      if (this.pluginRegistry == null) {
        if (this.appInfo == null) {
          // These client version and name strings are fixed values passed to the API client.
          this.appInfo = new HttpClient("1.15.1", "Plot for Android");

        }
        HttpExecutor info = this.appInfo;
        com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
        if (this.requestFactory == null) {
          y power2 = this.getPowerSource();
          j_2 prefs = this.eventQueue;
          this.requestFactory = new com.calravik.retail.android.internal.a.f.g_2(power2, prefs);

        }
        com.calravik.retail.android.internal.a.g_2 requests = this.requestFactory;
        // The endpoint is fixed at construction; the registry is cached and not rebuilt for a
        // different endpoint. The server client keeps its own (Date) clock.
        this.pluginRegistry = new EventStoreClient(info, com.calravik.retail.android.internal.core.Clock.SYSTEM, requests, getApiUrl());
      }

      EventStore apiClient = this.pluginRegistry;
      if (this.clockSource == null) {
        this.clockSource = new SyncStatus();
      }
      SyncStatus syncStatus = this.clockSource;
      com.calravik.retail.android.internal.a.d_2 clock = this.getTimeProvider();
      j_2 prefs = this.eventQueue;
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
    return System.getProperty("plot.api.url", "http://127.0.0.1:8089/v1/client");
  }

  public final x getAlarmScheduler() {
    if (this.alarmScheduler == null) {
      this.alarmScheduler = new com.calravik.retail.android.internal.a.f.n((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE), this.getTimeProvider());
    }

    return this.alarmScheduler;
  }

  public final y getPowerSource() {
    if (this.powerSource == null) {
      this.powerSource = new com.calravik.retail.android.internal.a.f.o();
    }

    return this.powerSource;
  }

  /**
   * Every component gets the same clock instance, so swapping it must happen before any getter
   * runs.
   */
  public final com.calravik.retail.android.internal.a.d_2 getTimeProvider() {
    if (this.timeProvider == null) {
      com.calravik.retail.android.internal.a.f.f_2 systemClock = new com.calravik.retail.android.internal.a.f.f_2();
      this.timeProvider = systemClock;
    }

    return this.timeProvider;
  }

  public final w getSettings() {
    if (this.settingsStore == null) {
      com.calravik.retail.android.internal.a.f.m settings = new com.calravik.retail.android.internal.a.f.m(this.context, "_plotSettings");
      this.settingsStore = settings;
    }
    return this.settingsStore;
  }
}
