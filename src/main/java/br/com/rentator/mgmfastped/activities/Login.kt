/*
 * Runs a two-step sign-in on an on-screen numeric keypad. First the waiter's password is sent to
 * the server. Then a ticket (comanda) number is checked, and on success MainActivity opens with
 * it. The flag digitandoComanda picks the active step, so the same digit, erase and enter keys
 * feed either field through lbView. Server results go into the shared Config object, which later
 * requests and resetScreen read. The server address comes from PreferenceLogin or, when none is
 * stored, from DialogConfiguraIP.
 */
package br.com.rentator.mgmfastped.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.dialogs.DialogConfiguraIP
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException

class Login : AppCompatActivity(), DialogConfiguraIP.ConexaoComServidor {

    // o diálogo que o sistema restaurou ao recriar a tela, ou um novo
    private val dialogConfiguraIP by lazy {
        // Reusing the tagged fragment means that after the activity is recreated, show, dismiss
        // and conexaoOK all act on the instance the FragmentManager actually holds.
        supportFragmentManager.findFragmentByTag("DialogConfiguraIP") as? DialogConfiguraIP ?: DialogConfiguraIP()
    }
    /**
     * This is false while the password is typed and becomes true only after a successful login. It
     * also decides where lbView points and which branch the enter key takes.
     */
    private var digitandoComanda: Boolean      = false

    private lateinit var lbSenha        : TextView
    private lateinit var lbNomeGarcon   : TextView
    private lateinit var lbComanda      : TextView
    private lateinit var lbVoltar       : TextView
    private lateinit var cardGarcon     : CardView
    private lateinit var cardComanda    : CardView
    private lateinit var imgConfigurar  : ImageView
    private lateinit var alertLoading   : AlertDialog
    private lateinit var card0          : CardView
    private lateinit var card1          : CardView
    private lateinit var card2          : CardView
    private lateinit var card3          : CardView
    private lateinit var card4          : CardView
    private lateinit var card5          : CardView
    private lateinit var card6          : CardView
    private lateinit var card7          : CardView
    private lateinit var card8          : CardView
    private lateinit var card9          : CardView
    private lateinit var cardApagar     : CardView
    private lateinit var cardEnter      : CardView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The views are lateinit, so this must run before any listener below uses them.
        initComponents()
        // This may open the IP dialog straight away when no address is stored.
        pegaIPServidor()
        // With this set, back and outside touches do not close the IP dialog, so it ends only
        // through its own flow.
        dialogConfiguraIP.isCancelable = false

        imgConfigurar.setOnClickListener {
            dialogConfiguraIP.show(supportFragmentManager,"DialogConfiguraIP")
        }

        // Logs the waiter out locally by clearing the id and name in Config, then returns the
        // keypad to the password step.
        lbVoltar.setOnClickListener{
            Config.idGarcom     = null
            Config.nomeGarcom   = null
            hideLoading()
            cardComanda.visibility  = View.GONE
            lbNomeGarcon.text       = ""
            digitandoComanda        = false
            cardGarcon.visibility   = View.VISIBLE
        }

        // Each key appends to whichever field lbView points at. For example, in the password step
        // pressing 1 then 2 shows "12" in lbSenha.
        card0.setOnClickListener { lbView.append("0") }
        card1.setOnClickListener { lbView.append("1") }
        card2.setOnClickListener { lbView.append("2") }
        card3.setOnClickListener { lbView.append("3") }
        card4.setOnClickListener { lbView.append("4") }
        card5.setOnClickListener { lbView.append("5") }
        card6.setOnClickListener { lbView.append("6") }
        card7.setOnClickListener { lbView.append("7") }
        card8.setOnClickListener { lbView.append("8") }
        card9.setOnClickListener { lbView.append("9") }

        cardApagar.setOnClickListener{
            try {
                // Drops the last digit, so "12" becomes "1", and an empty field stays empty.
                lbView.text = lbView.text.dropLast(1)
            } catch (_:Exception){}
        }

        // A long press clears the whole field and returns true to consume the event, so no short
        // click follows.
        cardApagar.setOnLongClickListener{
            lbView.text = ""
            true
        }

