/*
 * Shows what has been ordered on one comanda, with its client and total, inside a dialog. The
 * dialog is built in onCreateDialog, where every view is bound before consultaConsumoComanda sends
 * a GET request. Volley then delivers the JSON reply, and the reply fills the client text, the
 * product list and the total. The product list is shared with the adapter: the reply appends to it
 * and then tells the adapter to redraw.
 */
package br.com.rentator.mgmfastped.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.adapters.AdapterPedido
import br.com.rentator.mgmfastped.classes.Produtos
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import java.text.DecimalFormat
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

/**
 * Dialog that shows the items and total of one comanda, fetched from the server when the dialog is
 * created; the value is sent unencoded in the query string. The comanda travels in the arguments,
 * so the framework can create the dialog again after the activity is recreated.
 */
class ConsultaComanda() : DialogFragment() {

    /**
     * The comanda is stored in the arguments Bundle rather than in a field, so it is still there
     * after the framework recreates the dialog through the no-arg constructor.
     */
    constructor(comanda: String) : this() {
        arguments = Bundle().apply { putString("comanda", comanda) }
    }

    /**
     * Read fresh from the arguments on each access. If the key is missing it falls back to an
     * empty string, but requireArguments throws if no Bundle was set at all.
     */
    private val comanda: String get() = requireArguments().getString("comanda") ?: ""

    private var produtos: ArrayList<Produtos> = arrayListOf()
    /**
     * The adapter is given this same produtos list, which the response handler appends to before
     * calling notifyDataSetChanged.
     */
    private val adapterPedidos = AdapterPedido(produtos, false, false)
    private lateinit var recyComanda: RecyclerView
    private lateinit var txtComanda: TextView
    private lateinit var txtTotal: TextView
    private lateinit var txtCliente: TextView


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val view = requireActivity().layoutInflater.inflate(R.layout.view_consulta_comanda, null)

        txtCliente = view.findViewById(R.id.viewComandaCliente)

        recyComanda = view.findViewById(R.id.viewComandaRecy)
        recyComanda.setHasFixedSize(true)
        recyComanda.layoutManager = LinearLayoutManager(activity)
        recyComanda.adapter = adapterPedidos

        txtComanda = view.findViewById(R.id.viewComandaComanda)
        txtComanda.text = "COMANDA $comanda"

        txtTotal = view.findViewById(R.id.viewComandaTotal)

        builder.setView(view)
            .setPositiveButton("VOLTAR") { dialog, _ -> dialog.dismiss() }
        // The request is sent only after all lateinit views are assigned, because the response
        // callback writes to them on the main thread.
        consultaConsumoComanda()
        return builder.create()
    }

    private fun consultaConsumoComanda() {
        // Kept for the toasts, which may come after the dialog was closed and detached.
        val contexto = requireContext()
        val queue: RequestQueue = Config.fila(contexto)
        val request = JsonObjectRequest(
            Request.Method.GET,
            "${Config.servidorConsulta}/andFconsultaConsumoComanda.php?comanda=$comanda",
            null, { response: JSONObject ->
                try {
                    // A missing "cliente" key throws JSONException and shows the error toast. An
                    // empty value is shown as "-".
                    if (response.getString("cliente") != "") {
                        txtCliente.text = response.getString("cliente")
                    } else {
                        txtCliente.text = "-"
                    }
                    // When "retorno" is false, nothing past the client name changes: the list
                    // stays empty and txtTotal keeps its layout text.
                    if (response.getBoolean("retorno")) {
                        var total = 0.00
                        // "produtos" holds a JSON array encoded as a string inside the outer
                        // object, so it is decoded a second time with kotlinx.serialization into
                        // Produtos objects.
                        val lista: ArrayList<Produtos> = Json.decodeFromString(response.getString("produtos"))
                        for (item in lista) {
                            total += item.total
                            this.produtos.add(item)
                        }
                        adapterPedidos.notifyDataSetChanged()
                        // The pattern uses the default locale's decimal separator. For example,
                        // items of 12.5 and 3.25 give 15.75, which a pt-BR device shows as
                        // "15,75", and a single 7.0 shows as "7,00".
                        val valor = DecimalFormat("0.00")
                        txtTotal.text = valor.format(total)
                    }
                } catch (e: JSONException) {
                    Toast.makeText(contexto, "Erro ao consultar comanda!", Toast.LENGTH_SHORT).show()
                }
            },
            { Toast.makeText(contexto, "Erro de conexão!", Toast.LENGTH_SHORT).show() }
        )
        queue.add(request)
    }
}
