/*
 * Exercises the order screen, MainActivity, and the optionals screen it opens, against the test
 * server. The replies set before each test give two groups and three products: REFRIGERANTE at
 * 6.0, X-BURGUER at 22.0 with optionals, and POR QUILO at 50.0 sold by weight. The tests tap
 * products into order lines, then check the line count through linhas and money through
 * MainTxtTotal. Menus and dialogs are reached through Robolectric shadows, and the helpers idle
 * the main looper where a click's effect is posted rather than run at once.
 */
package br.com.rentator.mgmfastped

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.rentator.mgmfastped.R.id.*
import br.com.rentator.mgmfastped.activities.MainActivity
import br.com.rentator.mgmfastped.activities.OpcionaisActivity
import br.com.rentator.mgmfastped.dialogs.ConsultaComanda
import br.com.rentator.mgmfastped.dialogs.DialogQuantidade
import br.com.rentator.mgmfastped.dialogs.DialogQuantidadePesar
import br.com.rentator.mgmfastped.tools.Config
import com.android.volley.NetworkDispatcher
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PedidoTest : TesteApp() {

    @Before
    fun respostas() {
        servidor.respostas["andFconsultaGrupos.php"] =
            """{"retorno": true, "grupos": [{"id": "1", "descricao": "BEBIDAS"}, {"id": "2", "descricao": "LANCHES"}]}"""
        // By grid position: 0 is REFRIGERANTE; 1 is X-BURGUER, whose temOpcionais adds Opcionais
        // to its line menu; 2 is POR QUILO, with pesar "1".
        servidor.respostas["andFconsultaProdutos.php"] = """{"retorno": true, "produtos": [
            {"id": "101", "descricao": "REFRIGERANTE", "imagem": "", "preco": 6.0, "pesar": "0", "temOpcionais": false},
            {"id": "201", "descricao": "X-BURGUER", "imagem": "", "preco": 22.0, "pesar": "0", "temOpcionais": true},
            {"id": "301", "descricao": "POR QUILO", "imagem": "", "preco": 50.0, "pesar": "1", "temOpcionais": false}]}"""
    }

    /** The controller of the latest order screen that pedido() opened. */
    private lateinit var controle: ActivityController<MainActivity>

    /** The order screen as Login opens it: URLs from the saved IP, waiter 1, comanda 12. */
    private fun pedido(comanda: String? = "12", esperaProdutos: Boolean = true): MainActivity {
        login()
        // Set here because MainActivity is started directly, not through Login. It shows up as
        // garcom=1 in the consumption, confirm and cancel requests.
        Config.idGarcom = "1"
        val intent = Intent(app, MainActivity::class.java)
        // A null comanda leaves the extra out, for the invalid-comanda case.
        comanda?.let { intent.putExtra("comanda", it) }
        controle = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = controle.get()
        // Tests whose product query fails pass false and wait on their own sign instead, since
        // this adapter may never appear.
        if (esperaProdutos) esperar { lista(main, MainRecyProdutos).adapter != null }
        return main
    }

    private fun lista(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)

    /**
     * Counts lines, not units: two taps on REFRIGERANTE still make one line.
     */
    private fun linhas(main: MainActivity) = lista(main, MainRecyPedidos).adapter!!.itemCount

    /** Taps row i of a list, as a finger would. */
    private fun toca(lista: RecyclerView, i: Int) {
        // Idling first lets pending layout place the row. Without it,
        // findViewHolderForAdapterPosition can return null and the !! fails.
        shadowOf(app.mainLooper).idle()
        lista.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /** The titles the open popup menu shows; picks the one given, if any. */
    private fun menu(escolha: String? = null): List<String> {
        // Walks down the first children of the popup's content until it reaches the ListView
        // holding the menu items.
        var vista: View = shadowOf(app).latestPopupWindow.contentView
        while (vista !is ListView) vista = (vista as ViewGroup).getChildAt(0)
        val itens = (0 until vista.adapter.count).map { vista.adapter.getItem(it) as MenuItem }
        // A title missing from the menu picks nothing. The titles are still returned, so a test
        // can check what the menu offered.
        itens.indexOfFirst { it.title == escolha }.takeIf { it >= 0 }?.let {
            vista.performItemClick(null, it, vista.adapter.getItemId(it))
        }
        return itens.map { it.title.toString() }
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest AlertDialog; its listener runs on the main looper. */
    private fun aperta(botao: Int) {
        // Always the most recent AlertDialog, so a test must press before another dialog opens.
        latestAlert().getButton(botao).performClick()
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun groupsBecomeTabsAndTappedProductsBecomeLines() {
        val main = pedido()
        val abas = main.findViewById<TabLayout>(MainTabGrupos)
        // One tab per group, in the order the server sent them.
        assertEquals(listOf("BEBIDAS", "LANCHES"), (0 until abas.tabCount).map { abas.getTabAt(it)!!.text })
        // Only the first group's products are fetched at start.
        assertEquals(listOf("andFconsultaProdutos.php?idGrupo=1"), servidor.pedidosDe("andFconsultaProdutos.php"))

        toca(lista(main, MainRecyProdutos), 0)
        toca(lista(main, MainRecyProdutos), 1)
        // A second tap on REFRIGERANTE raises its line instead of adding one: 6 × 2 + 22 = 34.00
        // over two lines.
        toca(lista(main, MainRecyProdutos), 0)
        assertEquals(2, linhas(main))
        assertEquals("34.00", main.texto(MainTxtTotal))

        // Selecting the second tab fetches that group's products.
        abas.getTabAt(1)!!.select()
        esperar { servidor.pedidosDe("andFconsultaProdutos.php").size == 2 }
        assertEquals("andFconsultaProdutos.php?idGrupo=2", servidor.pedidosDe("andFconsultaProdutos.php")[1])
        // every request went through one queue: its four network threads are all there are
        assertEquals(4, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
    }

    @Test
    fun failedQueriesGiveThePlaceholderTabAndTheNotice() {
        // When the groups request fails, a single placeholder tab is shown.
        servidor.respostas.remove("andFconsultaGrupos.php")
        val semGrupos = pedido(esperaProdutos = false)
        val abas = semGrupos.findViewById<TabLayout>(MainTabGrupos)
        esperar { abas.tabCount == 1 }
        assertEquals("Nenhum grupo encontrado", abas.getTabAt(0)!!.text)

        servidor.respostas["andFconsultaGrupos.php"] = """{"retorno": true, "grupos": [{"id": "1", "descricao": "BEBIDAS"}]}"""
        // Products with retorno false show the notice layout and hide the products layout.
        servidor.respostas["andFconsultaProdutos.php"] = """{"retorno": false}"""
        val semProdutos = pedido(esperaProdutos = false)
        esperar { semProdutos.findViewById<View>(MainLayAviso).visibility == View.VISIBLE }
        assertEquals(View.GONE, semProdutos.findViewById<View>(MainLayProdutos).visibility)
    }

    @Test
    fun aCodeFoundIsAddedAndAMissReopensTheDialog() {
        val main = pedido()
        main.clica(MainTxtClickCodigo)
        val dialogo = latestAlert()
        // The space in the code is sent URL-encoded as %20, as the request checked below shows.
        dialogo.findViewById<EditText>(viewPesquisarProdutoDescricao)!!.setText("7890 1")
        servidor.respostas["andFconsultaProdutoUnico.php"] = """{"retorno": true, "produtos": [
            {"id": "101", "descricao": "REFRIGERANTE", "imagem": "", "preco": 6.0}]}"""
        // A found code adds a line and opens a fresh dialog for the next code.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { linhas(main) == 1 }
        assertEquals(listOf("andFconsultaProdutoUnico.php?idProduto=7890%201"), servidor.pedidosDe("andFconsultaProdutoUnico.php"))
        assertEquals("6.00", main.texto(MainTxtTotal))
        assertTrue(latestAlert() !== dialogo && latestAlert().isShowing)

        // A miss shows a toast and opens yet another dialog, and the line count stays at 1.
        servidor.respostas["andFconsultaProdutoUnico.php"] = """{"retorno": false}"""
        val segundo = latestAlert()
        segundo.findViewById<EditText>(viewPesquisarProdutoDescricao)!!.setText("999")
        segundo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Nenhum produto encontrado" }
        assertTrue(latestAlert() !== segundo && latestAlert().isShowing)
        assertEquals(1, linhas(main))

        val terceiro = latestAlert()
        // The negative button closes the dialog without opening another. A product tap then adds a
        // line and still leaves the closed dialog as the latest.
        aperta(AlertDialog.BUTTON_NEGATIVE)
        toca(lista(main, MainRecyProdutos), 1)
        assertEquals(2, linhas(main))
        assertTrue(latestAlert() === terceiro && !terceiro.isShowing)

        // With the reply removed the request fails. Unlike a miss, no new dialog opens, and the
        // latest alert stays the one just closed.
        servidor.respostas.remove("andFconsultaProdutoUnico.php")
        main.clica(MainTxtClickCodigo)
        latestAlert().findViewById<EditText>(viewPesquisarProdutoDescricao)!!.setText("5")
        aperta(AlertDialog.BUTTON_POSITIVE)
        esperar { ShadowToast.getTextOfLatestToast() == "Erro  de conexão!" }
        val semConexao = latestAlert()
        toca(lista(main, MainRecyProdutos), 1)
        assertTrue(latestAlert() === semConexao && !semConexao.isShowing)
    }

    @Test
    fun weighedProductsAreNewLinesWeighedInGrams() {
        val main = pedido()
        // Each tap on a weighed product adds a new line instead of raising one.
        toca(lista(main, MainRecyProdutos), 2)
        toca(lista(main, MainRecyProdutos), 2)
        assertEquals(2, linhas(main))

        // last() picks the dialog of the second tap.
        val pesar = main.supportFragmentManager.fragments.filterIsInstance<DialogQuantidadePesar>().last().dialog!!
        val peso = pesar.findViewById<EditText>(viewQuantidadePesarTxtQtde)
        "1500".forEach { peso.append(it.toString()) }
        assertEquals("1.500", peso.text.toString())
        assertEquals("75.00", main.texto(MainTxtTotal))

        // Remover in the weighing dialog drops its line, and the unweighed line left totals 0.00.
        pesar.findViewById<View>(viewQuantidadePesarRemover).performClick()
        assertEquals(1, linhas(main))
        assertEquals("0.00", main.texto(MainTxtTotal))
    }

    @Test
    fun quantityDialogAddsSubtractsDownToOneAndRemoves() {
        val main = pedido()
        toca(lista(main, MainRecyProdutos), 0)
        toca(lista(main, MainRecyPedidos), 0)
        // No Opcionais entry here, because REFRIGERANTE has temOpcionais false.
        assertEquals(listOf("Quantidade", "Remover"), menu("Quantidade"))
        // Idling lets the quantity dialog's fragment attach before it is looked up by tag.
        shadowOf(main.mainLooper).idle()
        val dialogo = (main.supportFragmentManager.findFragmentByTag("DialogQuantidade") as DialogQuantidade).dialog!!

        // Mais raises the quantity to 2: 2 × 6.0 = 12.00.
        dialogo.findViewById<View>(viewQuantidadeMais).performClick()
        assertEquals("12.00", main.texto(MainTxtTotal))
        // Two presses of menos from 2 stop at 1, so the total is 6.00, not 0.
        dialogo.findViewById<View>(viewQuantidadeMenos).performClick()
        dialogo.findViewById<View>(viewQuantidadeMenos).performClick()
        assertEquals("6.00", main.texto(MainTxtTotal))
        assertEquals("1.00x 6.00", dialogo.findViewById<TextView>(viewQuantidadeQtde).text.toString())

        // Remover in the dialog deletes the line itself.
        dialogo.findViewById<View>(viewQuantidadeRemover).performClick()
        assertEquals(0, linhas(main))
    }

    @Test
    fun theMenuRemovesALine() {
        val main = pedido()
        toca(lista(main, MainRecyProdutos), 0)
        toca(lista(main, MainRecyProdutos), 1)
        toca(lista(main, MainRecyPedidos), 0)
        // Removing the first line leaves only X-BURGUER at 22.00.
        menu("Remover")
        assertEquals(1, linhas(main))
        assertEquals("22.00", main.texto(MainTxtTotal))
    }

    @Test
    fun optionalsArePickedOnACopyAndOnlyConfirmingKeepsThem() {
        // quantidade is absent here, so both options decode with quantidade 0.0.
        servidor.respostas["andFconsultaOpcionais.php"] = """{"retorno": true, "opcionais": [
            {"id": "1", "descricao": "BACON", "preco": 4.0}, {"id": "2", "descricao": "OVO", "preco": 2.5}]}"""
        val main = pedido()
        toca(lista(main, MainRecyProdutos), 1)

        fun abreOpcionais(): OpcionaisActivity {
            toca(lista(main, MainRecyPedidos), 0)
            assertEquals(listOf("Quantidade", "Opcionais", "Remover"), menu("Opcionais"))
            // Robolectric records the start for result without launching it, so the test builds
            // the screen from the same intent.
            val pedidoDeOpcionais = shadowOf(main).nextStartedActivityForResult
            assertEquals(OpcionaisActivity::class.java.name, pedidoDeOpcionais.intent.component!!.className)
            val opcionais = Robolectric.buildActivity(OpcionaisActivity::class.java, pedidoDeOpcionais.intent).setup().get()
            esperar { lista(opcionais, opcionaisRecyDisponiveis).adapter!!.itemCount == 2 }
            return opcionais
        }

        // The result goes back by hand through receiveResult, using the code and intent the
        // finished screen set.
        fun devolve(opcionais: OpcionaisActivity) {
            assertTrue(opcionais.isFinishing)
            val sombra = shadowOf(opcionais)
            shadowOf(main).receiveResult(Intent(main, OpcionaisActivity::class.java), sombra.resultCode, sombra.resultIntent)
        }

        val opcionais = abreOpcionais()
        assertEquals(listOf("andFconsultaOpcionais.php?idProduto=201"), servidor.pedidosDe("andFconsultaOpcionais.php"))
        val disponiveis = lista(opcionais, opcionaisRecyDisponiveis)
        toca(disponiveis, 0)
        toca(disponiveis, 0)
        // BACON twice and OVO once: 2 × 4.0 + 2.5 = 10.50.
        toca(disponiveis, 1)
        assertEquals("10.50", opcionais.texto(opcionaisTxtTotal))
        // Row 1 of the chosen list is OVO, whose menu offers only Remover; removing it leaves
        // 8.00.
        toca(lista(opcionais, opcionaisRecyEscolhidos), 1)
        assertEquals(listOf("Remover"), menu("Remover"))
        assertEquals("8.00", opcionais.texto(opcionaisTxtTotal))
        opcionais.clica(opcionaisTxtConfirmar)
        devolve(opcionais)
        // The confirmed optionals join the line: 22.00 + 8.00 = 30.00.
        assertEquals("30.00", main.texto(MainTxtTotal))

        val semConfirmar = abreOpcionais()
        // The screen opens on the line's single chosen optional, BACON × 2.
        assertEquals(1, lista(semConfirmar, opcionaisRecyEscolhidos).adapter!!.itemCount)
        toca(lista(semConfirmar, opcionaisRecyDisponiveis), 0)
        // Another BACON gives 3 × 4.0 = 12.00, but only on the copy.
        assertEquals("12.00", semConfirmar.texto(opcionaisTxtTotal))
        semConfirmar.clica(opcionaisTxtVoltar)
        devolve(semConfirmar)
        // Leaving with Voltar keeps the order at 30.00.
        assertEquals("30.00", main.texto(MainTxtTotal))
        // -1 means no line is under edit once the result has been handled.
        assertEquals(-1, Config.indexProdutoAtual)
        // Reopening shows 8.00, so the 12.00 lived only on a discarded copy.
        assertEquals("8.00", abreOpcionais().texto(opcionaisTxtTotal))

        toca(lista(main, MainRecyPedidos), 0)
        menu("Remover")
        toca(lista(main, MainRecyProdutos), 1)
        // A new X-BURGUER line after removal starts with no optionals, at a plain 22.00.
        assertEquals("22.00", main.texto(MainTxtTotal))
    }

    @Test
    fun consumptionShowsTheClientLinesAndTotal() {
        // An empty cliente shows as "-". REFRIGERANTE has qtde 2, and X-BURGUER has qtde 1 with
        // vlrTotalOpc 4.0.
        servidor.respostas["andFconsultaConsumoComanda.php"] = """{"retorno": true, "cliente": "", "produtos": [
            {"id": "101", "descricao": "REFRIGERANTE", "imagem": "", "preco": 6.0, "qtde": 2.0},
            {"id": "201", "descricao": "X-BURGUER", "imagem": "", "preco": 22.0, "qtde": 1.0, "vlrTotalOpc": 4.0}]}"""
        val main = pedido()
        main.clica(MainTxtClickConsumo)
        shadowOf(main.mainLooper).idle()
        val dialogo = (main.supportFragmentManager.findFragmentByTag("ConsultaComanda") as ConsultaComanda).dialog!!
        esperar { dialogo.findViewById<TextView>(viewComandaTotal).text.isNotEmpty() }

        assertEquals(listOf("andFconsultaConsumoComanda.php?comanda=12"), servidor.pedidosDe("andFconsultaConsumoComanda.php"))
        assertEquals("COMANDA 12", dialogo.findViewById<TextView>(viewComandaComanda).text.toString())
        assertEquals("-", dialogo.findViewById<TextView>(viewComandaCliente).text.toString())
        assertEquals(2, dialogo.findViewById<RecyclerView>(viewComandaRecy).adapter!!.itemCount)
        // Through Produtos.total: 6 × 2 + 22 × 1 + 4 = 38.00.
        assertEquals("38.00", dialogo.findViewById<TextView>(viewComandaTotal).text.toString())

        // After a recreation the dialog fragment is found again by its tag and fills its fields
        // again.
        val recriada = controle.recreate().get()
        val restaurado = (recriada.supportFragmentManager.findFragmentByTag("ConsultaComanda") as ConsultaComanda).dialog!!
        esperar { restaurado.findViewById<TextView>(viewComandaTotal).text.isNotEmpty() }
        assertEquals("COMANDA 12", restaurado.findViewById<TextView>(viewComandaComanda).text.toString())

        // closed before the server's error arrives
        servidor.respostas.remove("andFconsultaConsumoComanda.php")
        recriada.clica(MainTxtClickConsumo)
        recriada.supportFragmentManager.executePendingTransactions()
        // The dismissal comes before the failed reply, and the error toast must still show after
        // the dialog is gone.
        recriada.supportFragmentManager.fragments.filterIsInstance<ConsultaComanda>().last().dismiss()
        recriada.supportFragmentManager.executePendingTransactions()
        esperar { ShadowToast.getTextOfLatestToast() == "Erro de conexão!" }
    }

    @Test
    fun confirmingPostsTheOrderAndClosesOnSuccess() {
        servidor.respostas["andFenviaPedido.php"] = """{"retorno": true}"""
        val main = pedido()
        toca(lista(main, MainRecyProdutos), 0)
        main.clica(MainTxtClickConfirmar)
        // Confirming asks first, and only the positive button posts the order; on retorno true the
        // screen finishes.
        aperta(AlertDialog.BUTTON_POSITIVE)
        esperar { main.isFinishing }

        // Exactly one POST, whose form body carries comanda, garcom and produtos.
        val corpo = servidor.pedidosDe("andFenviaPedido.php").single()
        assertTrue(corpo, corpo.contains("comanda=12") && corpo.contains("garcom=1"))
        // Only id, descricao, imagem, preco and qtde appear. The other fields sit at their
        // defaults, which kotlinx.serialization leaves out unless encodeDefaults is set, and total
        // has no backing field.
        assertTrue(corpo, corpo.contains("""produtos=[{"id":"101","descricao":"REFRIGERANTE","imagem":"","preco":6.0,"qtde":1.0}]"""))
    }

    @Test
    fun confirmingIsRefusedEmptyWithoutComandaOrByTheServer() {
        // No comanda extra means confirming is refused even with a line in the order.
        val semComanda = pedido(comanda = null)
        toca(lista(semComanda, MainRecyProdutos), 0)
        semComanda.clica(MainTxtClickConfirmar)
        assertEquals("A comanda selecionada é inválida!", mensagem())

        val main = pedido()
        main.clica(MainTxtClickConfirmar)
        // An empty order is refused before any POST is made.
        assertEquals("Insera ao menos 1 produto para confirmar o pedido!", mensagem())
        assertTrue(servidor.pedidosDe("andFenviaPedido.php").isEmpty())

        // On retorno false the reply's erro text is shown, the screen stays open and the line is
        // kept.
        servidor.respostas["andFenviaPedido.php"] = """{"retorno": false, "erro": "Comanda fechada!"}"""
        toca(lista(main, MainRecyProdutos), 0)
        main.clica(MainTxtClickConfirmar)
        aperta(AlertDialog.BUTTON_POSITIVE)
        esperar { mensagem() == "Comanda fechada!" }
        assertFalse(main.isFinishing)
        assertEquals(1, linhas(main))
    }

    @Test
    fun cancellingClosesAnEmptyOrderAtOnceAndAsksOtherwise() {
        val vazio = pedido()
        vazio.clica(MainTxtClickCancelar)
        // An empty order closes at once, without asking.
        assertTrue(vazio.isFinishing)

        val main = pedido()
        toca(lista(main, MainRecyProdutos), 0)
        main.clica(MainTxtClickCancelar)
        assertEquals("Deseja cancelar o pedido?", mensagem())
        // The negative answer keeps the order open.
        aperta(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        main.clica(MainTxtClickCancelar)
        aperta(AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        // Two cancel logs are expected in all, and the second, from the confirmed cancel, carries
        // comanda 12 and waiter 1.
        esperar { servidor.pedidosDe("andFlogCancelarPedido.php").size == 2 }
        assertEquals("andFlogCancelarPedido.php?comanda=12&garcom=1", servidor.pedidosDe("andFlogCancelarPedido.php")[1])
    }
}
