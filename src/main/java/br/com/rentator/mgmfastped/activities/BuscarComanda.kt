/*
 * Asks for a comanda number, checks it with a GET to the configured server and, when the server
 * accepts it, opens MainActivity with the number as the "comanda" extra. The confirm card is the
 * single entry point: both the keyboard's done action and a tap go through its click listener,
 * which rejects blank input before calling consultaComanda. A non-cancelable loading dialog stays
 * up while the request runs. Every callback branch hides it before showing a message or
 * navigating. The server address and identity values are read from Config.
 */
package br.com.rentator.mgmfastped.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.tools.Config
import br.com.rentator.mgmfastped.tools.clear

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONException

import java.net.URLEncoder

@Suppress("DEPRECATION")
class BuscarComanda : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var txtComanda: EditText
    private lateinit var cardConfirma: CardView
    private lateinit var txtNomeEmpresa: TextView

    /**
     * Replaced on each showLoading call, and it may stay uninitialized if building the dialog
     * failed, which is why hideLoading swallows exceptions.
     */
    private lateinit var alertLoading: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buscar_comanda)

        initComponents()

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Every editor action is consumed because the lambda returns true, but only
        // IME_ACTION_DONE triggers the search. It reuses the card's click handler so validation
        // lives in one place.
        txtComanda.setOnEditorActionListener { _, i, _ ->
            if(i == EditorInfo.IME_ACTION_DONE){
                cardConfirma.callOnClick()
            }
            true
        }

        cardConfirma.setOnClickListener {
            if(txtComanda.text.isNullOrBlank()) showMessage("Digite o número da comanda!")
            else{
                consultaComanda()
            }
        }

    }

    /**
     * Runs clear on the field before each resume completes, so returning from MainActivity when
     * this screen was not finished shows an empty input.
     */
    override fun onPostResume() {
        txtComanda.clear()
        super.onPostResume()
    }

    private fun consultaComanda(){
        showLoading()
        // The app's one request queue, shared with every other call.
        val queue = Config.fila(this)
        val comanda = txtComanda.text.toString()
        // The typed value is encoded so it cannot add or override query parameters
        val url = "${Config.servidorConsulta}/consultaComanda.php?comanda=${URLEncoder.encode(comanda, "UTF-8")}&garcom=${Config.idGarcom}"
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, url, null, {
                try {
                    // The server replies with a boolean retorno: true accepts the comanda, and
                    // false carries a reason in validacao. A missing key or a wrong type throws
                    // JSONException, which ends in the generic message.
                    if(it.getBoolean("retorno")){
                        hideLoading()
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("comanda", comanda)
                        startActivity(intent)
                        // This screen is removed only when senhaConfig equals "1"; otherwise it
                        // stays on the back stack beneath MainActivity.
                        if(Config.senhaConfig == "1") finish()
                    }else{
                        hideLoading()
                        val validacao = it.getString("validacao")
                        showMessage(validacao)
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                    hideLoading()
                    showMessage("Não foi possível consultar a comanda!")
                }
            }, {
                // Error listener for network or HTTP failures; no response body is read here.
                hideLoading()
                showMessage("Erro de conexão! Verifique o servidorConsulta!")
            }
        )
        queue.add(jsonObjectRequest)
    }


    private fun hideLoading(){
        try {
            alertLoading.dismiss()
        }catch (e: Exception){}

    }

    @SuppressLint("SetTextI18n")
    private fun initComponents(){
        toolbar = findViewById(R.id.buscarToolbar)
        setSupportActionBar(toolbar)
        toolbar.subtitle = Config.nomeEmpresa

        txtNomeEmpresa = findViewById(R.id.buscartxtNomeEmpresa)
        txtNomeEmpresa.text = "Olá ${Config.nomeGarcom}. Informe o número da comanda:"

        txtComanda = findViewById(R.id.buscarTxtComanda)
        cardConfirma = findViewById(R.id.buscarCardBuscar)
    }

    @SuppressLint("SetTextI18n")
    private fun showLoading(){
        try {
            val builder = AlertDialog.Builder(this)
            val inflater = this.layoutInflater
            val viewLoading = inflater.inflate(R.layout.view_loading, null)
            val view = viewLoading.findViewById<TextView>(R.id.viewLoadingTexto)
            view.text = "Consultando comanda..."
            builder.setView(viewLoading)
                .setCancelable(false)
                .create()
            alertLoading = builder.show()
        }catch (e: Exception){}
    }

    private fun showMessage(mensagem: String){
        val msg = AlertDialog.Builder(this)
        msg.setMessage(mensagem)
            .setPositiveButton("OK", null)
        val alert = msg.create()
        alert.show()
    }
}
