/*
 * Builds a customer order for one comanda and sends it to the server. Groups are fetched first and
 * become tabs; selecting a tab loads that group's products into a grid, and tapping a product or
 * entering a code adds it to the order list. Quantities, weights and extras are edited through
 * dialogs and OpcionaisActivity, and every change recomputes the total. Config.editandoProduto and
 * Config.indexProdutoAtual carry the edited line to OpcionaisActivity and back. The screen closes
 * only after a confirmed POST or a cancellation, which sends a cancel log first.
 */
package br.com.rentator.mgmfastped.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.adapters.AdapterPedido
import br.com.rentator.mgmfastped.adapters.AdapterProdutos
import br.com.rentator.mgmfastped.classes.Grupo
import br.com.rentator.mgmfastped.classes.Produtos
import br.com.rentator.mgmfastped.dialogs.ConsultaComanda
import br.com.rentator.mgmfastped.dialogs.DialogQuantidade
import br.com.rentator.mgmfastped.dialogs.DialogQuantidadePesar
import br.com.rentator.mgmfastped.interfaces.OnItemClickListenerProdutos
import br.com.rentator.mgmfastped.preferences.PreferenceLogin
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.tabs.TabLayout
import java.text.DecimalFormat
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the quantity dialogs' callbacks. Every change to produtosDoPedido is followed by
 * notifyDataSetChanged and a fresh total, so the list and txtTotal stay in step.
 */
