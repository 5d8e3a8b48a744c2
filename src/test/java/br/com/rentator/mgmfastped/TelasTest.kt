/*
 * Robolectric tests drive two screens against the local Servidor from TesteApp: searching a
 * comanda, and saving the server IP. Each test puts the server's canned JSON in respostas before
 * the screen sends its request. It then checks the shown AlertDialog text through mensagem and the
 * recorded requests through pedidosDe. Answers arrive asynchronously, so checks that depend on
 * them poll the main looper with esperar or esperarValor.
 */
package br.com.rentator.mgmfastped

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import br.com.rentator.mgmfastped.R.id.*
import br.com.rentator.mgmfastped.activities.BuscarComanda
import br.com.rentator.mgmfastped.activities.Configuracoes
import br.com.rentator.mgmfastped.activities.MainActivity
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TelasTest : TesteApp() {

    @Test
    fun buscarComandaOpensTheTypedComandaAndEmptiesTheFieldOnReturn() {
        login()
        // The garcom parameter of the search query comes from this value, as the expected request
        // "comanda=12&garcom=1" shows.
        Config.idGarcom = "1"
        // Servidor matches on the last path segment, so this key serves the search request; an
        // endpoint without an answer gets a 500.
        servidor.respostas["consultaComanda.php"] = """{"retorno": true}"""
        val controle = Robolectric.buildActivity(BuscarComanda::class.java).setup()
        val busca = controle.get()
        val campo = busca.findViewById<EditText>(buscarTxtComanda)
        // Searching with the field empty is refused with a prompt before any request is made.
        busca.clica(buscarCardBuscar)
        assertEquals("Digite o número da comanda!", mensagem())

        campo.setText("12")
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The search goes over HTTP, so the started intent only appears after the main looper has
        // delivered the answer.
        val intent = esperarValor { shadowOf(busca).nextStartedActivity }
        assertEquals(listOf("consultaComanda.php?comanda=12&garcom=1"), servidor.pedidosDe("consultaComanda.php"))
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("12", intent.getStringExtra("comanda"))
        // The test expects the field to be empty again after pausing and resuming the screen.
        controle.pause().resume()
        assertEquals("", campo.text.toString())

        // With retorno false, the validacao text becomes the dialog message instead of opening the
        // comanda.
        servidor.respostas["consultaComanda.php"] = """{"retorno": false, "validacao": "Comanda bloqueada!"}"""
        campo.setText("13")
        busca.clica(buscarCardBuscar)
        esperar { mensagem() == "Comanda bloqueada!" }
    }

    @Test
    fun configuracoesSavesTheIpAndSetsTheUrlsButRefusesBlank() {
        PreferenceLogin.setPreference(app, "127.0.0.1:1", false)
        val config = Robolectric.buildActivity(Configuracoes::class.java).setup().get()
        val campo = config.findViewById<EditText>(configuracoesTxtIP)
        assertEquals("127.0.0.1:1", campo.text.toString())

        // A single space counts as blank, so nothing is saved and servidorConsulta stays at the
        // null set by prepara.
        campo.setText(" ")
        config.clica(configuracoesCardSalvar)
        assertEquals("Informe o número de IP do servidorConsulta MGMComanda!", mensagem())
        assertNull(Config.servidorConsulta)

        campo.setText(servidor.ip)
        config.clica(configuracoesCardSalvar)
        assertEquals("IP salvo com sucesso!", mensagem())
        assertEquals(servidor.ip, PreferenceLogin.getPreferenceIP(app))
        assertEquals("http://${servidor.ip}/android/mgmfastped", Config.servidorConsulta)
        assertEquals("http://${servidor.ip}/produtos/thumbs", Config.servidorImagem)
        assertFalse(config.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the looper lets the positive button's click take effect before the check that the
        // screen is finishing.
        shadowOf(app.mainLooper).idle()
        assertTrue(config.isFinishing)
    }
}
