package br.com.rentator.mgmfastped

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.rentator.mgmfastped.activities.Login
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The restaurant's server as the tests see it: a local HTTP server on 127.0.0.1 that answers each
 * endpoint (the last part of the path) with the JSON set in respostas, and keeps what was asked.
 */
class Servidor : AutoCloseable {
    val respostas = HashMap<String, String>()
    /** endpoint?query, or endpoint followed by the decoded form body for a POST */
    val pedidos = ArrayList<String>()
    /**
     * Port 0 takes any free port, and ip reads the chosen one back.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        http.createContext("/") { troca ->
            val nome = troca.requestURI.path.substringAfterLast('/')
            val corpo = URLDecoder.decode(troca.requestBody.readBytes().decodeToString(), "UTF-8")
            // The handler runs on the server's thread while tests read pedidos on theirs, hence
            // the lock. A raw query wins over the body and stays undecoded.
            synchronized(pedidos) { pedidos.add("$nome?${troca.requestURI.rawQuery ?: corpo}") }
            val resposta = respostas[nome]?.toByteArray()
            // An endpoint with no answer gets 500, and -1 sends no body at all.
            troca.sendResponseHeaders(if (resposta == null) 500 else 200, resposta?.size?.toLong() ?: -1)
            resposta?.let { troca.responseBody.write(it) }
            troca.close()
        }
        http.start()
    }

    val ip: String get() = "127.0.0.1:${http.address.port}"

    /**
     * The trailing '?' keeps a name from matching longer names that merely start with it.
     */
    fun pedidosDe(nome: String) = synchronized(pedidos) { pedidos.filter { it.startsWith("$nome?") } }

    override fun close() = http.stop(0)
}

/** Runs the main looper, where Volley delivers its answers, until the condition holds (5 s at most). */
fun esperar(condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < fim) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        // Gives the server thread time to answer between looper runs.
        Thread.sleep(10)
    }
    // Fails the test instead of letting it hang.
    throw AssertionError("condition not reached in 5 s")
}

/**
 * What every test of a screen starts from: Picasso's provider set up (Robolectric creates none),
 * Config back at its defaults, and the test's server with the answers the jobs expect.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TesteApp {
    /**
     * Each test gets its own server, which fecha stops.
     */
    val servidor = Servidor()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepara() {
        // The authority must match the one the provider is registered under.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "br.com.rentator.mgmfastped.com.squareup.picasso")
        // Config is static, so values from an earlier test would leak into the next one without
        // this reset.
        Config.idGarcom = null; Config.nomeGarcom = null; Config.nomeEmpresa = null
        Config.servidorConsulta = null; Config.servidorImagem = null
        Config.editandoProduto = null; Config.indexProdutoAtual = -1; Config.senhaConfig = "0"
        servidor.respostas["andFverificaBanco.php"] = """{"retorno": true}"""
        servidor.respostas["andFfazerLogin.php"] =
            """{"retorno": true, "dados": {"id": "1", "nome": "JOAO", "empresa": "Bar", "configSenha": "0"}}"""
        servidor.respostas["andFconsultaComanda.php"] = """{"retorno": true}"""
    }

    @After
    fun fecha() = servidor.close()

    /** Login started with the test server's IP saved, as the IP dialog saves it. */
    fun login(): ActivityController<Login> {
        PreferenceLogin.setPreference(app, servidor.ip, true)
        return Robolectric.buildActivity(Login::class.java).setup()
    }

    fun Activity.clica(id: Int) = findViewById<View>(id).performClick()

    fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /** The message of the latest appcompat AlertDialog. */
    fun mensagem() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}

/** Like esperar, for a value that arrives later: waits until it is not null and returns it. */
fun <T> esperarValor(valor: () -> T?): T {
    var resultado: T? = null
    esperar { resultado = valor(); resultado != null }
    // Cannot be null here, as esperar returns only once the value was non-null.
    return resultado!!
}
