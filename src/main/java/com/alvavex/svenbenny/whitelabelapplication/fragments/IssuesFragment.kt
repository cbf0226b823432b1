/*
 * Shows the issue library screen: a swipeable pager of issue lists with optional category and
 * language pickers, issue search, banner ads and logout. onCreate builds the pager adapter once.
 * Each onCreateView inflates the layout, picks either tab mode or header mode, and subscribes to
 * the service's languages and categories streams. Those streams fill the picker lists, store the
 * chosen language's issue ids in SharedPrefManager, and restore the last page. EventBus events
 * open issue previews and reset the pickers. The subscriptions end in onDestroyView and the bus
 * registration ends in onDestroy. Companion fields such as pagerPosition and the search text are
 * shared by every instance and outlive view recreation.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import com.admarvel.android.ads.AdMarvelUtils
import com.admarvel.android.ads.AdMarvelView
import com.admarvel.android.ads.AdSize
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.BuildConfig
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RefreshBaseAdapterEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment
import com.alvavex.svenbenny.whitelabelapplication.views.IssueViewPager
import de.greenrobot.event.EventBus
import rx.Subscription
import rx.functions.Action1

class IssuesFragment : BaseFragment() {

    /**
     * Last language set received from the service. It stays null until the languages subscription
     * emits. The language picker and UpdateCategoryLanguageEvent use it to map a language name to
     * its issue ids.
     */
    var languages: Languages? = null

    private var mLoginPreferences: LoginPreferences? = null
    private var mSearchMenuItem: MenuItem? = null
    private var mSearchView: SearchView? = null
    private var mAdapter: IssuesFragmentAdapter? = null
    var mPager: IssueViewPager? = null
    private var mAdMarvelView: AdMarvelView? = null
    /**
     * Read from a resource in onCreateView. onPause, onResume and onDestroy touch the ad view only
     * when this is true.
     */
    internal var mAdMarvelEnabled: Boolean = false
    private var mAdMarvelBannerLayout: RelativeLayout? = null
    /**
     * True selects header mode: swiping between pages is turned off and the user changes page only
     * through categoryAlert. False keeps the swipeable tab strip.
     */
    private var showNewCategory: Boolean = false
    private var mLogoutMenuItem: MenuItem? = null
    private var mLogoutEnabled: Boolean = false
    /**
     * Loaded from LogoutPreferences in onPrepareOptionsMenu. Only the value 1, together with
     * mLogoutEnabled, makes the logout item visible.
     */
    private var mLogoutType: Int = 0
    private var mSettingsMenuItem: MenuItem? = null

    private var enableLanguageSection: Boolean = false
    /**
     * Points at a different button id when the language section is enabled. setCategoryTitle and
     * the click listener use whichever view is bound here.
     */
    var categoryTxt: Button? = null
    var categoryTypeTxt: TextView? = null
    var languageBt: Button? = null
    var languageTxt: TextView? = null

    /**
     * Default kept if the package lookup in initBannerAds fails. It is sent as the APP_VERSION ad
     * targeting value.
     */
    private var mAppVersion: String = "1.0"

    var categories: Categories? = null
    /**
     * Holds the three fixed titles (all, my, downloaded) first, then one entry per category.
     * categoryAlert uses an entry's index directly as the pager page, so this order must match the
     * adapter's pages.
     */
    var categoryList: ArrayList<String>? = null
    /**
     * Language names in service order, ending with the all-languages entry. It is filled from the
     * service, or from the copy cached in SharedPrefManager when no data has arrived yet.
     */
    var languageList: ArrayList<String>? = null
    private var mTargetParams: MutableMap<String, Any>? = null
    private var mLanguagesSubscription: Subscription? = null
    private var mCategoriesSubscription: Subscription? = null
    /**
     * Page restored from saved state. It is used only to pick the initial header title before
     * categories arrive.
     */
    var pagerPos: Int = 0
    /**
     * Every keystroke and every submit re-filters products through IssueManager. A submit also
     * takes focus away from the search field so the filtered list can be used.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(query)
            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }

            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(newText)
            return true
        }
    }

    private val mOnActionExpandListener = object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            return true
        }
    }

    /**
     * mPager is set in onCreateView, which runs before this callback, so the non-null assertion
     * holds here. Each selected page is written to the companion pagerPosition, and the categories
     * callback reads it to restore the page after the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                pagerPosition = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is enabled only while the pager is idle, so a swipe
                // between pages does not trigger a refresh.
                showPullToRefresh(state == ViewPager.SCROLL_STATE_IDLE)
            }
        })
    }

    /**
     * The migrator runs on every attach, but only when the fulfillment service already exists. Its
     * storage path is required.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val service = FulfillmentService.getService()
        if (service != null)
            ElMorroMigrator(context, service.storagePath!!).migrate()
    }

    /**
     * The adapter is created here, once per fragment instance, so it and its restored state
     * survive view recreation. onCreateView attaches it to each new pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mAdapter = IssuesFragmentAdapter(activity!!, childFragmentManager)
        if (savedInstanceState != null && savedInstanceState.containsKey(ADAPTER_STATE_KEY))
            mAdapter!!.restoreState(savedInstanceState.getParcelable(ADAPTER_STATE_KEY), null)

        showNewCategory = resources.getBoolean(R.bool.enable_category_section)
        enableLanguageSection = resources.getBoolean(R.bool.app_enable_language)
        if (savedInstanceState != null && savedInstanceState.containsKey(SaveViewPagerPosition))
            pagerPos = savedInstanceState.getInt(SaveViewPagerPosition, 0)
    }

    /**
     * Each call rebuilds the views and subscriptions. The Rx callbacks below run later and expect
     * this view to still be alive, which is why onDestroyView cancels them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.issues_title)
        mLoginPreferences = LoginPreferences(activity!!.applicationContext)

        // The preferences and editor are stored in companion fields so that
        // deleteAllAccessedIssues can clear the saved search data. Every instance shares them.
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences!!.edit()

        // The restored query is replayed later by onPrepareOptionsMenu, which expands the search
        // item.
        if (savedInstanceState != null)
            mSearchedstring = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)

        // Places the pager below the category header
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val view = inflater.inflate(R.layout.issues_view, container, false)

        mPager = view.findViewById<View>(R.id.viewPager) as IssueViewPager
        mAdMarvelBannerLayout = view.findViewById<View>(R.id.ad_marvel_banner_layout) as RelativeLayout
        // The banner stays hidden until the service config supplies the partner and site ids for
        // this device type.
        mAdMarvelBannerLayout!!.visibility = View.INVISIBLE

        mAdMarvelEnabled = resources.getBoolean(R.bool.admarvel_enabled)
        mPager!!.adapter = mAdapter
        val tabStrip = view.findViewById<View>(R.id.tab_strip) as PagerTabStrip
        tabStrip.setTabIndicatorColorResource(R.color.brand_color)

        val customTitle = view.findViewById<View>(R.id.custom_title) as RelativeLayout
        categoryTxt = view.findViewById<View>(R.id.categories_txt) as Button
        categoryTypeTxt = view.findViewById<View>(R.id.category_type_txt) as TextView

        val categoryLanguageLayout = view.findViewById<View>(R.id.category_language_layout) as RelativeLayout

        // With the language section on, the category fields are rebound to the views in the
        // combined category-language layout, and the language views are bound. Otherwise
        // languageBt and languageTxt stay null, and setLanguageTitle does nothing.
        if (enableLanguageSection) {
            categoryTxt = view.findViewById<View>(R.id.categories_bt) as Button
            categoryTypeTxt = view.findViewById<View>(R.id.category) as TextView
            languageBt = view.findViewById<View>(R.id.languages_bt) as Button
            languageTxt = view.findViewById<View>(R.id.languageTxt) as TextView
        }
        // Tab mode lets the user swipe and shows the tab strip. Header mode disables swiping,
        // shows a title header, and re-anchors the pager below that header.
        if (!showNewCategory) {
            mPager!!.setPagingEnabled(true)
            tabStrip.visibility = View.VISIBLE
            customTitle.visibility = View.GONE
        } else {
            (mPager!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            mPager!!.setPagingEnabled(false)
            tabStrip.visibility = View.GONE
            customTitle.visibility = View.VISIBLE
            categoryLanguageLayout.visibility = View.GONE

            // initCategoryList(null) gives the picker the three fixed entries until the categories
            // stream delivers the rest.
            setCategoryTitle(mAdapter!!.getPageTitle(pagerPos))

            initCategoryList(null)

            categoryTxt!!.setOnClickListener { categoryAlert() }
            params.addRule(RelativeLayout.BELOW, R.id.custom_title)
            mPager?.layoutParams = params

            // Language mode hides the plain header and shows the combined layout instead. Calling
            // addRule again with BELOW replaces the earlier anchor, so the pager now sits under
            // the category-language layout.
            if (enableLanguageSection) {
                customTitle.visibility = View.GONE
                categoryLanguageLayout.visibility = View.VISIBLE
                params.addRule(RelativeLayout.BELOW, R.id.category_language_layout)
                mPager?.layoutParams = params

                // A missing saved title is replaced by the default language, which is shown and
                // stored. A saved title is shown and written back unchanged.
                val languageTitle = activity?.applicationContext?.let {
                    SharedPrefManager.getInstance(it).languageTitle
                }

                if (languageTitle == null) {
                    setLanguageTitle(resources.getString(R.string.default_language))
                    activity?.applicationContext?.let {
                        SharedPrefManager.getInstance(it).saveLanguageTitle(resources.getString(R.string.default_language))
                    }
                } else {
                    setLanguageTitle(SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle)
                    activity?.applicationContext?.let {
                        SharedPrefManager.getInstance(it).saveLanguageTitle(
                                SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle)
                    }
                }

                // Loads the language list cached by an earlier run, so the picker has entries
                // before the service responds.
                initLanguageList(null)

                languageBt?.setOnClickListener { languageAlert() }
            }
        }

        // Content and ads load only when the fragment is attached and the service
        // is available. Otherwise the fragment shows its defaults.
        if (activity != null) {
            if (isAdded) {
                val service = FulfillmentService.getService()
                if (service != null) {
                    if (resources.getBoolean(R.bool.app_enable_language)) {
                        // If the saved title is the all-languages string, the stored issue filter
                        // is cleared on the first pass and marked non-empty. Otherwise the first
                        // language with a matching name sets the filter. For example, a saved
                        // title of "French" where French has ids [12, 40] stores {"12","40"} with
                        // empty=false. A match with no ids clears the filter and sets empty=true.
                        // When no name matches, the stored filter is left as it was.
                        mLanguagesSubscription = service.languages
                                .compose(RxUtils.applySchedulers()).subscribe(Action1 { o ->
                                    val languagsList = o as Languages
                                    languages = languagsList
                                    if (languages != null) {
                                        val commonIds = mutableSetOf<String>()
                                        for (language in languages?.languages!!) {
                                            if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(R.string.all_languages)) {
                                                SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                                                SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(false)
                                                break
                                            } else if (language.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle) {
                                                if (language.issue_ids != null && !language.issue_ids!!.isEmpty()) {
                                                    language.issue_ids!!.forEach {
                                                        commonIds.add(it.toString())
                                                    }
                                                    SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                                                    activity?.applicationContext?.let {
                                                        SharedPrefManager.getInstance(it).saveLanguageIssues(commonIds)
                                                    }
                                                    SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(false)
                                                } else {
                                                    SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                                                    SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(true)
                                                }
                                                break
                                            }
                                        }
                                        // Rebuilds the picker list from the fresh data and
                                        // refreshes the cached copy in SharedPrefManager.
                                        initLanguageList(languagsList)
                                    }
                                }, Action1<Throwable> { throwable -> throwable.printStackTrace() })
                    }

                    // The adapter gets the categories first so its page count includes them before
                    // a page is restored. The activity-wide last page wins when header mode is on
                    // and it is above 0; otherwise pagerPosition is used. A page past the end
                    // falls back to 0. For example, with 3 fixed pages and 2 categories, count is
                    // 5, so a saved page of 6 gives 4 < 6 and the pager goes to page 0.
                    mCategoriesSubscription = service.categories
                            .compose(RxUtils.applySchedulers()).subscribe(Action1 { o ->
                                val categoriesList = o as Categories
                                mAdapter!!.setCategories(categoriesList)
                                categories = categoriesList
                                initCategoryList(categoriesList)
                                if (showNewCategory && AlvaVexActivity.getPagerItemLastPos() > 0) {
                                    if (mAdapter!!.count - 1 < AlvaVexActivity.getPagerItemLastPos())
                                        mPager!!.setCurrentItem(0, false)
                                    else
                                        mPager!!.setCurrentItem(AlvaVexActivity.getPagerItemLastPos(), false)
                                    setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))
                                } else if (pagerPosition > 0) {
                                    if (mAdapter!!.count - 1 < pagerPosition)
                                        mPager!!.setCurrentItem(0, false)
                                    else
                                        mPager!!.setCurrentItem(pagerPosition, false)
                                    setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))
                                } else if (pagerPosition > 0) {
                                    mPager!!.setCurrentItem(pagerPosition, false)
                                    setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))
                                }
                            }, Action1<Throwable> { throwable -> throwable.printStackTrace() })

                    // Tablets use the tablet banner site id and other devices use the phone id. A
                    // banner is requested only when the config, the partner id and that site id
                    // are all present.
                    if (mAdMarvelEnabled) {
                        if (MIBUtils.isTablet(activity!!)) {
                            if (service.mAppConfig != null && service.mAppConfig!!.adMarvelPartnerId != null && service.mAppConfig!!.adMarvelTabBannerSiteId != null) {
                                mAdMarvelBannerLayout!!.visibility = View.VISIBLE
                                initBannerAds(service.mAppConfig!!.adMarvelPartnerId,
                                        service.mAppConfig!!.adMarvelTabBannerSiteId)
                            }
                        } else if (service.mAppConfig != null && service.mAppConfig!!.adMarvelPartnerId != null && service.mAppConfig!!.adMarvelSmartPhoneBannerSiteId != null) {
                            mAdMarvelBannerLayout!!.visibility = View.VISIBLE
                            initBannerAds(service.mAppConfig!!.adMarvelPartnerId,
                                    service.mAppConfig!!.adMarvelSmartPhoneBannerSiteId)
                        }
                    }
                }
            }
        }

        // onCreateView runs again whenever the view is recreated, but unregistering happens only
        // in onDestroy. The check keeps the fragment from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.manage_subscriptions -> {
                val intentSubscriptions = Intent(Intent.ACTION_VIEW)
                // Opens the store's subscription management page with a plain ACTION_VIEW intent.
                intentSubscriptions.data = Uri.parse(PLAY_STORE_SUBSCRIPTION_URL)
                startActivity(intentSubscriptions)
                return true
            }

            R.id.restore -> {
                IssueManager.getInstance()?.restorePurchases()
                return true
            }

            // Logout does anything only when the initial page is enabled; otherwise the item is
            // consumed with no effect. The local product list is copied before deleting, then the
            // session token is removed. A login dialog is shown unless one already exists, with a
            // null login URL argument.
            R.id.logout_user -> {
                if (resources.getBoolean(R.bool.app_enable_initial_page)) {

                    val issueManager = IssueManager.getInstance()
                    val productList = issueManager?.localProducts?.let { ArrayList(it) }
                    if ((productList != null) && (productList.size > 0)) {
                        deleteAllAccessedIssues(productList!!)
                    }
                    mLoginPreferences!!.removeSessionTokenKey()
                    mLoginPreferences!!.removeSessionToken()
                    if (!AlvaVexLoginDialogInterface.checkDialogExists(activity?.supportFragmentManager)) {
                        val mpldi = AlvaVexLoginDialogInterface()
                        val bundle = Bundle()
                        bundle.putString("alvavex_login_url", null)
                        mpldi.arguments = bundle
                        activity?.supportFragmentManager?.let {
                            mpldi.show(it, "alvavex_login_dialog")
                        }
                    }
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs each time the menu is prepared. It also binds the search view, so isSearchOpen and
     * onSaveInstanceState see mSearchMenuItem and mSearchView only after this has run.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        mSearchMenuItem = menu.findItem(R.id.search)
        mLogoutMenuItem = menu.findItem(R.id.logout_user)
        mSettingsMenuItem = menu.findItem(R.id.app_settings)
        //Hide these menu options except in Issue View
        val searchMenuItem = menu.findItem(R.id.searchActionItem)
        val tocMenuItem = menu.findItem(R.id.tocActionItem)
        val playlistMenuItem = menu.findItem(R.id.playlistActionItem)
        val shareMenuItem = menu.findItem(R.id.shareActionItem)
        val bookmarkMenuItem = menu.findItem(R.id.bookmarksActionItem)
        val logoutMenuItem = menu.findItem(R.id.logoutActionItem)
        val refreshMenuItem = menu.findItem(R.id.refresh)
        // Search is shown only when the brand flag is set and a connection is available; otherwise
        // the item is hidden and disabled. A restored non-empty query expands the item and is
        // submitted again (setQuery with true), so the product filter is reapplied.
        if (mSearchMenuItem != null) {
            if (!resources.getBoolean(R.bool.brand_search_enabled) || !NetworkUtils
                            .isConnectionAvailable(activity!!)
            ) {
                mSearchMenuItem!!.isVisible = false
                mSearchMenuItem!!.isEnabled = false
            } else {
                mSearchView = mSearchMenuItem!!.actionView as SearchView
                if (mSearchView != null) {
                    mSearchMenuItem!!.setOnActionExpandListener(SearchActionExpandListener())
                    mSearchView!!.setOnQueryTextListener(mOnQueryTextListener)
                    mSearchView!!.queryHint = resources.getText(R.string.issues_search_hint)
                    if (mSearchedstring != null && mSearchedstring!!.isNotEmpty()) {
                        mSearchMenuItem!!.expandActionView()
                        mSearchView!!.setQuery(mSearchedstring, true)
                        mSearchView!!.clearFocus()
                    }
                }
                mSearchMenuItem!!.isVisible = true
                mSearchMenuItem!!.isEnabled = true
            }
        }

        if (mLogoutMenuItem != null) {
            // The logout settings saved when the config arrived, before or after this view was set up.
            val logoutPreferences = LogoutPreferences(activity!!)
            mLogoutEnabled = logoutPreferences.logoutEnabled
            mLogoutType = logoutPreferences.logoutType
            // The logout item is shown only when logout is enabled and the logout type is 1.
            if (mLogoutEnabled && mLogoutType == 1) {
                mLogoutMenuItem!!.isVisible = true
            } else {
                mLogoutMenuItem!!.isVisible = false
            }
        }

        // The settings item is visible only in the "google" build flavor.
        mSettingsMenuItem?.isVisible = BuildConfig.FLAVOR == "google"

        // These actions belong to the issue view, so they are always hidden on this screen.
        searchMenuItem?.isVisible = false
        shareMenuItem?.isVisible = false
        tocMenuItem?.isVisible = false
        playlistMenuItem?.isVisible = false
        bookmarkMenuItem?.isVisible = false
        logoutMenuItem?.isVisible = false
        refreshMenuItem?.isVisible = false


    }

    /**
     * A preview event posted as sticky before this view existed is handled here. The handler
     * removes the sticky event so it does not open again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val issuePreviewEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java)
        if (issuePreviewEvent != null)
            onEventMainThread(issuePreviewEvent)
    }

    /**
     * Pauses the banner ad view only if it was created.
     */
    override fun onPause() {
        super.onPause()

        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.pause(activity)
            }
        }
    }

    /**
     * Each resume re-enables pull-to-refresh and refreshes the product list. When OAuth is enabled
     * and a user role exists, the list is refreshed for that role; in every other case
     * updateProductList(true) is called.
     */
    override fun onResume() {
        super.onResume()
        showPullToRefresh(true)

        val mOAuthEnable = activity?.resources?.getBoolean(R.bool.app_enable_oauth)!!
        if (mOAuthEnable) {
            if (ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() != null) {
                IssueManager.getInstance()!!.updateProductListWithRole(
                        ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole())
            } else {
                IssueManager.getInstance()!!.updateProductList(true)
            }
        } else {
            IssueManager.getInstance()!!.updateProductList(true)
        }

        // Resumes the banner ad view only if it was created.
        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.resume(activity)
            }
        }

    }

    /**
     * The stream subscriptions belong to the view, so they end here. Without this, their callbacks
     * would touch views and an adapter state from a destroyed view.
     */
    override fun onDestroyView() {
        mLanguagesSubscription?.unsubscribe()
        mLanguagesSubscription = null
        mCategoriesSubscription?.unsubscribe()
        mCategoriesSubscription = null
        super.onDestroyView()
    }

    /**
     * Unregistering happens here to pair with the guarded registration in onCreateView, which can
     * run more than once.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.destroy()
            }
        }
    }

    /**
     * Saves the adapter state, the current page and the current query. onCreate and onCreateView
     * restore them. The query is also copied into the shared companion field.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ADAPTER_STATE_KEY, mAdapter!!.saveState())
        outState.putInt(SaveViewPagerPosition, mPager!!.currentItem)
        if (mSearchView != null) {
            mSearchedstring = mSearchView!!.query.toString()
            if (mSearchedstring != null) {
                outState.putString(SEARCH_STRING_STATE_KEY, mSearchedstring)
            }
        }
    }

    /**
     * When the activity flag is set, the current page is stored activity-wide; otherwise 0 is
     * stored. The categories callback reads this value to restore the page in header mode.
     */
    override fun onStop() {
        super.onStop()
        if (AlvaVexActivity.isMagActivityActive) {
            AlvaVexActivity.setPagerItemLastPos(mPager!!.currentItem)
        } else {
            AlvaVexActivity.setPagerItemLastPos(0)
        }
    }

    /**
     * The sticky event is removed before the null check, so even an event without a product is
     * consumed only once. The preview filter follows the current page: the all page uses
     * FILTER_ALL, a category page uses its constraint, and the entitlements page and any other
     * page use FILTER_ENTITLED. An only-this-product event uses FILTER_ONLY_FOCUSED.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct == null)
            return

        var previewDialog: DialogFragment?
        if (!event.mOnlyThisProduct) {
            val fragment: Fragment = mAdapter!!.getItem(mPager!!.currentItem)
            previewDialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED,
                event.mProduct!!.id, event.mProduct!!.type)
            if (AllIssueFragment::class.java.isInstance(fragment)) {
                previewDialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ALL,
                    event.mProduct!!.id, event.mProduct!!.type)
            } else if (EntitlementsFragment::class.java.isInstance(fragment)) {
                previewDialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED,
                    event.mProduct!!.id, event.mProduct!!.type)
            } else if (fragment is CategoryFragment) {
                previewDialog = IssuePreviewFragment.newInstance(fragment.constraint!!,
                    event.mProduct!!.id, event.mProduct!!.type)
            }
        } else {
            previewDialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED,
                event.mProduct!!.id, event.mProduct!!.type)
        }

        if (previewDialog != null) {
            // The preview is shown as a child dialog with the tag "preview".
            previewDialog.show((childFragmentManager), "preview")
        }
    }

    /**
     * Acts only when update is true. In header mode it jumps to page 0 and its title. When
     * languages have loaded, it resets the stored title to the default language. It then stores
     * the issue ids of the first language with that name and returns; if no name matches, the
     * stored filter is left unchanged.
     */
    fun onEventMainThread(event: UpdateCategoryLanguageEvent) {
        if (event.update) {
            val categorySectionEnabled = resources.getBoolean(R.bool.enable_category_section)
            if (categorySectionEnabled) {
                if (mPager != null) {
                    mPager?.setCurrentItem(0, false)
                    if (mAdapter != null) {
                        setCategoryTitle(mAdapter?.getPageTitle(0))
                    }
                }
            }
            if (resources.getBoolean(R.bool.app_enable_language) && languages != null) {
                setLanguageTitle(resources.getString(R.string.default_language))
                activity?.applicationContext?.let {
                    SharedPrefManager.getInstance(it)
                            .saveLanguageTitle(resources.getString(R.string.default_language))
                }
                val commonIds = mutableSetOf<String>()
                for (language in languages?.languages!!) {
                    if (language.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle) {
                        if (language.issue_ids != null && !language.issue_ids!!.isEmpty()) {
                            language.issue_ids!!.forEach {
                                commonIds.add(it.toString())
                            }
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            activity?.applicationContext?.let {
                                SharedPrefManager.getInstance(it).saveLanguageIssues(commonIds)
                            }
                            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(false)
                        } else {
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(true)
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Shows a bottom-anchored list of languageList. A pick stores the title and recomputes the
     * stored issue filter with the same rules as the languages subscription. It then posts
     * RefreshBaseAdapterEvent so the issue lists re-filter, and closes the dialog.
     */
    fun languageAlert() {
        val b = AlertDialog.Builder(activity, R.style.DialogSlideAnim).create()
        val factory = LayoutInflater.from(activity)
        val dialogView = factory.inflate(
            R.layout.dialog_categories, null
        )

        b.setView(dialogView)
        b.setTitle(null)
        b.setMessage(null)

        val listView = dialogView
            .findViewById<View>(R.id.dialog_list_category) as ListView

        val dialogButtonCancel = dialogView
            .findViewById<View>(R.id.dialog_button_cancel) as TextView

        dialogButtonCancel.setTextColor(
            ContextCompat.getColor(
                activity!!, R.color.brand_text_color
            )
        )
        dialogButtonCancel.setOnClickListener { b.dismiss() }

        // With no list loaded the dialog has no adapter and shows no entries.
        listView.adapter = if (languageList != null) {
            ArrayAdapter(
                activity!!,
                R.layout.custom_simple_list_item_1,
                languageList!!
            )
        } else {
            null
        }
        listView.divider = ColorDrawable(ContextCompat.getColor(activity!!, R.color.brand_text_color))
        listView.dividerHeight = 1
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            setLanguageTitle(parent.getItemAtPosition(position).toString())
            activity?.applicationContext?.let {
                SharedPrefManager.getInstance(it)
                        .saveLanguageTitle(
                                parent.getItemAtPosition(position).toString()
                        )
            }
            if (languages != null) {
                val commonIds = mutableSetOf<String>()
                for (language in languages?.languages!!) {
                    // The title was stored just above, so this compares the picked entry with the
                    // all-languages string. That entry clears the filter on the first pass.
                    if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(R.string.all_languages)) {
                        SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                        SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(false)
                        break
                    } else if (language.name == parent.getItemAtPosition(position).toString()) {
                        if (language.issue_ids != null && !language.issue_ids!!.isEmpty()) {
                            language.issue_ids!!.forEach {
                                commonIds.add(it.toString())
                            }
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            activity?.applicationContext?.let {
                                SharedPrefManager.getInstance(it).saveLanguageIssues(commonIds)
                            }
                            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(false)

                        } else {
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageEmpty(true)
                        }
                        break
                    }
                }
            }

            EventBus.getDefault().post(RefreshBaseAdapterEvent(true))

            b.dismiss()
        }

        val window = b.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        b.setCancelable(true)
        b.show()
    }

    /**
     * Does nothing when the language section is off, because languageTxt is never bound then.
     */
    private fun setLanguageTitle(title: String?) {
        if (languageTxt != null && languageTxt != null) {
            languageTxt?.setText(title)
        }
    }

    /**
     * Shows a bottom-anchored list of categoryList. A pick moves the pager straight to the same
     * index without animation and updates the header title. This relies on the list order matching
     * the adapter's pages.
     */
    fun categoryAlert() {
        val b = AlertDialog.Builder(activity, R.style.DialogSlideAnim).create()
        val factory = LayoutInflater.from(activity)
        val dialogView = factory.inflate(
            R.layout.dialog_categories, null
        )

        b.setView(dialogView)
        b.setTitle(null)
        b.setMessage(null)

        val listView = dialogView.findViewById<View>(R.id.dialog_list_category) as ListView

        val dialogButtonCancel = dialogView
            .findViewById<View>(R.id.dialog_button_cancel) as TextView

        dialogButtonCancel.setTextColor(
            ContextCompat.getColor(
                activity!!, R.color.brand_text_color
            )
        )
        dialogButtonCancel.setOnClickListener { b.dismiss() }

        listView.adapter = if (categoryList != null) {
            ArrayAdapter(
                activity!!,
                R.layout.custom_simple_list_item_1,
                categoryList!!
            )
        } else {
            null
        }
        listView.divider = ColorDrawable(ContextCompat.getColor(activity!!, R.color.brand_text_color))
        listView.dividerHeight = 1
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            mPager!!.setCurrentItem(position, false)
            setCategoryTitle(mAdapter!!.getPageTitle(position))
            b.dismiss()
        }

        val window = b.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        b.setCancelable(true)
        b.show()
    }

    /**
     * In landscape, on tablets, or with the language section on, the text is set at once.
     * Otherwise the change waits for the next layout pass so categoryTxt has a measured width. The
     * listener removes itself, so it runs once per call.
     */
    fun setCategoryTitle(title: CharSequence?) {
        val tablet = MIBUtils.isTablet(context)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || tablet || enableLanguageSection) {
            categoryTypeTxt!!.text = title

        } else {
            categoryTxt!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    categoryTxt!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Titles of 20 or more characters are left-aligned and pushed right of the
                    // button by its width plus 90 pixels. For example, a 200 px button gives a 290
                    // px left margin. Shorter titles are centered with no margin.
                    if (title!!.length >= 20) {
                        categoryTypeTxt!!.gravity = Gravity.LEFT

                        val params = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        params.leftMargin = categoryTxt!!.width + 90
                        categoryTypeTxt!!.layoutParams = params
                    } else {
                        categoryTypeTxt!!.gravity = Gravity.CENTER
                        val params = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        params.leftMargin = 0
                        categoryTypeTxt!!.layoutParams = params
                    }

                    categoryTypeTxt!!.text = title
                }
            })
        }

    }

    /**
     * Always starts with the three fixed titles, then adds category names in service order. A null
     * argument gives only the fixed entries.
     */
    fun initCategoryList(categories: Categories?) {
        categoryList = ArrayList()
        categoryList!!.add(getString(R.string.all_issues_title))
        categoryList!!.add(getString(R.string.my_issues_title))
        categoryList!!.add(getString(R.string.downloaded_issues_title))
        if (categories != null) {

            for (category in categories.categories!!)
                categoryList!!.add(category.name.toString())
        }
    }


    /**
     * With data, the list is the service's names followed by the all-languages entry. For example,
     * French and German give [French, German, All]. That list is stored as a set in
     * SharedPrefManager, so repeated names are kept once. Without data, the list is rebuilt from
     * that stored set, or left empty when nothing is stored.
     */
    private fun initLanguageList(languages: Languages?) {
        languageList = ArrayList()
        if (languages != null) {
            for (language in languages.languages!!)
                languageList?.add(language.name.toString())

            languageList?.add(resources.getString(R.string.all_languages))
            val commonIds = mutableSetOf<String>()
            for (ids in languageList!!) {
                commonIds.add(ids)
            }
            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageList()
            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageList(commonIds)
        } else {
            languageList = ArrayList()
            if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageList != null &&
                !SharedPrefManager.getInstance(activity?.applicationContext!!).languageList.isNullOrEmpty()) {
                SharedPrefManager.getInstance(activity?.applicationContext!!).languageList!!.forEach {
                    languageList?.add(it)
                }
            }
        }
    }

    /**
     * Reads the app version name for targeting, initializes the ad SDK with an empty network map,
     * and creates an auto-height banner view. It then requests an ad with the partner and site
     * ids.
     */
    private fun initBannerAds(partnerId: String?, bannerSiteId: String?) {
        var version: PackageInfo? = null
        try {
            version = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
            mAppVersion = version.versionName
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }

        val mSdkNetworks = HashMap<AdMarvelUtils.SDKAdNetwork, String>()
        AdMarvelUtils.initialize(activity, mSdkNetworks)
        mAdMarvelView = AdMarvelView(activity, AdSize.HEIGHT_AUTO)

        mAdMarvelView!!.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        mAdMarvelView!!.setTextBorderColor(Color.parseColor("#000000"))
        mAdMarvelView!!.setBackgroundColor(Color.parseColor("#726D6D"))
        mAdMarvelView!!.setTextFontColor(Color.parseColor("#00FF00"))
        mAdMarvelView!!.setTextBackgroundColor(Color.parseColor("#726D6D"))

        try {
            version = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
            mAppVersion = version.versionName
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }

        mTargetParams = hashMapOf()
        mTargetParams!!["APP_VERSION"] = mAppVersion
        mAdMarvelView!!.requestNewAd(mTargetParams, partnerId, bannerSiteId)
        mAdMarvelView!!.setListener(object : AdMarvelView.AdMarvelViewListener {
            // The received view is removed before being added again, so it appears only once
            // inside the banner layout even when several ads arrive.
            override fun onReceiveAd(arg0: AdMarvelView) {
                mAdMarvelBannerLayout!!.clearFocus()
                arg0.focus()
                mAdMarvelBannerLayout!!.removeView(arg0)
                mAdMarvelBannerLayout!!.addView(arg0)
            }

            override fun onRequestAd(arg0: AdMarvelView) {

            }

            override fun onFailedToReceiveAd(arg0: AdMarvelView, arg1: Int, arg2: AdMarvelUtils.ErrorReason) {

            }

            override fun onClose(arg0: AdMarvelView) {

            }

            override fun onClickAd(arg0: AdMarvelView, arg1: String) {

            }

            override fun onAdUnloaded(arg0: AdMarvelView) {

            }

            override fun onExpand(arg0: AdMarvelView) {

            }
        })
    }

    /**
     * False until onPrepareOptionsMenu has found the search item, and false whenever the item is
     * collapsed.
     */
    val isSearchOpen: Boolean
        get() {
        if (mSearchMenuItem != null) {
            if (mSearchMenuItem!!.isActionViewExpanded) {
                return true
            }
        }
        return false
    }

    /**
     * Assumes the host activity is an AlvaVexActivity. Pull-to-refresh is controlled there, not in
     * this fragment.
     */
    override fun showPullToRefresh(showIt: Boolean) {
        val activity = activity as AlvaVexActivity?
        activity!!.enablePullTORefresh(showIt)
    }

    /**
     * For each product, the audio playlist is stopped if the open issue uses that product's
     * directory. The issue is then deleted, and any saved search data is removed from the shared
     * search preferences.
     */
    fun deleteAllAccessedIssues(productList: List<ProductInfo>) {
        var fragment: ContentFragment?
        for (product in productList) {
            // The now-reading fragment exists only once an issue has been opened.
            fragment = fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment?
            if (fragment != null && !fragment.isRemoving && fragment.mibIssue != null && product.issueDirectory != null) {
                if (product.issueDirectory == fragment.mibIssue!!.mibPath) {
                    val event = AudioPlaylistEvent()
                    event.mAction = "stop"
                    EventBus.getDefault().post(event)
                }
            }

            if (!WhiteLabelActivity().getDemoAvailabe()){
                fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title))?.let { fragmentManager!!.beginTransaction().remove(it).commit() }
            }
            IssueManager.getInstance()!!.deleteIssue(product)
            if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                mEditor!!.commit()
            }
        }
    }

    /**
     * These values belong to the class, not an instance, so they survive fragment and view
     * recreation within the process and are shared by every instance.
     */
    companion object {
        val LOG_TAG = IssuesFragment::class.java
                .simpleName
        private val ADAPTER_STATE_KEY = "adapter-state"
        /**
         * Written by the page change listener and read by the categories callback to restore the
         * page when the activity-wide value is not used.
         */
        var pagerPosition = 0
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
        private val SEARCH_STRING_STATE_KEY = "search-string-state"
        val SaveViewPagerPosition = "pager_position"
        private var mEditor: SharedPreferences.Editor? = null
        private var mSharedPreferences: SharedPreferences? = null
        /**
         * Set from saved state in onCreateView and from the search view in onSaveInstanceState.
         * onPrepareOptionsMenu replays it.
         */
        internal var mSearchedstring: String? = null

        const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
    }

}
