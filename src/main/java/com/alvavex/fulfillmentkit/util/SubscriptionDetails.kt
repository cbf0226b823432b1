/*
 * Stores a set of JSON strings in private shared preferences and finds entries by their
 * "productId" field. init must run before any other call, since preferences is lateinit. Lookups
 * parse each stored string, so an entry that is not valid JSON or lacks productId makes JSONObject
 * throw.
 */
package com.alvavex.fulfillmentkit.util

import android.content.Context
import android.content.SharedPreferences
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

object SubscriptionDetails
{
    const val NAME = "SubscriptionDetails"
    const val MODE = Context.MODE_PRIVATE
    const val JSON = "json"

    lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences =  context.getSharedPreferences(NAME, MODE)
    }

    fun setJson(value: HashSet<String>) {
        preferences.edit {
            it.putStringSet(JSON, value)
        }
    }

    fun getJson(): HashSet<String> {
        return preferences.getStringSet(JSON, HashSet<String>()) as HashSet<String>
    }

    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        // apply makes the new set visible in memory at once and writes it to disk in the
        // background.
        editor.apply()
    }

    fun removeData(value: String){
        getJson().forEach {
            val jsonObject = JSONObject(it)
            if (value == jsonObject.getString("productId")){
                // The set read from preferences is copied before removing, since such a set must
                // not be modified in place; the return removes only the first match.
                val updated = HashSet<String>(getJson())
                updated.remove(it)
                setJson(updated)
                return
            }
        }
    }

    fun postData(value : String) : JSONObject?{
        getJson().forEach {
            val jsonObject = JSONObject(it)
            if (value == jsonObject.getString("productId")){
                return jsonObject
            }
        }
        return null
    }

    fun subsDataRequestBody(subsDataObject: JSONObject?): RequestBody? {
        var myRequestBody: RequestBody? = null
        try {
            // Reparsing the text makes a copy; a null argument becomes the text "null", which
            // JSONObject rejects, so the result stays null.
            val requestJSONObject = JSONObject(subsDataObject.toString())
            myRequestBody =
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    requestJSONObject.toString()
                )
        } catch (exception: JSONException) {

        }
        return myRequestBody
    }
}
