package br.com.rentator.mgmfastped.tools

import android.content.Context
import android.widget.EditText
import br.com.rentator.mgmfastped.classes.Produtos
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

fun EditText.clear(){
    this.text.clear()
}

class Config {
    /**
     * Process-wide mutable state, reset to these defaults whenever the process restarts.
     */
    companion object {
        var idGarcom: String? = null
        var nomeGarcom: String? = null
        var nomeEmpresa: String? = null
        var servidorConsulta: String? = null
        var servidorImagem: String? = null
        var editandoProduto: Produtos? = null
        /**
         * -1 means no product is selected; valid values are list indexes.
         */
        var indexProdutoAtual = -1
        var senhaConfig = "0"

        /**
         * One request queue for the whole app, on the application context: its worker threads are
         * started once, not again for every request.
         */
        private var filaRequisicoes: RequestQueue? = null
        fun fila(context: Context): RequestQueue =
            filaRequisicoes ?: Volley.newRequestQueue(context.applicationContext).also { filaRequisicoes = it }
    }
}