class MainActivity : AppCompatActivity(), DialogQuantidade.DialogQuantidadeListener,
    DialogQuantidadePesar.DialogQuantidadePesarListener {
    private lateinit var tabGrupos: TabLayout
    private lateinit var layProdutos: LinearLayout
    private lateinit var layLoading: LinearLayout
    private lateinit var layAviso: LinearLayout
    private lateinit var recyProdutos: RecyclerView
    private lateinit var recyPedidos: RecyclerView
    private lateinit var txtComanda: TextView
    private lateinit var txtClickConsumo: TextView
    private lateinit var txtClickCodigo: TextView
    private lateinit var txtClickCancelar: TextView
    private lateinit var txtClickConfirmar: TextView
    private lateinit var txtTotal: TextView
    private lateinit var alertLoading: AlertDialog
    /**
     * Read from the intent extra "comanda" in pegaComanda; null stops confirmaPedido and shows as
     * "COMANDA null" in the header.
     */
    private var comanda: String? = null

    private lateinit var adapterPedido: AdapterPedido
    /**
     * Order lines in insertion order. Weighed products can appear several times with the same id;
     * other products appear once per id and carry the unit count in qtde.
     */
    private var produtosDoPedido: ArrayList<Produtos> = ArrayList()

    /**
     * Maps tab position to group id. It only matches positions because tabs are added in order
     * from 0 and an id is appended only for tabs that have one.
     */
    private var gruposPosicaoId: ArrayList<String> = ArrayList()
    /**
     * True while a product query is in flight, which blocks overlapping product queries.
     */
    private var consultandoProdutos: Boolean = false
    /**
     * Search mode for the code dialog: while true, each inserted product reopens that dialog.
     */
    private var pesquisa: Boolean = false

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. On RESULT_OK, the extras chosen in OpcionaisActivity are copied from
     * the shared edited product into the line at the shared index. The shared state is cleared on
     * every result, including a cancel.
     */
    private val getOpcionais = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            produtosDoPedido[Config.indexProdutoAtual].opcionais = Config.editandoProduto!!.opcionais
            produtosDoPedido[Config.indexProdutoAtual].vlrTotalOpc = Config.editandoProduto!!.vlrTotalOpc

            adapterPedido.notifyDataSetChanged()
            txtTotal.text = totalPedido()
        }
        Config.editandoProduto = null
        Config.indexProdutoAtual = -1
    }

    /**
     * pegaComanda must run before initComponents so the header shows the comanda, and
     * initComponents before consultaGrupos, which uses tabGrupos. The groups response arrives
     * later on the main thread, after this method has registered the tab listener. That is why the
     * automatic selection of the first tab does trigger a product query.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pegaComanda()
        initComponents()
        consultaGrupos()

        tabGrupos.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The flag blocks overlapping product queries while one is in flight. A tab
                // selected during that time is loaded when that query ends (consultaProdutos
                // clears the flag on every outcome and then checks the selected tab).
                if (!consultandoProdutos) {
                    consultandoProdutos = true
                    consultaProdutos(pegarIdGrupo(tab.position))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        txtClickConsumo.setOnClickListener { consultaComanda() }

        txtClickCodigo.setOnClickListener {
            // While set, every insert reopens this code dialog through performClick; VOLTAR ends it.
            pesquisa = true
            var dialog: AlertDialog? = null
            val builder = AlertDialog.Builder(this@MainActivity)
            val viewLayout: View = layoutInflater.inflate(R.layout.view_pesquisar_produto, null)
            builder.setView(viewLayout)
            val viewPesquisarProdutoDescricao = viewLayout.findViewById<TextView>(R.id.viewPesquisarProdutoDescricao)
            viewPesquisarProdutoDescricao.hint = "Passe o leitor ou digite um codigo"

            viewPesquisarProdutoDescricao.requestFocus()
            // This fires on any focus change, so a scanner that moves focus after typing submits
            // the code without a button press. The field is cleared before the query so that a
            // later focus change does not submit it again.
            viewPesquisarProdutoDescricao.setOnFocusChangeListener { v, _ ->
                if (viewPesquisarProdutoDescricao.text != null && viewPesquisarProdutoDescricao.text.isNotBlank()) {
                    val aux = viewPesquisarProdutoDescricao.text.toString()
                    viewPesquisarProdutoDescricao.text = ""
                    escondeTeclado(v)
                    consultaProdutoUnico(aux)
                    dialog?.dismiss()
                }
            }

            builder.setMessage("Digite o código do produto:")
                .setCancelable(false)
                .setPositiveButton("INSERIR PRODUTO") { _, _ ->
                    if (viewPesquisarProdutoDescricao.text != null && viewPesquisarProdutoDescricao.text.isNotBlank()) {
                        escondeTeclado(viewLayout)
                        consultaProdutoUnico(viewPesquisarProdutoDescricao.text.toString())
                    }
                }
                .setNegativeButton("VOLTAR") { dialog, _ ->
                    pesquisa = false
                    escondeTeclado(viewLayout)
                    dialog.dismiss()
                    hideLoading()
                }.create()

            dialog = builder.show()
        }

        // An empty order is cancelled without asking, and cancelling still sends the log. finish
        // follows at once, so the log request's result is never awaited.
        txtClickCancelar.setOnClickListener {
            if (produtosDoPedido.size < 1) {
                enviaLogDeCancelamento()
                finish()
            } else {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage("Deseja cancelar o pedido?")
                    .setCancelable(false)
                    .setPositiveButton("SIM") { _, _ ->
                        enviaLogDeCancelamento()
                        finish()
                    }
                    .setNegativeButton("NÃO", null)
                    .create().show()
            }
        }

        txtClickConfirmar.setOnClickListener { confirmaPedido() }

        adapterPedido.adapterPedidoListener = object : AdapterPedido.AdapterPedidoListener {
            // Products with pesar "1" get the weight dialog, which cannot be cancelled; other
            // products get the unit dialog.
            override fun onAdapterPedidoMenuQuatidadeClick(produto: Produtos?) {
                if (produto!!.pesar == "1") {
                    val dialogQuantidadePesar = DialogQuantidadePesar(produto)
                    dialogQuantidadePesar.isCancelable = false
                    dialogQuantidadePesar.show(supportFragmentManager, "DialogQuantidadePesar")
                } else {
                    val dialogQuantidade = DialogQuantidade(produto)
                    dialogQuantidade.show(supportFragmentManager, "DialogQuantidade")
                }
            }

            override fun onAdapterPedidoMenuOpcionaisClick(produto: Produtos?) {
                Config.editandoProduto = produto
                // indexOf finds the first line equal to produto. The index and product are left in
                // Config for getOpcionais and onResume to read when the activity returns.
                Config.indexProdutoAtual = produtosDoPedido.indexOf(produto)

                getOpcionais.launch(Intent(this@MainActivity, OpcionaisActivity::class.java))
            }

            override fun onAdapterPedidoMenuRemoverClick(produto: Produtos?) {
                removerItemPedido(produto)
            }

        }
    }

    /**
     * Adds one unit to the given line, for example qtde 2.0 becomes 3.0. The list then scrolls to
     * its last row, not to the changed one.
     */
    override fun onDialogMaisClick(produto: Produtos) {
        produto.qtde = produto.qtde + 1
        adapterPedido.notifyDataSetChanged()
        recyPedidos.scrollToPosition(recyPedidos.adapter!!.itemCount - 1)

        txtTotal.text = totalPedido()
    }

    /**
     * Never goes below one unit: 3.0 becomes 2.0, while 1.0 is left unchanged. Removing a line
     * needs the remove action.
     */
    override fun onDialogMenosClick(produto: Produtos) {
        if (produto.qtde > 1) {
            produto.qtde -= 1
            adapterPedido.notifyDataSetChanged()
            recyPedidos.scrollToPosition(
                recyPedidos.adapter!!.itemCount - 1
            )

            txtTotal.text = totalPedido()
        }
    }

    override fun onDialogRemoverClick(dialog: DialogFragment, produto: Produtos) {
        removerItemPedido(produto)
        dialog.dismiss()
    }

    override fun onQtdChanged(produto: Produtos, qtde: String) {
        produto.qtde = qtde.toDouble()
        adapterPedido.notifyDataSetChanged()
        recyPedidos.scrollToPosition(recyPedidos.adapter!!.itemCount - 1)

        txtTotal.text = totalPedido()
    }

    override fun onDialogRemoverPesarClick(dialog: DialogFragment, produto: Produtos) {
        removerItemPedido(produto)
        dialog.dismiss()
    }

    /**
     * If an opcionais edit is still pending when the screen comes back, the shared product
     * replaces the line at the saved index and the shared state is reset. When getOpcionais has
     * already cleared the index to -1, nothing happens here.
     */
    override fun onResume() {
        if (Config.indexProdutoAtual >= 0) {
            produtosDoPedido[Config.indexProdutoAtual] = Config.editandoProduto!!
            Config.indexProdutoAtual = -1
            Config.editandoProduto = null
        }

        super.onResume()
    }

    /**
     * Back does nothing, so the screen can only be left through CANCELAR or a confirmed order.
     * super is deliberately not called, which the annotation acknowledges.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {}

    /**
     * remove drops the first line equal to produto; a null or absent product removes nothing.
     * Math.max keeps the scroll target at 0 when the list becomes empty, instead of -1.
     */
    fun removerItemPedido(produto: Produtos?) {
        produtosDoPedido.remove(produto)
        adapterPedido.notifyDataSetChanged()
        recyPedidos.scrollToPosition(
            Math.max(
                recyPedidos.adapter!!.itemCount - 1, 0
            )
        )

        txtTotal.text = totalPedido()
    }

    /**
     * Shows exactly one of three panels. "LOADING" and "PRODUTOS" are matched by name; any other
     * text, such as "AVISO", shows the warning panel.
     */
    private fun controlaTela(tela: String) {
        if (tela == "LOADING") {
            layProdutos.visibility = View.GONE
            layAviso.visibility = View.GONE
            layLoading.visibility = View.VISIBLE
        } else if (tela == "PRODUTOS") {
            layAviso.visibility = View.GONE
            layLoading.visibility = View.GONE
            layProdutos.visibility = View.VISIBLE
        } else {
            layProdutos.visibility = View.GONE
            layLoading.visibility = View.GONE
            layAviso.visibility = View.VISIBLE
        }
    }

    private fun escondeTeclado(view: View) {
        try {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                view.windowToken,
                0
            )
        } catch (e: Exception) {
        }
    }

    /**
     * The catch covers a call made before showLoading ever assigned alertLoading. Only the most
     * recently shown loading dialog is referenced, so only that one can be dismissed here.
     */
    private fun hideLoading() {
        try {
            alertLoading.dismiss()
        } catch (e: Exception) {
        }
    }

    private fun initComponents() {
        tabGrupos = findViewById(R.id.MainTabGrupos)
        layProdutos = findViewById(R.id.MainLayProdutos)
        layLoading = findViewById(R.id.MainLayLoading)
        layAviso = findViewById(R.id.MainLayAviso)
        recyProdutos = findViewById(R.id.MainRecyProdutos)
        recyProdutos.setHasFixedSize(true)

        // Built with the current order list and the image preference read once at startup.
        adapterPedido = AdapterPedido(produtosDoPedido, PreferenceLogin.getPreferenceExibirImagens(this))

        recyPedidos = findViewById(R.id.MainRecyPedidos)
        recyPedidos.setHasFixedSize(true)
        recyPedidos.layoutManager = LinearLayoutManager(this)
        recyPedidos.adapter = adapterPedido

        txtComanda = findViewById(R.id.MainTxtComanda)
        txtComanda.text = "COMANDA ${comanda}"
        txtClickConsumo = findViewById(R.id.MainTxtClickConsumo)
        txtClickCodigo = findViewById(R.id.MainTxtClickCodigo)
        txtClickCancelar = findViewById(R.id.MainTxtClickCancelar)
        txtClickConfirmar = findViewById(R.id.MainTxtClickConfirmar)
        txtTotal = findViewById(R.id.MainTxtTotal)
    }

    /**
     * Each call creates a new non-cancelable dialog and overwrites alertLoading.
     */
    private fun showLoading(texto: String) {
        try {
            val viewLayout: View = layoutInflater.inflate(R.layout.view_loading, null)
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)

            val txtTexto = viewLayout.findViewById<TextView>(R.id.viewLoadingTexto)
            txtTexto.text = texto

            builder.setView(viewLayout)
                .setCancelable(false)
                .create()
            alertLoading = builder.show()
        } catch (e: Exception) {
        }
    }

    private fun showMessage(texto: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder
            .setMessage(texto)
            .setPositiveButton("OK", null)
        builder.create().show()
    }

    private fun consultaComanda() {
        val consultaComanda = ConsultaComanda(comanda ?: "")
        consultaComanda.show(supportFragmentManager, "ConsultaComanda")
    }

    /**
     * Checks run in order: a missing comanda first, then an empty order, and only then the
     * confirmation prompt that sends the order.
     */
    private fun confirmaPedido() {
        if (comanda == null) {
            showMessage("A comanda selecionada é inválida!")
        } else if (produtosDoPedido.size < 1) {
            showMessage("Insera ao menos 1 produto para confirmar o pedido!")
        } else {
            AlertDialog.Builder(this@MainActivity)
                .setMessage("Confirmar pedido?")
                .setCancelable(false)
                .setPositiveButton("SIM") { _, _ -> enviaPedido() }
                .setNegativeButton("NÃO", null)
                .create().show()
        }
    }

    private fun enviaLogDeCancelamento() {
        val queue = Config.fila(this@MainActivity)

        // Sent without response or error listeners, so the outcome is ignored. A null comanda or
        // idGarcom is written into the URL as the text null by string concatenation.
        val request = JsonObjectRequest(
            Request.Method.GET,
            Config.servidorConsulta + "/andFlogCancelarPedido.php" + "?comanda=" + comanda + "&garcom=" + Config.idGarcom,
            null,
            null,
            null
        )

        queue.add(request)
    }

    private fun enviaPedido() {
        showLoading("Confirmando pedido")
        val queue = Config.fila(this)

        val url = Config.servidorConsulta + "/andFenviaPedido.php"

        // The server must answer with JSON holding "retorno". When it is true the screen closes;
        // when it is false the server's "erro" text is shown. Text that is not JSON, or lacks
        // these keys, ends up in the generic retry message.
        val request = object : StringRequest(
            Method.POST,
            url,
            { response ->
                try {
                    val jsonObject = JSONObject(response)
                    hideLoading()
                    if (jsonObject.getBoolean("retorno")) {
                        finish()
                    } else {
                        showMessage(jsonObject.getString("erro"))
                    }
                } catch (e: JSONException) {
                    hideLoading()
                    showMessage("Não foi possível confirmar o pedido. Tente novamente!")
                }
            },
            {
                hideLoading()
                showMessage("Não foi possível confirmar o pedido. Tente novamente!")
            }) {
            // Volley reads these parameters when it builds the form body. The order is therefore
            // serialized at send time, with nulls replaced by empty strings.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["comanda"] = comanda ?: ""
                params["garcom"] = Config.idGarcom ?: ""
                val produtosJson: String = Json.encodeToString(produtosDoPedido)
                params["produtos"] = produtosJson
                return params
            }
        }

        queue.add(request)
    }

    private fun pegaComanda() {
        try {
            comanda = intent.getStringExtra("comanda")
        } catch (e: Exception) {
        }
    }

    private fun consultaGrupos() {
        // The tabs stay disabled until groups load successfully. On every failure path they stay
        // disabled and show a single placeholder tab.
        tabGrupos.isEnabled = false
        showLoading("Consultando grupos...")
        val queue = Config.fila(this)

        queue.add(
            JsonObjectRequest(
                Request.Method.GET,
                Config.servidorConsulta + "/andFconsultaGrupos.php",
                null,
                { response ->
                    try {
                        if (response.getBoolean("retorno")) {
                            val gruposJson: String = response.getString("grupos")
                            val grupos: ArrayList<Grupo> = Json.decodeFromString(gruposJson)
                            // Tabs are created in server order, so position i maps to grupos[i].
                            // For example, groups with ids "7" and "9" give gruposPosicaoId
                            // ["7","9"].
                            for (i in grupos.indices) {
                                criarTabGrupos(grupos[i].descricao, grupos[i].id, i)
                            }

                            tabGrupos.isEnabled = true
                        } else {
                            // The placeholder has no id, so it is never selected and adds nothing
                            // to gruposPosicaoId.
                            criarTabGrupos("Nenhum grupo encontrado", null, 0)
                        }
                        hideLoading()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        criarTabGrupos("Nenhum grupo encontrado", null, 0)
                        hideLoading()
                    }
                },
                {
                    criarTabGrupos("Nenhum grupo encontrado", null, 0)
                    hideLoading()
                })
        )
    }

    /**
     * Tabs are added unselected so that adding them fires no query. Only the first tab with an id
     * is selected explicitly, and that triggers onTabSelected and the first product load.
     */
    private fun criarTabGrupos(texto: String, id: String?, posicao: Int) {
        try {
            val novoGrupo: TabLayout.Tab = tabGrupos.newTab().setText(texto)
            tabGrupos.addTab(novoGrupo, posicao, false)
            if (id != null) {
                gruposPosicaoId.add(id)
                if (posicao == 0) novoGrupo.select()
            }
        } catch (e: Exception) {
        }
    }

    private fun pegarIdGrupo(posicao: Int): String {
        return gruposPosicaoId[posicao]
    }

    /**
     * Weighed products (pesar == "1") always become a new line with a fresh copy, and the weight
     * dialog opens right away. Other products are merged by id: an existing line gains one unit,
     * otherwise a copy of the product is added with qtde 1.0.
     */
    internal fun insereProdutoNovo(produto: Produtos) {
        if (produto.pesar == "1") {
            // Produtos pesados entram sempre como um item novo e pedem o peso em seguida
            val novoPeso = Produtos(
                produto.id,
                produto.descricao,
                produto.imagem,
                produto.preco,
                pesar = produto.pesar
            )

            produtosDoPedido.add(novoPeso)

            val dialogQuantidadePesar = DialogQuantidadePesar(novoPeso)
            dialogQuantidadePesar.isCancelable = false
            dialogQuantidadePesar.show(supportFragmentManager, "DialogQuantidadePesar")
        } else {
            if (!verificaProdutoNaLista(produto)) {
                // Reached only when no line had this id. For example, tapping the same product
                // twice gives one line with qtde 2.0.
                produtosDoPedido.add(produto.copy(qtde = 1.0, opcionais = ArrayList()))
            }
        }

        adapterPedido.notifyDataSetChanged()
        recyPedidos.scrollToPosition(
            recyPedidos.adapter!!.itemCount - 1
        )

        txtTotal.text = totalPedido()

        // In search mode the code dialog is reopened after every insert. This includes taps on the
        // grid, so scanning can continue without pressing the button again.
        if (pesquisa) {
            Toast.makeText(this, "Produto inserido com sucesso!", Toast.LENGTH_LONG).show()
            txtClickCodigo.performClick()
        }
    }

    /**
     * Has a side effect: the first line with the same id gains one unit before true is returned.
     */
    private fun verificaProdutoNaLista(produto: Produtos): Boolean {
        for (item in produtosDoPedido) {
            if (produto.id == item.id) {
                item.qtde += 1
                return true
            }
        }
        return false
    }

    /**
     * Sums each line's total and formats it with two decimals. For example, 12.5 gives "12.50" and
     * an empty order gives "0.00", with the decimal separator taken from the default locale.
     */
    private fun totalPedido(): String {
        var total = 0.0
        for (item in produtosDoPedido) {
            total += item.total
        }
        return DecimalFormat("0.00").format(total)
    }

    /**
     * Each successful response replaces the grid adapter with a new one built from that group's
     * products. Unknown JSON keys are ignored when decoding. The finally block resets the flag on
     * both success and JSON failure, and the error listener does the same, before checking for a
     * tab chosen in the meantime.
     */
    private fun consultaProdutos(idGrupo: String) {
        controlaTela("LOADING")

        val queue = Config.fila(this)
        queue.add(
            JsonObjectRequest(
                Request.Method.GET,
                Config.servidorConsulta + "/andFconsultaProdutos.php?idGrupo=${idGrupo}",
                null,
                { response ->
                    try {
                        if (response.getBoolean("retorno")) {
                            val produtosJson: String = response.getString("produtos")
                            val produtos: ArrayList<Produtos> =
                                Json { ignoreUnknownKeys = true }.decodeFromString(
                                    produtosJson
                                )
                            val adapterProdutos =
                                AdapterProdutos(
                                    produtos,
                                    PreferenceLogin.getPreferenceExibirImagens(this)
                                )
                            adapterProdutos.setItemClickProduto(object : OnItemClickListenerProdutos {
                                override fun onItemClick(produto: Produtos) {
                                    insereProdutoNovo(produto)
                                }
                            })

                            recyProdutos.adapter = adapterProdutos
                            controlaTela("PRODUTOS")
                        } else {
                            controlaTela("AVISO")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        controlaTela("AVISO")
                    } finally {
                        consultandoProdutos = false
                        consultaGrupoSelecionado(idGrupo)
                    }
                },
                {
                    consultandoProdutos = false
                    controlaTela("AVISO")
                    consultaGrupoSelecionado(idGrupo)
                })
        )
    }

    /** Loads the selected tab's group when it was chosen while idGrupo was loading. */
    private fun consultaGrupoSelecionado(idGrupo: String) {
        // For example, while group "7" loads the user picks the tab for "9". The response for "7"
        // then finds "9" selected and starts that query immediately.
        val selecionado = pegarIdGrupo(tabGrupos.selectedTabPosition)
        if (selecionado != idGrupo) {
            consultandoProdutos = true
            consultaProdutos(selecionado)
        }
    }

    /**
     * Uri.encode escapes the scanned or typed text so that it fits in the query string.
     */
    private fun consultaProdutoUnico(idProduto: String) {
        showLoading("Buscando produto...")

        val queue = Config.fila(this)
        queue.add(
            JsonObjectRequest(
                Request.Method.GET,
                Config.servidorConsulta + "/andFconsultaProdutoUnico.php?idProduto=${Uri.encode(idProduto)}",
                null,
                { response ->
                    try {
                        if (response.getBoolean("retorno")) {
                            val produtosJson: String = response.getString("produtos")
                            val produtos: ArrayList<Produtos> =
                                Json { ignoreUnknownKeys = true }.decodeFromString(
                                    produtosJson
                                )
                            // qtde is set to 1.0 before each insert. Every returned product goes
                            // through the same insert path as a grid tap.
                            for (produto in produtos) {
                                produto.qtde = 1.0
                                insereProdutoNovo(produto)
                            }
                        } else {
                            Toast.makeText(this, "Nenhum produto encontrado", Toast.LENGTH_LONG)
                                .show()
                            // When nothing is found, or the response cannot be parsed, the code
                            // dialog is reopened so the next code can be entered.
                            txtClickCodigo.performClick()
                        }
                        hideLoading()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        hideLoading()
                        Toast.makeText(this, "Não foi possível adicionar o produto!", Toast.LENGTH_LONG)
                            .show()
                        txtClickCodigo.performClick()
                    }
                },
                {
                    // The dialog is not reopened here, so the search ends and grid taps stop
                    // reopening it.
                    pesquisa = false
                    hideLoading()
                    Toast.makeText(this, "Erro  de conexão!", Toast.LENGTH_LONG).show()
                })
        )
    }
}
