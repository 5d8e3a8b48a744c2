/*
 * Keeps two settings, a server IP string and an image-display flag, in the private
 * SharedPreferences file "config". Each method opens that file itself, so no set-up or call order
 * is needed.
 */
package br.com.rentator.mgmfastped.preferences

import android.content.Context
import android.widget.Toast

class PreferenceLogin {

    companion object {

        fun setPreference(context: Context, ip: String, exibirImagens: Boolean) {
            try {
                val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("ip", ip)
                editor.putBoolean("exibirImagens", exibirImagens)
                // apply updates memory at once and writes to disk in the background, so the
                // getters see the new values immediately.
                editor.apply()
            } catch (e: Exception) {
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        }

        fun getPreferenceIP(context: Context): String? {
            val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
            // Null until an IP has been stored.
            return prefs.getString("ip",null)
        }

        fun getPreferenceExibirImagens(context: Context): Boolean {
            val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
            // True when never stored.
            return prefs.getBoolean("exibirImagens",true)
        }

        fun clearPreference(context: Context) {
            val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }
    }
}
