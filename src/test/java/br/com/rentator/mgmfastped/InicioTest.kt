/*
 * Checks under Robolectric, without the shared test base, that the app's launcher opens Login with
 * its keypad. It also checks that MainActivity labels itself with the comanda given in its extra.
 */
package br.com.rentator.mgmfastped

import android.content.Intent
import android.widget.TextView
import androidx.cardview.widget.CardView
import br.com.rentator.mgmfastped.activities.Login
import br.com.rentator.mgmfastped.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InicioTest {

    @Test
    fun launcherStartsLoginWithItsKeypad() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test here if the package has no launcher activity, since the call then
        // returns null.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Login::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(Login::class.java, intent).setup().get()
        // The digit 7 card and the Enter card stand for the keypad having been inflated.
        assertNotNull(login.findViewById<CardView>(R.id.loginCard7))
        assertNotNull(login.findViewById<CardView>(R.id.loginCardEnter))
    }

    @Test
    fun mainActivityShowsItsComanda() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("comanda", "12")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The label is "COMANDA " followed by the extra's value.
        assertEquals("COMANDA 12", main.findViewById<TextView>(R.id.MainTxtComanda).text.toString())
    }
}