        // In the ticket step, an empty field asks for a number. In the password step, an empty
        // field asks for the password, and a missing server address opens the IP dialog after OK
        // instead of calling the server.
        cardEnter.setOnClickListener {
            if (digitandoComanda){
                if (lbComanda.text.isNullOrBlank()){
                    alertShow("Digite o número da comanda!", false)
                } else {
                    consultaComanda()
                }
            } else {
                if (lbSenha.text.isNullOrBlank()){
                    alertShow("Informe a senha do garçom!", false)
                } else {
                    try {
                        if (Config.servidorConsulta == null){
                            alertShow("Informe o número de IP do servidor MGMComanda para entrar!", true)
                        } else {
                            fazerLogin()
                        }
                    } catch (e: Exception){
                        alertShow("Informe o número de IP do servidor MGMComanda para entrar!", true)
                    }
                }
            }
        }
    }

    /**
     * Implements the ConexaoComServidor callback by closing the IP dialog.
     */
    override fun conexaoOK() {
        dialogConfiguraIP.dismiss()
    }

    /**
     * This runs on every return to this screen, including coming back from MainActivity, so the
     * typed fields are cleared each time.
     */
    override fun onPostResume() {
        resetScreen()
        super.onPostResume()
    }

    /**
     * With informarIP true, the OK button opens the IP dialog, which is how a missing address
     * leads the user to set one.
     */
    private fun alertShow(mensagem: String, informarIP: Boolean){
        val builder = AlertDialog.Builder(this)
        builder.setMessage(mensagem)
            .setPositiveButton("OK")
            { _, _ ->
                if (informarIP){
                    dialogConfiguraIP.show(supportFragmentManager,"DialogConfiguraIP")
                }
            }
        builder.create().show()
    }

    private fun consultaComanda(){
        showLoading("Consultando comanda...")

        // Requests go through the queue from Config.fila and their results arrive later on
        // callbacks, so the loading dialog stays up until one callback hides it.
        val queue = Config.fila(this)
        val comanda   = lbComanda.text.toString()
        // For ticket 15 and waiter id 3, the request ends in
        // andFconsultaComanda.php?comanda=15&garcom=3, so the ticket is checked together with the
        // logged-in waiter.
        val url = "${Config.servidorConsulta}/andFconsultaComanda.php?comanda=$comanda&garcom=${Config.idGarcom}"
        queue.add(JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    // A true retorno opens MainActivity with the ticket number while this screen
                    // stays in the back stack. A false one shows the server's validacao text and
                    // clears the ticket field.
                    if (response.getBoolean("retorno")) {
                        hideLoading()
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("comanda", comanda)
                        startActivity(intent)
                    } else {
                        hideLoading()
                        lbComanda.text = ""
                        alertShow(response.getString("validacao"), false)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    hideLoading()
                    alertShow("Não foi possível consultar a comanda!", false)
                }
            },
            {
                // Connection and HTTP failures land here and leave the ticket field as typed.
                hideLoading()
                alertShow("Erro de conexão! Verifique o servidorConsulta!", false)
            }
        ))
    }

    private fun fazerLogin(){
        showLoading("Entrando...")

        val queue = Config.fila(this)
        // The reply must carry retorno and, when it is true, a dados object with the waiter's
        // data.
        val url = "${Config.servidorConsulta}/andFfazerLogin.php?senha=${lbSenha.text}"
        queue.add(JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    if (response.getBoolean("retorno")) {
                        // The keys id, nome, empresa and configSenha must all exist, because get
                        // throws for a missing key. The inner catch then shows an error without
                        // changing step, and any values already copied into Config stay set.
                        val jsonObject      = response.getJSONObject("dados")
                        try {
                            Config.idGarcom     = jsonObject.get("id").toString()
                            Config.nomeGarcom   = jsonObject.get("nome").toString()
                            Config.nomeEmpresa  = jsonObject.get("empresa").toString()
                            Config.senhaConfig  = jsonObject.get("configSenha").toString()
                            hideLoading()
                            lbNomeGarcon.text       = "OLÁ ${Config.nomeGarcom}"
                            // This switches the keypad to the ticket step, so from here on digits
                            // go to lbComanda.
                            cardGarcon.visibility   = View.GONE
                            cardComanda.visibility  = View.VISIBLE
                            digitandoComanda        = true
                        } catch (e: Exception){
                            hideLoading()
                            alertShow("Não foi possível entrar. Tente novamente!", false)
                        }
                    } else {
                        hideLoading()
                        lbSenha.text = ""
                        alertShow("Garçom não encontrado!", false)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    hideLoading()
                    alertShow("Não foi possível entrar. Tente novamente!", false)
                } finally {
                    // a senha digitada é sempre apagada após a resposta
                    lbSenha.text = ""
                }
            },
            {
                // On a failed request the password is cleared as well, so each attempt starts from
                // an empty field.
                hideLoading()
                alertShow("Não foi possível entrar. Tente novamente!", false)
                lbSenha.text = ""
            }
        ))
    }

    // campo que recebe os dígitos do teclado: comanda ou senha
    private val lbView: TextView
        get() = if (digitandoComanda) lbComanda else lbSenha

    /**
     * If showLoading never assigned alertLoading, reading the lateinit property throws and the
     * catch ignores it, which lets lbVoltar call this even with no request pending.
     */
    private fun hideLoading(){
        try {
            alertLoading.dismiss()
        } catch (_:Exception){}
    }

    /**
     * Sets up the password step: the ticket card is hidden and every text field starts empty.
     */
    private fun initComponents(){
        cardGarcon      = findViewById(R.id.loginCardGarcom)
        lbSenha         = findViewById(R.id.loginLbSenha)
        lbSenha.text    = ""
        imgConfigurar   = findViewById(R.id.loginImgConfigurar)
        cardComanda     = findViewById(R.id.loginCardComanda)
        cardComanda.visibility = View.GONE
        lbNomeGarcon    = findViewById(R.id.loginLbNomeGarcon)
        lbNomeGarcon.text = ""
        lbComanda       = findViewById(R.id.loginLbComanda)
        lbComanda.text  = ""
        lbVoltar        = findViewById(R.id.loginLbVoltar)
        card0           = findViewById(R.id.loginCard0)
        card1           = findViewById(R.id.loginCard1)
        card2           = findViewById(R.id.loginCard2)
        card3           = findViewById(R.id.loginCard3)
        card4           = findViewById(R.id.loginCard4)
        card5           = findViewById(R.id.loginCard5)
        card6           = findViewById(R.id.loginCard6)
        card7           = findViewById(R.id.loginCard7)
        card8           = findViewById(R.id.loginCard8)
        card9           = findViewById(R.id.loginCard9)
        cardApagar      = findViewById(R.id.loginCardApagar)
        cardEnter       = findViewById(R.id.loginCardEnter)
    }

    private fun pegaIPServidor(){
        // servidorConsulta            = http://<ip>/android/mgmfastped
        try {
            val ip = PreferenceLogin.getPreferenceIP(this)
            if (ip == null){
                // The isAdded check skips a second show when the restored dialog is already
                // attached.
                if (!dialogConfiguraIP.isAdded) dialogConfiguraIP.show(supportFragmentManager,"DialogConfiguraIP")
            } else {
                // Both base URLs come from the same stored IP. This screen's requests use only
                // servidorConsulta, while servidorImagem is just stored in Config.
                Config.servidorConsulta = "http://$ip/android/mgmfastped"
                Config.servidorImagem = "http://$ip/produtos/thumbs"
            }
        } catch (e: Exception){}
    }

    /**
     * Both fields are always cleared. Only when the last login returned configSenha "1" does it
     * also forget the waiter and go back to the password step. Otherwise the same waiter stays on
     * whichever step was active.
     */
    private fun resetScreen(){
        lbSenha.text = ""
        lbComanda.text = ""
        if (Config.senhaConfig == "1"){
            digitandoComanda        = false
            Config.idGarcom         = null
            Config.nomeGarcom       = null
            lbNomeGarcon.text       = ""
            cardComanda.visibility  = View.GONE
            cardGarcon.visibility   = View.VISIBLE
        }
    }

    /**
     * Builds a dialog from view_loading with the given text that back cannot close, and keeps it
     * in alertLoading for hideLoading. If building it fails, the error is ignored and no loading
     * dialog appears.
     */
    private fun showLoading(texto:String) {
        try {
            val builder     = AlertDialog.Builder(this)
            val layout      = layoutInflater.inflate(R.layout.view_loading,null)
            val lbNome      = layout.findViewById<TextView>(R.id.viewLoadingTexto)
            lbNome.text     = texto

            builder.setView(layout)
                .setCancelable(false)
                .create()

            alertLoading = builder.show()
        } catch (_:Exception){}
    }
}
