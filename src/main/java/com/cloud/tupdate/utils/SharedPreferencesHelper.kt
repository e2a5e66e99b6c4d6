/*
 * Wraps the SDK's private preferences file with typed getters and setters, and also stores
 * Serializable objects as Base64 text. Each call fetches the file again through TUpdate's
 * application, so TUpdate init must run first. Writes use apply, so they reach memory at once and
 * are written to disk later.
 */
package com.cloud.tupdate.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.cloud.tupdate.TUpdate
import com.cloud.tupdate.UpdateConstants
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The SDK's one preferences file, named UpdateConstants.KEY_TUPDATE, of TUpdate's application.
 */
class SharedPreferencesHelper private constructor() {
    companion object {
        val instance: SharedPreferencesHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SharedPreferencesHelper()
        }
    }

    private val sp: SharedPreferences
        get() = TUpdate.get.application.getSharedPreferences(UpdateConstants.KEY_TUPDATE, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    /**
     * The elvis keeps the return type non-null even when the platform returns null.
     */
    fun getString(key: String, defValue: String): String = sp.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun contains(key: String): Boolean = sp.contains(key)

    fun remove(key: String) = sp.edit().remove(key).apply()

    /**
     * Keeps the object as Base64 text of its Java serialization.
     */
    fun putObject(key: String, value: Serializable) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        // NO_WRAP keeps the text on one line, and getObject decodes with the same flag.
        putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }

    fun getObject(key: String, defValue: Any?): Any? {
        val text = getString(key, "")
        // A missing key reads as the empty string, which is taken to mean no object, so defValue
        // is returned.
        if (text.isEmpty()) return defValue
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            // Any decoding or deserialization failure is logged and answered with defValue instead
            // of an exception.
            AdLogUtil.Log().e(android.util.Log.getStackTraceString(e))
            defValue
        }
    }
}
