/*
 * Edits the server address: the field is prefilled from the saved preference, and the save card
 * stores the new value and rebuilds Config's two base URLs from it. Blank input is refused with a
 * message. A successful save closes the screen once OK is tapped, while failures keep it open for
 * another try.
 */
package br.com.rentator.mgmfastped.activities

import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config

@Suppress("DEPRECATION")
class Configuracoes : AppCompatActivity() {

    private lateinit var txtIP: EditText
    private lateinit var cardSalvar: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuracoes)

        val toolbar = findViewById<Toolbar>(R.id.configToolbar)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        initComponents()

        getIP()


        cardSalvar.setOnClickListener {
            if(txtIP.text.isNullOrBlank()) alertShow("Informe o número de IP do servidorConsulta MGMComanda!", false)
            else{
                try {
                    val ip = txtIP.text.toString()
                    PreferenceLogin.setPreference(this, ip, true)
                    // The typed text goes in unencoded as the host part of both URLs. Because
                    // BuscarComanda reads Config.servidorConsulta at request time, its next query
                    // uses the new server.
                    Config.servidorConsulta = "http://${ip}/android/mgmfastped"
                    Config.servidorImagem = "http://${ip}/produtos/thumbs"
                    alertShow("IP salvo com sucesso!", true)
                }catch (e: Exception){
                    alertShow("Não foi possível salvar o IP. Tente novamente!", false)
                }
            }
        }
    }

    /**
     * fechar decides whether dismissing with OK also finishes the activity.
     */
    private fun alertShow(mensagem: String, fechar: Boolean){
        val msg = AlertDialog.Builder(this)
            .setMessage(mensagem)
            .setPositiveButton("OK"){_, _ ->
                if(fechar) finish()
            }
        msg.create().show()
    }

    private fun initComponents(){
        txtIP = findViewById(R.id.configuracoesTxtIP)
        cardSalvar = findViewById(R.id.configuracoesCardSalvar)
    }

    /**
     * Any failure reading the preference leaves the field empty rather than crashing the screen.
     */
    private fun getIP(){
        try {
            val ipServer = PreferenceLogin.getPreferenceIP(this)
            txtIP.setText(ipServer)
        }catch (e: Exception){
            txtIP.setText("")
        }
    }
}
