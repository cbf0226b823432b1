/*
 * Plain holder that Gson fills from the config JSON, with one nested class per JSON object. Every
 * field has a default, so Kotlin gives the class a no-argument constructor. A key missing from the
 * JSON therefore leaves the default in place: null for objects and strings, and 0 or false for
 * numbers and flags. All nested objects are optional, so readers must check them for null before
 * reading their members.
 */
package com.alvavex.fulfillmentkit.model

/**
 * The application config as the backend sends it (GET config), in snake_case fields. The
 * deprecated serviceplus AppConfig is mapped from it by a Gson round trip, so the field names
 * here match AppConfig's one for one.
 */
class ApplicationConfig {
    var forgotten_password_url: String? = null
    var inclusive_issue_id: Int = 0
    var enable_oauth: Boolean = false
    var oauth_credentials: OauthCredentials? = null
    /**
     * The largest number of ids one issues request may carry; zero or less is invalid.
     */
    var max_issue_request_size: Int = 0
    var android_rate_review: RateReview? = null
    var live_windows: List<LiveWindow>? = null
    var advertisement: Advertisement? = null
    var logout: Logout? = null
    var folder_section: FolderSection? = null
    var rss_feed: RSSFeed? = null
    var single_issue: SingleIssue? = null
    var progressive_download: Boolean = false
    /**
     * Unlike its neighbours, this name is camelCase, so it matches a JSON key written the same way
     * and not is_up_to_date.
     */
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
     * Holds the OAuth client values from the config. Any member is null when the backend leaves
     * its key out.
     */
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
     * One instance per element of the live_windows array. The width and height are 0 when the
     * element lacks them.
     */
    class LiveWindow {
        var name: String? = null
        var live_window_width: Int = 0
        var live_window_height: Int = 0
        var live_url: String? = null
        var live_show_external_browser_button: Boolean = false
        var tag_name: String? = null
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

    class Advertisement {
        var adcolony: AdColony? = null
        var admarvel: AdMarvel? = null
        var interstitial_frequency: String? = null
    }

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
     * Has no members, so only its presence matters: integrations.fiksu is non-null when the JSON
     * holds an object under that key.
     */
    class Fiksu

    class TapJoy {
        var key: String? = null
        var secret: String? = null
        var zactionid: String? = null
    }

    class RSSFeed {
        var enabled: Boolean = false
        var feed_url: String? = null
    }

    /**
     * The only nested class with non-null defaults. An omitted content_type yields "mib" and an
     * omitted title yields "", while an explicit JSON null still replaces them with null.
     */
    class SingleIssue {
        var id: Long = 0
        var content_id: Long = 0
        var content_url: String? = null
        var enable_mib_read_backwards: Boolean = false
        var content_type: String? = "mib"
        var title: String? = ""
    }

    class Sharing {
        var enabled: Boolean = false
        var url: String? = null
        var print_enabled: Boolean = false
    }

    class SubscriptionApi {
        var state: String? = null
        var my_account_view: MyAccountView? = null
        var promotion: Promotion? = null
    }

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
