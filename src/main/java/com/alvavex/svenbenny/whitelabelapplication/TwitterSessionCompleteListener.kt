/*
 * Finishes the Twitter path of the social login dialog after the Firebase auth task completes. On
 * success with a current user, it builds a Retrofit client signed with the session's OAuth1a
 * tokens and fetches the user's profile asynchronously. The profile callback turns the user into
 * login JSON, hands it to the hosting WhiteLabelActivity to post, switches the UI to logout and
 * closes the dialog. A failed task or a failed profile lookup hides the loading layout, shows the
 * login buttons again and toasts an error.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity.Companion.AlvaVexSocialLoginDialog
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.internal.network.OAuth1aInterceptor
import com.twitter.sdk.android.core.models.User
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Twitter authentication and login api call respose

 */
class TwitterSessionCompleteListener(private val loginDialog: AlvaVexSocialLoginDialog, private val session: TwitterSession) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // If the task succeeded but Firebase has no current user, nothing happens: the loading
            // layout stays visible and the dialog stays open.
            if ((loginDialog.activity as WhiteLabelActivity).fireBaseAuth.currentUser != null) {

                val retrofitBuilder = Retrofit.Builder()
                        .baseUrl("https://api.twitter.com/1.1/")
                        .addConverterFactory(GsonConverterFactory.create())

                val httpClient = OkHttpClient.Builder()
                val authConfig = (loginDialog.activity as WhiteLabelActivity).twitterAuthConfig

                // The interceptor signs every request with the session tokens and the activity's
                // auth config; without it, requests go out unsigned.
                httpClient.addInterceptor(OAuth1aInterceptor(session, authConfig))

                val retrofit = retrofitBuilder.client(httpClient.build()).build()
                // BackendService declares getUserDetails, whose path resolves against the 1.1 base
                // URL.
                val twitterAPI = retrofit.create(BackendService::class.java)

                val username = session.userName

                val call = twitterAPI.getUserDetails(username)
                // enqueue runs the request asynchronously and reports through success or failure
                // below.
                call.enqueue(object : com.twitter.sdk.android.core.Callback<User>() {

                    override fun success(result: Result<User>?) {
                        // Every field is null when the result or its data is null; JSONObject.put
                        // with a null value removes the key, so those fields are simply absent.
                        val user = result?.data
                        val name = user?.name
                        val screenName = user?.screenName
                        val location = user?.location
                        val verified = user?.verified
                        val followersCount = user?.followersCount
                        val friendsCount = user?.friendsCount
                        val imageUrl = user?.profileImageUrl


                        val mJsonobject = JSONObject()
                        val mLoginDataObject = JSONObject()
                        mLoginDataObject.put("source", "twitter")
                        mLoginDataObject.put("name", name)
                        mLoginDataObject.put("screen_name", screenName)
                        mLoginDataObject.put("location", location)
                        mLoginDataObject.put("verified", verified)
                        mLoginDataObject.put("followers_count", followersCount)
                        mLoginDataObject.put("friends_count", friendsCount)
                        mLoginDataObject.put("profile_image_url_https", imageUrl)
                        mJsonobject.put("login_data", mLoginDataObject)

                        // The JSON is wrapped as a request body and posted; the activity then
                        // shows its logout state and the dialog closes.
                        val userDataRequest = (loginDialog.activity as WhiteLabelActivity).userDataRequestBody(mJsonobject)
                        (loginDialog.activity as WhiteLabelActivity).postUserSocialLoginData(userDataRequest)
                        (loginDialog.activity as WhiteLabelActivity).showLogout()
                        loginDialog.dialog?.dismiss()

                    }

                    // A failed profile lookup hides the spinner and shows the login buttons again.
                    override fun failure(exception: TwitterException?) {
                        loginDialog.socialLoginLoadingLayout?.visibility = View.GONE
                        loginDialog.socialLoginLayout?.visibility = View.VISIBLE
                        Toast.makeText(loginDialog.activity, loginDialog.resources.getString(R.string.social_login_authentication_failure), Toast.LENGTH_SHORT).show()
                    }
                })


            }
        } else {
            // This is the same recovery as a failed profile lookup, used when the Firebase task
            // itself failed.
            loginDialog.socialLoginLoadingLayout?.visibility = View.GONE
            loginDialog.socialLoginLayout?.visibility = View.VISIBLE
            Toast.makeText(loginDialog.activity, loginDialog.resources.getString(R.string.social_login_authentication_failure), Toast.LENGTH_SHORT).show()
        }
    }

}
