/*
 * Lets the user enter the server address and checks it by calling a test endpoint on that host.
 * The address is stored, along with the show-images choice, only if the server replies that its
 * database is reachable. onAttach runs before onCreateDialog, storing the context and casting the
 * host activity to ConexaoComServidor. onCreateDialog then binds the views and prefills them from
 * PreferenceLogin. A save click runs verificaBanco, which locks the inputs while the request is
 * pending. On success it updates the global URLs in Config and notifies the host.
 */
package br.com.rentator.mgmfastped.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Asks for the server IP, checks it against the server and only then saves it and switches the
 * global URLs. It takes no constructor argument, so the framework can create it again after the
 * activity is recreated; the context is the activity it is attached to.
 */
class DialogConfiguraIP : DialogFragment() {

    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateDialog reads it for
     * preferences and toasts.
     */
    private lateinit var contexto : Context
    private lateinit var txtIP : EditText
    private lateinit var btnSalvar : Button
    private lateinit var progress : ProgressBar
    private lateinit var swImagens : SwitchCompat
    private lateinit var conexaoListener : ConexaoComServidor

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val view = requireActivity().layoutInflater.inflate(R.layout.view_configura_ip,null)
        builder.setView(view)
            .setMessage("Digite o IP do servidor:")
            .setCancelable(false)
        initComponents(view)

        val ip = PreferenceLogin.getPreferenceIP(contexto)
        // When there is no stored IP, the field keeps whatever text the layout gives it.
        if (ip != null){
            txtIP.setText(ip)
        }

        swImagens.isChecked = PreferenceLogin.getPreferenceExibirImagens(contexto)

        btnSalvar.setOnClickListener {
            // A blank or whitespace-only entry is ignored without any message. Anything else is
            // sent as typed, without further validation.
            if (!txtIP.text.isNullOrBlank()){
                verificaBanco()
            }
        }
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contexto = context
        try {
            // The host activity must implement ConexaoComServidor. If it does not, attaching fails
            // with a ClassCastException and the dialog never opens.
            conexaoListener = context as ConexaoComServidor
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement DialogQuantidadeListener")
        }
    }

    private fun initComponents(view : View){
        btnSalvar = view.findViewById(R.id.viewIPbtnSalvar)
        swImagens = view.findViewById(R.id.viewIPSwImagens)
        progress = view.findViewById(R.id.viewIPprogress)
        txtIP = view.findViewById(R.id.viewIPtxtIP)

        // INVISIBLE hides the spinner but keeps its space, so the layout does not shift when it
        // appears.
        progress.visibility = View.INVISIBLE
    }


    private fun verificaBanco(){
        // The field and button stay disabled until a response or error arrives. This blocks
        // overlapping requests and keeps the text unchanged, so the value saved later matches the
        // host that was checked.
        txtIP.isEnabled = false
        btnSalvar.isEnabled = false
        progress.visibility = View.VISIBLE
        val queue = Config.fila(contexto)
        val url = "http://${txtIP.text}/android/mgmfastped/andFverificaBanco.php"
            val request = JsonObjectRequest(Request.Method.GET, url,null,
                { response: JSONObject? ->
                    try {
                        // A true "retorno" is the only path that saves the preference, rewrites
                        // both Config URLs and calls conexaoOK. A false value only shows a toast.
                        if (response!!.getBoolean("retorno")) {
                            Toast.makeText(contexto,
                                "IP configurado com sucesso.", Toast.LENGTH_LONG).show()
                            PreferenceLogin.setPreference(contexto,txtIP.text.toString(), swImagens.isChecked)
                            Config.servidorConsulta = "http://${txtIP.text}/android/mgmfastped"
                            Config.servidorImagem = "http://${txtIP.text}/produtos/thumbs"
                            conexaoListener.conexaoOK()
                        } else {
                            Toast.makeText(contexto,
                                "Não foi possível se conectar com o banco de dados.",
                                Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(contexto,
                            "Erro ao tentar conexão com banco de dados.",
                            Toast.LENGTH_LONG).show()
                    }finally {
                        // The finally block re-enables the inputs after success, a false retorno
                        // or a JSON error alike, so the dialog never stays locked after a
                        // response.
                        txtIP.isEnabled = true
                        btnSalvar.isEnabled = true
                        progress.visibility = View.INVISIBLE
                    }
                }
            ) { _ ->
                txtIP.isEnabled = true
                // This error branch restores the same controls as the finally block. Volley calls
                // it for connection failures, timeouts, HTTP error codes and replies that cannot
                // be parsed as a JSON object.
                btnSalvar.isEnabled = true
                progress.visibility = View.INVISIBLE
                Toast.makeText(contexto,
                    "Não foi possível se conectar com o servidor. Verifique o IP informado.",
                    Toast.LENGTH_LONG).show()
            }
            queue.add(request)
    }


    /**
     * The host activity implements this callback. It is called only after a successful check, once
     * the new address has been saved and the Config URLs switched.
     */
    interface ConexaoComServidor {
        fun conexaoOK()
    }
}
