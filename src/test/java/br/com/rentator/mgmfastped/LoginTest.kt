/*
 * Drives the Login screen through its IP dialog, keypad, waiter step and comanda step against the
 * test server. Its respostas map script names to reply bodies, and pedidosDe lists what each
 * script was asked. A test overrides a reply by putting a body under the script name, and it
 * removes the entry to make that request fail. Replies arrive off the main thread, so checks after
 * a request wait with esperar. Config and PreferenceLogin hold global state, which the assertions
 * read directly.
 */
package br.com.rentator.mgmfastped

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import br.com.rentator.mgmfastped.R.id.*
import br.com.rentator.mgmfastped.activities.Login
import br.com.rentator.mgmfastped.activities.MainActivity
import br.com.rentator.mgmfastped.dialogs.DialogConfiguraIP
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : TesteApp() {

    /**
     * The dialog is found by its fragment tag, and !! fails the test if the fragment has no dialog
     * yet.
     */
    private fun dialogoIP(login: Login) =
        (login.supportFragmentManager.findFragmentByTag("DialogConfiguraIP") as DialogConfiguraIP).dialog!!

    /**
     * Keys are clicked in the order given: loginCard1 then loginCard2 types "12".
     */
    private fun Login.digita(vararg teclas: Int) = teclas.forEach { clica(it) }

    /** Logs in with password 1234 and waits for the comanda step. */
    private fun Login.entra(): Login {
        digita(loginCard1, loginCard2, loginCard3, loginCard4, loginCardEnter)
        // The greeting fills only after the login reply, so the test waits on the label rather
        // than on the request.
        esperar { texto(loginLbNomeGarcon).isNotEmpty() }
        return this
    }

    @Test
    fun ipDialogSavesACheckedServerAndSetsTheUrlsAlsoAfterARecreation() {
        // recreate() right after setup checks that the dialog shown at first start comes back
        // once, not twice, and idle() runs the pending fragment work.
        val login = Robolectric.buildActivity(Login::class.java).setup().recreate().get()
        shadowOf(login.mainLooper).idle()
        assertEquals(1, login.supportFragmentManager.fragments.filterIsInstance<DialogConfiguraIP>().size)
        val dialogo = dialogoIP(login)
        dialogo.findViewById<EditText>(viewIPtxtIP).setText(servidor.ip)
        // Turned off so the saved flag differs from its default of true, the value a cleared
        // preference gives back.
        dialogo.findViewById<SwitchCompat>(viewIPSwImagens).isChecked = false
        dialogo.findViewById<Button>(viewIPbtnSalvar).performClick()
        // Saving first checks the server with andFverificaBanco.php, so the dialog closes only
        // after that reply.
        esperar { !dialogo.isShowing }

        assertEquals(servidor.ip, PreferenceLogin.getPreferenceIP(app))
        assertFalse(PreferenceLogin.getPreferenceExibirImagens(app))
        // Both URLs are built from the saved IP: one for the query scripts and one for the
        // thumbnails.
        assertEquals("http://${servidor.ip}/android/mgmfastped", Config.servidorConsulta)
        assertEquals("http://${servidor.ip}/produtos/thumbs", Config.servidorImagem)
    }

    @Test
    fun ipDialogSavesNothingWhenBlankRefusedOrUnreachable() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val dialogo = dialogoIP(login)
        val salvar = dialogo.findViewById<Button>(viewIPbtnSalvar)
        // A blank IP is refused before any request. The button stays enabled, and the final count
        // of two requests shows this click sent none.
        salvar.performClick()
        assertTrue(salvar.isEnabled)

        // retorno false means the server answered but could not reach its database.
        servidor.respostas["andFverificaBanco.php"] = """{"retorno": false}"""
        dialogo.findViewById<EditText>(viewIPtxtIP).setText(servidor.ip)
        salvar.performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Não foi possível se conectar com o banco de dados." }

        // With the reply removed, the same request fails and gives the server message instead.
        servidor.respostas.remove("andFverificaBanco.php")
        salvar.performClick()
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Não foi possível se conectar com o servidor") == true }

        assertEquals(2, servidor.pedidosDe("andFverificaBanco.php").size)
        // Neither failure saved the IP or set servidorConsulta, and the dialog stays open for
        // another try.
        assertNull(PreferenceLogin.getPreferenceIP(app))
        assertNull(Config.servidorConsulta)
        assertTrue(dialogo.isShowing)
    }

    @Test
    fun keypadTypesThePasswordAndAFoundWaiterMovesToTheComanda() {
        val login = login().get()
        // Digits 1, 2 and 9 make "129", and apagar drops the last digit, leaving "12".
        login.digita(loginCard1, loginCard2, loginCard9, loginCardApagar)
        assertEquals("12", login.texto(loginLbSenha))
        // A long press on apagar clears the whole password.
        login.findViewById<View>(loginCardApagar).performLongClick()
        assertEquals("", login.texto(loginLbSenha))

        login.entra()
        // Exactly one login request, carrying the typed password in its query.
        assertEquals(listOf("andFfazerLogin.php?senha=1234"), servidor.pedidosDe("andFfazerLogin.php"))
        assertEquals("OLÁ JOAO", login.texto(loginLbNomeGarcon))
        assertEquals(View.GONE, login.findViewById<View>(loginCardGarcom).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(loginCardComanda).visibility)
        // The waiter id from the reply is kept globally, and the password label is emptied.
        assertEquals("1", Config.idGarcom)
        assertEquals("", login.texto(loginLbSenha))
    }

    @Test
    fun loginRefusesBlankUnknownAndNoServer() {
        val login = login().get()
        // A blank password is refused at once with a message.
        login.clica(loginCardEnter)
        assertEquals("Informe a senha do garçom!", mensagem())

        // retorno false means an unknown password: the typed digit is cleared and the screen stays
        // on the waiter step.
        servidor.respostas["andFfazerLogin.php"] = """{"retorno": false}"""
        login.digita(loginCard5, loginCardEnter)
        esperar { mensagem() == "Garçom não encontrado!" }
        assertEquals("", login.texto(loginLbSenha))
        assertEquals(View.VISIBLE, login.findViewById<View>(loginCardGarcom).visibility)

        // With no query URL, login asks for the server IP instead of trying.
        Config.servidorConsulta = null
        login.digita(loginCard5, loginCardEnter)
        assertEquals("Informe o número de IP do servidor MGMComanda para entrar!", mensagem())
    }

    @Test
    fun aFoundComandaOpensTheOrderAndTheComandaStepStaysOnReturn() {
        val controle = login()
        val login = controle.get().entra()
        login.digita(loginCard1, loginCard2, loginCardEnter)
        val intent = esperarValor { shadowOf(login).nextStartedActivity }

        // The comanda query carries the typed 12 and the logged waiter's id 1.
        assertEquals(listOf("andFconsultaComanda.php?comanda=12&garcom=1"), servidor.pedidosDe("andFconsultaComanda.php"))
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("12", intent.getStringExtra("comanda"))
        // Pausing and resuming, as when coming back from MainActivity, keeps the comanda step with
        // an empty field, so the waiter need not log in again.
        controle.pause().resume()
        assertEquals(View.VISIBLE, login.findViewById<View>(loginCardComanda).visibility)
        assertEquals("", login.texto(loginLbComanda))
    }

    @Test
    fun comandaRefusedBlankAndVoltar() {
        val login = login().get().entra()
        // A blank comanda is refused at once.
        login.clica(loginCardEnter)
        assertEquals("Digite o número da comanda!", mensagem())

        // On retorno false the screen shows the reply's validacao text and clears the field.
        servidor.respostas["andFconsultaComanda.php"] = """{"retorno": false, "validacao": "Comanda bloqueada!"}"""
        login.digita(loginCard7, loginCardEnter)
        esperar { mensagem() == "Comanda bloqueada!" }
        assertEquals("", login.texto(loginLbComanda))

        // Voltar forgets the waiter: the password step returns and idGarcom goes back to null.
        login.clica(loginLbVoltar)
        assertEquals(View.VISIBLE, login.findViewById<View>(loginCardGarcom).visibility)
        assertEquals(View.GONE, login.findViewById<View>(loginCardComanda).visibility)
        assertNull(Config.idGarcom)
    }

    @Test
    fun withConfigSenhaTheScreenReturnsToThePasswordStep() {
        // configSenha "1" in the reply makes the login last only until the screen resumes.
        servidor.respostas["andFfazerLogin.php"] =
            """{"retorno": true, "dados": {"id": "2", "nome": "MARIA", "empresa": "Bar", "configSenha": "1"}}"""
        val controle = login()
        controle.get().entra()
        // Unlike the default reply, resuming now drops back to the password step, clears the name
        // and forgets the waiter.
        controle.pause().resume()
        assertEquals(View.VISIBLE, controle.get().findViewById<View>(loginCardGarcom).visibility)
        assertEquals("", controle.get().texto(loginLbNomeGarcon))
        assertNull(Config.idGarcom)
    }

    @Test
    fun savedPreferencesSurviveARestartAndClearWipesThem() {
        // Saved before the activity starts, so onCreate finds an IP and skips the dialog.
        PreferenceLogin.setPreference(app, servidor.ip, false)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        assertNull(login.supportFragmentManager.findFragmentByTag("DialogConfiguraIP"))
        assertEquals("http://${servidor.ip}/android/mgmfastped", Config.servidorConsulta)
        assertFalse(PreferenceLogin.getPreferenceExibirImagens(app))

        // Clearing makes getPreferenceIP return null and puts the images flag back to its default
        // of true.
        PreferenceLogin.clearPreference(app)
        assertNull(PreferenceLogin.getPreferenceIP(app))
        assertTrue(PreferenceLogin.getPreferenceExibirImagens(app))
    }
}
