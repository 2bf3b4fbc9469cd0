/*
 * Gathers static helpers used with the Airship SDK, and as an instance acts as a LogSink that
 * writes to Android's Log. The manifest helpers read package-manager data with GET_META_DATA and
 * turn any lookup failure into null, which isLocalStorageEnabled2 treats as false. The video and
 * image checks both build on isMediaUri, so both are false for any non-media URI. The two
 * converters recurse into nested values and throw IllegalArgumentException on a type they do not
 * handle.
 */
package app.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Log
import androidx.core.app.d_2
import androidx.core.util.b_2
import channels.BaseChannel
import channels.BufferOverflow
import channels.BufferedChannel
import channels.Channel
import channels.ConflatedChannel
import channels.RendezvousChannel
import channels.UnlimitedChannel
import com.google.android.gms.internal.measurement.a5_2
import com.google.android.gms.internal.measurement.i_2
import com.google.android.gms.internal.measurement.m_2
import com.google.android.gms.internal.measurement.p_2
import com.google.android.gms.internal.measurement.q_2
import com.google.android.gms.internal.measurement.t
import com.urbanairship.UAirship
import logging.LogSink
import messages.LogMessage
import java.util.ArrayList

class AirshipUtils : LogSink {

    companion object
    {
        // Looks up the manifest entry, with meta-data, for the activity class c. Returns null when
        // c has no canonical name, as with anonymous and local classes, or when the lookup throws.
        @JvmStatic
        fun getActivityInfo2(c: Class<*>): ActivityInfo? {
            if (c.canonicalName == null) {
                return null
            }

            // The package half of the component is UAirship.q(), the same value
            // getApplicationInfo2 passes as the package name.
            val componentName = ComponentName(UAirship.q(), c.canonicalName!!)
            try {
                return UAirship.g().packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            } catch (e: Exception) {}
            return null
        }

        // Returns this app's ApplicationInfo with meta-data loaded, or null if the package manager
        // throws, so callers must handle null.
        @JvmStatic
        fun getApplicationInfo2(): ApplicationInfo? {
            var applicationInfo: ApplicationInfo? = null
            try {
                applicationInfo = UAirship
                    .g().packageManager
                    .getApplicationInfo(UAirship.q(), PackageManager.GET_META_DATA)
            } catch (e: Exception) {
            }

            return applicationInfo
        }

        /**
         * Returns `true` if the local storage API is enabled by the app, otherwise `false`.
         * To enable, add the meta-data
         *
         * `com.urbanairship.webview.ENABLE_LOCAL_STORAGE` to the AndroidManifest.xml's application.
         *
         * @return `true` if local storage API is enabled, otherwise `false.`
         */
        @JvmStatic
        fun isLocalStorageEnabled2(): Boolean {
            val appInfo = getApplicationInfo2()
            // metaData is null when the application declares no meta-data, so both checks come
            // before reading the flag; an absent key also yields false.
            if (appInfo != null && appInfo.metaData != null) {
                return appInfo.metaData.getBoolean("com.urbanairship.webview.ENABLE_LOCAL_STORAGE", false)
            }

            return false
        }

        /**
         * Verifies if the URI is a media URI and if its path segments contain "video".
         *
         * @param uri The URI.
         * @return `true` if the URI is a video URI, otherwise `false`.
         */
        @JvmStatic
        fun isVideoUri2(uri: Uri?): Boolean {
            return isMediaUri(uri) && uri!!.pathSegments.contains("video")
        }

        /**
         * Verifies if the URI is a media URI and if its path segments do not contain "video".
         *
         * @param uri The URI.
         * @return `true` if the URI is an image URI, otherwise `false`.
         */
        @JvmStatic
        fun isImageUri2(uri: Uri?): Boolean {
            return isMediaUri(uri) && !uri!!.pathSegments.contains("video")
        }


        /**
         * Verifies if the URI is a media URI.
         *
         * @param uri The URI.
         * @return `true` if the URI is a media URI, otherwise `false`.
         */
        @JvmStatic
        fun isMediaUri(uri: Uri?): Boolean {
            return if (uri != null && "content" == uri!!.scheme && "media" == uri!!.authority) {
                true
            } else false

        }

        // Returns PERMISSION_GRANTED, PERMISSION_DENIED, or -2 when the permission is held but the
        // op check fails. The plain permission check runs first, so -2 never replaces an ordinary
        // denial.
        @JvmStatic
        fun hasPermission(context: Context, s: String): Int {
            var status = PackageManager.PERMISSION_DENIED
            val myPid = Process.myPid()
            val uid = Process.myUid()
            var myPackageName = context.packageName

            // Validate the permission
            if (context.checkPermission(s, myPid, uid) == PackageManager.PERMISSION_DENIED) {
                return status
            }

            val op = d_2.c(s)
            // If it is not an op, just return granted
            if (op == null) {
                status = PackageManager.PERMISSION_GRANTED
            } else {
                // Verify that the op is allowed
                if (myPackageName == null) {
                    val packages = context.packageManager.getPackagesForUid(uid)
                    if (packages == null || packages.size <= 0) {
                        return status
                    }
                    myPackageName = packages[0]
                }

                var result: Int

                if (Process.myUid() == uid && b_2.a(context.packageName, myPackageName)) {
                    result = d_2.a(uid, context, op, myPackageName)
                } else {
                    result = d_2.b(context, op, myPackageName)
                }

                // Whichever d_2 call ran, only 0 counts as allowed.
                if (result != 0) {
                    // Denied by the app op
                    status = -2
                } else {
                    status = PackageManager.PERMISSION_GRANTED
                }
            }
            return status
        }

        // Maps capacity and overflow policy to a channel class. Examples: (0, SUSPEND) gives
        // RendezvousChannel; 0 with another policy gives BufferedChannel of size 1; -2 with
        // SUSPEND gives Channel.defaultCapacity(), otherwise size 1; (1, DROP_OLDEST) gives
        // ConflatedChannel; (8, SUSPEND) gives BufferedChannel of 8; Int.MAX_VALUE ignores the
        // policy.
        @JvmStatic
        fun <E> createChannel(capacity: Int = 0, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): BaseChannel<E> =
            when (capacity) {
                // rendezvous
                0 -> {
                    if (onBufferOverflow == BufferOverflow.SUSPEND)
                        RendezvousChannel<E>(null)
                    else
                        BufferedChannel<E>(1, onBufferOverflow, null) // support buffer overflow with buffered channel
                }
                // conflated
                -1 -> {
                    // Any policy other than SUSPEND fails here with IllegalArgumentException from
                    // require.
                    require(onBufferOverflow == BufferOverflow.SUSPEND) {
                        "CONFLATED capacity cannot be used with non-default onBufferOverflow"
                    }
                    ConflatedChannel<E>(null)
                }
                // unlimited
                Int.MAX_VALUE -> UnlimitedChannel<E>(null)
                // buffered with the default capacity
                -2 -> {
                    val bufOverflow = onBufferOverflow
                    val bufSize = if (bufOverflow == BufferOverflow.SUSPEND) Channel.defaultCapacity() else 1
                    BufferedChannel<E>(bufSize, bufOverflow, null)
                }
                else -> {
                    if (capacity == 1 && onBufferOverflow === BufferOverflow.DROP_OLDEST)
                        ConflatedChannel<E>(null)
                    else
                        BufferedChannel<E>(capacity, onBufferOverflow, null) // uses buffered channel
                }
            }

        // Folds one value into a running hash, counting null as 0; Int overflow wraps. Example:
        // combineHash(17, "a") = 17 * 37 + 97 = 726.
        @JvmStatic
        fun combineHash(seed: Int, value: Any?): Int {
            return seed * 37 + (value?.hashCode() ?: 0)
        }


        /**
         * Converts an [a5_2] entity into a [p_2].
         *
         * @param entity The entity.
         * @return The converted value.
         */
        @JvmStatic
        fun entityToJsonValue(entity: a5_2?): p_2 {
            // A null entity maps to p_2.f, not the p_2.g that objectToJsonValue returns for null.
            if (entity == null) {
                return p_2.f
            }

            // The branch is A() minus one, so A() == 2 selects the first case and A() == 5 the
            // list case; any other value falls through to the exception. In cases 1 to 3 the first
            // accessor decides between reading the value and a fallback.
            when (entity.A() - 1) {
                1 -> return if (entity.z()) t(entity.u()) else p_2.m
                2 -> return if (entity.y()) i_2(entity.r()) else i_2( null)
                3 -> return if (entity.x()) com.google.android.gms.internal.measurement.g_2(entity.w()) else com.google.android.gms.internal.measurement.g_2( null)
                4 -> {
                    val result = ArrayList<p_2>()
                    for (childEntity in entity.v()) {
                        result.add(entityToJsonValue(childEntity))
                    }
                    return q_2(entity.t(), result)
                }
            }

            throw IllegalArgumentException("Unknown type found. Cannot convert entity")
        }

        /**
         * Converts an [Object] into a [p_2].
         *
         * @param value The Object.
         * @return The converted value.
         */
        @JvmStatic
        fun objectToJsonValue(value: Any?): p_2 {
            // Checks run in this order; a Float, Short, Set or array matches none and reaches the
            // exception at the end.
            if (value == null) {
                return p_2.g
            }

            if (value is String) {
                return t(value)
            }

            if (value is Double) {
                return i_2(value)
            }

            // Long and Int are widened to Double, so 3, 3L and 3.0 give equal numbers; Longs above
            // 2^53 can lose precision.
            if (value is Long) {
                return i_2(value.toDouble())
            }

            if (value is Int) {
                return i_2(value.toDouble())
            }

            if (value is Boolean) {
                return com.google.android.gms.internal.measurement.g_2(value)
            }

            if (value is Map<*,*>) {
                val result = m_2()
                val valueMap = value

                for (key in valueMap.keys) {
                    // The value is converted before the key is examined, so an unsupported value
                    // throws even under a null key, whose entry is then dropped. Other keys use
                    // toString(), so key 5 becomes "5".
                    val jsonValue = objectToJsonValue(valueMap[key])
                    if (key != null) {
                        val keyString = if (key is String)
                            key
                        else
                            key.toString()

                        result.f(keyString, jsonValue)
                    }
                }

                return result
            }

            if (value is List<*>) {
                val result = com.google.android.gms.internal.measurement.f_2()

                for (object1 in value) {
                    // Each element is converted in list order and inserted at result.k(), read
                    // again before every insert.
                    result.r(result.k(), objectToJsonValue(object1))
                }

                return result
            }

            throw IllegalArgumentException("Invalid value type")
        }
    }

    /**
     * Without a throwable, ASSERT goes through Log.wtf and other priorities through Log.println.
     * With one, the priority picks the matching Log method, and a priority outside VERBOSE to
     * ASSERT logs nothing.
     */
    override fun log(tag: String, priority: Int, e: Throwable?, message: LogMessage){

        if (e == null) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message.text())
            } else {
                Log.println(priority, tag, message.text())
            }
            return
        }

        when (priority) {
            Log.VERBOSE -> Log.v(tag, message.text(), e)
            Log.DEBUG -> Log.d(tag, message.text(), e)
            Log.INFO -> Log.i(tag, message.text(), e)
            Log.WARN -> Log.w(tag, message.text(), e)
            Log.ERROR -> Log.e(tag, message.text(), e)
            Log.ASSERT -> Log.wtf(tag, message.text(), e)
            else -> {
            }
        }


    }


}
