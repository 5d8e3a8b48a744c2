/*
 * Lets the user pick optionals for one product. The server's optionals fill an available list, and
 * each tap moves a copy of one, with a count, into a chosen list. Taps on either list end in
 * atualizaEscolhidos, which refreshes the chosen list and the total shown. The chosen list starts
 * as copies of the line's current optionals, so the screen opens on what the line already had.
 */
package br.com.rentator.mgmfastped.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.adapters.AdapterListOpcionais
import br.com.rentator.mgmfastped.adapters.AdapterOpcionais
import br.com.rentator.mgmfastped.classes.Opcionais
import br.com.rentator.mgmfastped.classes.Produtos
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import java.text.DecimalFormat
import kotlinx.serialization.json.Json
import org.json.JSONException

/**
 * Edits the optionals of the order line held in Config.editandoProduto. The choice is made on a
 * copy and written back only by CONFIRMAR, which finishes with RESULT_OK; any other way out leaves
 * the line as it was.
 */
class OpcionaisActivity : AppCompatActivity() {

    /**
     * The very object held in Config.editandoProduto, so writing its fields in CONFIRMAR changes
     * the order line the caller keeps.
     */
    private lateinit var produto: Produtos
    private val disponiveis: ArrayList<Opcionais> = ArrayList()
    private val escolhidos: ArrayList<Opcionais> = ArrayList()

    private lateinit var adapterDisponiveis: AdapterOpcionais
    private lateinit var adapterEscolhidos: AdapterListOpcionais
    private lateinit var txtTotal: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opcionais)

        // With nothing being edited the screen closes, and the return ends onCreate before any
        // view or adapter field is set.
        produto = Config.editandoProduto ?: return finish()
        // Each entry is copied, so a count raised here, say BACON from 2 to 3, stays off the order
        // line until it is confirmed.
        produto.opcionais.mapTo(escolhidos) { it.copy() }

        findViewById<TextView>(R.id.opcionaisTxtProduto).text = produto.descricao
        txtTotal = findViewById(R.id.opcionaisTxtTotal)

        adapterDisponiveis = AdapterOpcionais(disponiveis, object : AdapterOpcionais.AdapterOpcionaisListener {
            override fun onItemOpcionalClick(opcional: Opcionais?) {
                if (opcional != null) adicionaOpcional(opcional)
            }
        })
        adapterEscolhidos = AdapterListOpcionais(escolhidos, object : AdapterListOpcionais.AdapterListOpcionaisListener {
            override fun onItemOpcionalClick(opcional: Opcionais?) {
                // remove drops the first entry equal to the tapped one, and as a data class
                // Opcionais compares id, descricao, preco and quantidade. A null tap removes
                // nothing, but the list and total are still refreshed.
                escolhidos.remove(opcional)
                atualizaEscolhidos()
            }
        })
        initLista(R.id.opcionaisRecyDisponiveis, adapterDisponiveis)
        initLista(R.id.opcionaisRecyEscolhidos, adapterEscolhidos)
        atualizaEscolhidos()

        findViewById<TextView>(R.id.opcionaisTxtVoltar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.opcionaisTxtConfirmar).setOnClickListener {
            // The chosen list itself becomes the line's optionals, and vlrTotalOpc feeds
            // Produtos.total: X-BURGUER at 22.00 with 8.00 of optionals totals 30.00.
            produto.opcionais = escolhidos
            produto.vlrTotalOpc = totalOpcionais()
            setResult(Activity.RESULT_OK)
            finish()
        }

        // Sent last because the reply reads produto.id and notifies adapterDisponiveis, both set
        // above.
        consultaOpcionais()
    }

    /**
     * An optional already chosen gains one unit; otherwise it is added with quantidade 1.
     */
    private fun adicionaOpcional(opcional: Opcionais) {
        // Matched by id only, so a repeat tap grows the count. A new entry is a copy with
        // quantidade 1.0, which leaves the item in the available list untouched.
        val escolhido = escolhidos.firstOrNull { it.id == opcional.id }
        if (escolhido != null) escolhido.quantidade += 1
        else escolhidos.add(opcional.copy(quantidade = 1.0))
        atualizaEscolhidos()
    }

    private fun atualizaEscolhidos() {
        adapterEscolhidos.notifyDataSetChanged()
        // For example, BACON 2 × 4.0 plus OVO 1 × 2.5 shows 10.50.
        txtTotal.text = DecimalFormat("0.00").format(totalOpcionais())
    }

    /**
     * Each chosen optional's preco × quantidade, summed; 0.0 when the list is empty.
     */
    private fun totalOpcionais(): Double = escolhidos.sumOf { it.total }

    private fun initLista(id: Int, adapter: RecyclerView.Adapter<*>) {
        val recy = findViewById<RecyclerView>(id)
        recy.layoutManager = LinearLayoutManager(this)
        recy.adapter = adapter
    }

    private fun consultaOpcionais() {
        // Volley delivers the reply and error callbacks on the main thread, so they can touch the
        // adapters and toasts directly.
        val queue = Config.fila(this)
        queue.add(JsonObjectRequest(
            Request.Method.GET,
            "${Config.servidorConsulta}/andFconsultaOpcionais.php?idProduto=${produto.id}",
            null,
            { response ->
                try {
                    // getBoolean and getString throw JSONException for a missing key, and the
                    // catch turns that into the query notice.
                    if (response.getBoolean("retorno")) {
                        val lista: ArrayList<Opcionais> =
                            Json { ignoreUnknownKeys = true }.decodeFromString(response.getString("opcionais"))
                        disponiveis.addAll(lista)
                        adapterDisponiveis.notifyDataSetChanged()
                    } else {
                        Toast.makeText(this, "Nenhum opcional encontrado", Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(this, "Não foi possível consultar os opcionais!", Toast.LENGTH_LONG).show()
                }
            },
            { Toast.makeText(this, "Erro de conexão!", Toast.LENGTH_LONG).show() }
        ))
    }
}
