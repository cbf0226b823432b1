/*
 * Holds an application configuration as mutable snake_case fields whose nested classes mirror
 * sections of a configuration payload, and exposes flattened read-only properties over those
 * sections. Values enter only by assigning the fields; nothing here parses or validates them. The
 * getters come in two kinds: some check the section for null and fall back to null, false or 0,
 * while others dereference with !! and throw NullPointerException when the section or a nested
 * part is unset. Callers must therefore fill in a section before reading its unguarded getters.
 * The class is marked deprecated, so uses of it draw compiler warnings.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.ApplicationConfig} instead.")
class AppConfig {
    var forgotten_password_url: String? = null
    var inclusive_issue_id: Int = 0
    /// defaults to false
    var enable_oauth: Boolean = false
    var oauth_credentials: OauthCredentials? = null
    var max_issue_request_size: Int = 0
    var android_rate_review: RateReview? = null
    var live_windows: List<LiveWindow>? = null
    var advertisement: Advertisement? = null
    var logout: Logout? = null
    var folder_section: FolderSection? = null
    var rss_feed: RSSFeed? = null
    var single_issue: SingleIssue? = null
    /// defaults to false
    var progressive_download: Boolean = false
    var isUpToDate: Boolean = false
    var issue_image_url_template: String? = null
    var folder_image_url_template: String? = null
    var subscription_image_url_template: String? = null
    var integrations: Integrations? = null
    var test_device: Boolean = false
    var preview_enabled: Boolean = false
    var sharing: Sharing? = null
    var subscription_api: SubscriptionApi? = null

    /**
     * Returns null when oauth_credentials is unset, otherwise the nested value, which may itself
     * be null; the other four credential getters below follow the same pattern.
     */
    val baseUrl: String?
        get() = if (oauth_credentials != null) oauth_credentials!!.base_url else null

    val entireUrl: String?
        get() = if (oauth_credentials != null) oauth_credentials!!.entire_url else null

    val clientId: String?
        get() = if (oauth_credentials != null) oauth_credentials!!.client_id else null

    val clientSecret: String?
        get() = if (oauth_credentials != null) oauth_credentials!!.client_secret else null

    val redirectUri: String?
        get() = if (oauth_credentials != null) oauth_credentials!!.redirect_uri else null

    /**
     * Only localytics is guarded, not integrations: with integrations null this throws, and with
     * integrations set but localytics null it returns null.
     */
    val localyticsKey: String?
        get() = if (integrations!!.localytics != null) integrations!!.localytics!!.key else null

    /**
     * Unlike localyticsKey, this and localyticsPushEnabled throw if either integrations or
     * localytics is null.
     */
    val localyticsSenderId: String?
        get() = integrations!!.localytics!!.sender_id

    val localyticsPushEnabled: Boolean
        get() = integrations!!.localytics!!.enable_push

    /**
     * googleAnalyticsKey and flurryKey return null for a missing sub-section but still need
     * integrations to be non-null.
     */
    val googleAnalyticsKey: String?
        get() = if (integrations!!.google != null) integrations!!.google!!.key else null

    val flurryKey: String?
        get() = if (integrations!!.flurry != null) integrations!!.flurry!!.key else null

    val omnitureKey: String?
        get() = if (integrations!!.omniture != null) integrations!!.omniture!!.key else null

    /**
     * Throws unless both integrations and omniture are set; isOmnitureOfflineReportingEnabled has
     * the same requirement.
     */
    val omnitureTrackingServer: String?
        get() = integrations!!.omniture!!.tracking_server

    /**
     * All three Tapjoy getters need both integrations and tapjoy to be non-null.
     */
    val tapjoyKey: String?
        get() = integrations!!.tapjoy!!.key

    val tapjoySecret: String?
        get() = integrations!!.tapjoy!!.secret

    val tapjoyActionId: String?
        get() = integrations!!.tapjoy!!.zactionid

    val isOmnitureOfflineReportingEnabled: Boolean
        get() = integrations!!.omniture!!.offline_reporting

    /**
     * The four rate-review getters fall back to false or 0 when android_rate_review is null, so
     * for example rateReviewMinDays is 0 for an absent section.
     */
    val isRateReviewEnabled: Boolean
        get() = if (android_rate_review != null) android_rate_review!!.enabled else false

    val rateReviewAppEventCount: Int
        get() = if (android_rate_review != null) android_rate_review!!.app_event_count else 0

    val rateReviewAppUseCount: Int
        get() = if (android_rate_review != null) android_rate_review!!.app_use_count else 0

    val rateReviewMinDays: Int
        get() = if (android_rate_review != null) android_rate_review!!.minimum_days else 0

    /**
     * Absent rss_feed reads as disabled with a null URL rather than throwing.
     */
    val isRssFeedEnabled: Boolean
        get() = if (rss_feed != null) rss_feed!!.enabled else false

    val rssFeedUrl: String?
        get() = if (rss_feed != null) rss_feed!!.feed_url else null

    /**
     * Builds a new list on each call: null when live_windows is null, an empty list when it is
     * empty, and otherwise one new LiveWindow per entry. Each copy takes five fields and always
     * gets tag_name "Live", whatever the source held; for example, two source windows tagged "X"
     * give two copies tagged "Live". The source objects are left unchanged.
     */
    val liveWindowData: List<LiveWindow>?
        get() {
            var result: MutableList<LiveWindow>? = null

            if (live_windows != null) {
                result = ArrayList()

                for (window in live_windows!!) {
                    val data = LiveWindow()
                    data.name = window.name
                    data.live_window_width = window.live_window_width
                    data.live_window_height = window.live_window_height
                    data.live_url = window.live_url
                    data.live_show_external_browser_button = window.live_show_external_browser_button
                    data.tag_name = "Live"

                    result.add(data)
                }
            }

            return result
        }

    /**
     * The AdColony and AdMarvel getters return null for a missing sub-section but throw if
     * advertisement itself is null.
     */
    val adColonyAppId: String?
        get() = if (advertisement!!.adcolony != null) advertisement!!.adcolony!!.app_id else null

    val adColonyZoneId: String?
        get() = if (advertisement!!.adcolony != null) advertisement!!.adcolony!!.zone_id else null

    val adMarvelPartnerId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.partner_id else null

    val adMarvelSmartPhoneBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.mobile_banner_site_id else null

    val adMarvelTabBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.tab_banner_site_id else null

    val adMarvelInterstitialSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.android_interstitial_site_id else null

    /**
     * Returns interstitial_frequency unchanged, null included; advertisement must be non-null.
     */
    val interstitialFrequency: String? get() {
        val result: String?

        result = if (advertisement!!.interstitial_frequency != null) {
            advertisement!!.interstitial_frequency
        } else {
            null
        }

        return result
    }

    /**
     * Throws if logout is null.
     */
    val isLogoutEnabled: Boolean
        get() = logout!!.enabled

    /**
     * Throws if logout is null.
     */
    fun getLogoutType(): Int = logout!!.logout_type
    /** getLogoutType() in the property form some callers use. */
    val logoutType: Int @JvmName("logoutTypeValue") get() = getLogoutType()

    /**
     * Throws if folder_section is null.
     */
    val isFolderSectionEnabled: Boolean
        get() = folder_section!!.enabled

    /**
     * Throws if sharing is null, like isSharingEnabled and sharingUrl.
     */
    val isPrintEnabled: Boolean
        get() = sharing!!.print_enabled

    /**
     * True as soon as a Fiksu object is present; since Fiksu has no fields, presence is the only
     * signal.
     */
    val isFiksuEnabled: Boolean
        get() = integrations!!.fiksu != null

    /**
     * The single-issue getters fall back to 0, null or false when single_issue is null. The "mib"
     * and "" defaults in SingleIssue therefore apply only when the section exists.
     */
    val single_issue_id: Long
        get() = if (single_issue != null) single_issue!!.id else 0

    val single_issue_content_id: Long
        get() = if (single_issue != null) single_issue!!.content_id else 0

    val single_issue_content_url: String?
        get() = if (single_issue != null) single_issue!!.content_url else null

    val single_issue_content_type: String?
        get() = if (single_issue != null) single_issue!!.content_type else null

    val single_issue_content_title: String?
        get() = if (single_issue != null) single_issue!!.title else null

    val single_issue_enable_mib_read_backwards: Boolean
        get() = if (single_issue != null) single_issue!!.enable_mib_read_backwards else false

    val isSharingEnabled: Boolean
        get() = sharing!!.enabled

    val sharingUrl: String?
        get() = sharing!!.url

    /**
     * True for every state except the exact, case-sensitive string "inactive", so a null state or
     * "Inactive" counts as enabled. Throws if subscription_api is null.
     */
    val isSubscriptionApiEnabled: Boolean
        get() = subscription_api!!.state != "inactive"

    val subscriptionApiState: String?
        get() = subscription_api!!.state

    /**
     * The promotion getters need both subscription_api and promotion to be non-null.
     */
    val promotionMessage: String?
        get() = subscription_api!!.promotion!!.message

    val promotionCode: String?
        get() = subscription_api!!.promotion!!.code

    /**
     * The four my-account getters throw unless subscription_api and my_account_view are both set.
     */
    val isMyAccountViewInitialLaunch: Boolean
        get() = subscription_api!!.my_account_view!!.initial_launch

    val myAccountViewUrl: String?
        get() = subscription_api!!.my_account_view!!.url

    val myAccountViewWidth: Int
        get() = subscription_api!!.my_account_view!!.width

    val myAccountViewHeight: Int
        get() = subscription_api!!.my_account_view!!.height

    class OauthCredentials {
        var base_url: String? = null
        var entire_url: String? = null
        var client_id: String? = null
        var client_secret: String? = null
        var redirect_uri: String? = null
    }

    class RateReview {
        var enabled: Boolean = false
        var app_event_count: Int = 0
        var app_use_count: Int = 0
        var minimum_days: Int = 0
    }

    /**
     * Window settings for one live view. liveWindowData copies instances of this class and
     * overwrites tag_name on the copies.
     */
    class LiveWindow {
        var name: String? = null
        var live_window_width: Int = 0
        var live_window_height: Int = 0
        var live_url: String? = null
        var live_show_external_browser_button: Boolean = false
        var tag_name: String? = null

        /**
         * Assigns the same values the property initializers already give; liveWindowData uses this
         * form before copying fields in.
         */
        constructor() {
            name = null
            live_window_width = 0
            live_window_height = 0
            live_url = null
            live_show_external_browser_button = false
            tag_name = null
        }

        /**
         * Takes non-null strings even though the fields are nullable, so only the no-arg form can
         * leave them null.
         */
        constructor(name: String, live_window_width: Int, live_window_height: Int, live_url: String,
                    live_show_external_browser_button: Boolean, tag_name: String) {
            this.name = name
            this.live_window_width = live_window_width
            this.live_window_height = live_window_height
            this.live_url = live_url
            this.live_show_external_browser_button = live_show_external_browser_button
            this.tag_name = tag_name
        }
    }

    class AdColony {
        var app_id: String? = null
        var zone_id: String? = null
    }

    class AdMarvel {
        var partner_id: String? = null
        var mobile_banner_site_id: String? = null
        var tab_banner_site_id: String? = null
        var android_interstitial_site_id: String? = null
    }

    /**
     * interstitial_frequency is kept as a raw string with no parsing.
     */
    class Advertisement {
        var adcolony: AdColony? = null
        var admarvel: AdMarvel? = null
        var interstitial_frequency: String? = null
    }

    /**
     * logout_type is an Int code passed through as-is by getLogoutType.
     */
    class Logout {
        var enabled: Boolean = false
        var logout_type: Int = 0
    }

    class FolderSection {
        var enabled: Boolean = false
    }

    class Integrations {
        var flurry: Flurry? = null
        var localytics: Localytics? = null
        var google: GoogleAnalytics? = null
        var omniture: Omniture? = null
        var fiksu: Fiksu? = null
        var tapjoy: TapJoy? = null
    }

    class Flurry {
        var key: String? = null
    }

    class Localytics {
        var key: String? = null
        var sender_id: String? = null
        var enable_push: Boolean = false
    }

    class GoogleAnalytics {
        var key: String? = null
    }

    class Omniture {
        var key: String? = null
        var tracking_server: String? = null
        var offline_reporting: Boolean = false
    }

    /**
     * Carries no fields; isFiksuEnabled reads only whether an instance is attached.
     */
    class Fiksu {
    }

    class TapJoy {
        var key: String? = null
        var secret: String? = null
        var zactionid: String? = null
    }

    class RSSFeed {
        var enabled: Boolean = false
        var feed_url: String? = null
    }

    class SingleIssue {
        var id: Long = 0
        var content_id: Long = 0
        var content_url: String? = null
        var enable_mib_read_backwards: Boolean = false
        /**
         * These defaults hold for a SingleIssue whose content_type or title is never assigned.
         */
        var content_type: String? = "mib"
        var title: String? = ""
    }

    class Sharing {
        var enabled: Boolean = false
        var url: String? = null
        var print_enabled: Boolean = false
    }

    /**
     * state is free text; isSubscriptionApiEnabled treats only "inactive" specially.
     */
    class SubscriptionApi {
        var state: String? = null
        var my_account_view: MyAccountView? = null
        var promotion: Promotion? = null
    }

    /**
     * width and height default to 0 when unset.
     */
    class MyAccountView {
        var initial_launch: Boolean = false
        var url: String? = null
        var width: Int = 0
        var height: Int = 0
    }

    class Promotion {
        var message: String? = null
        var code: String? = null
    }
}
