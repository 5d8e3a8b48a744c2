/*
 * Shows one product's description, quantity times unit price and line total in an alert dialog,
 * with plus, minus and remove controls. Each control only calls the matching method on the host
 * activity. onAttach binds that activity as the listener, and the activity must implement the
 * interface. After each call the dialog re-reads qtde and total from the same Produtos object, so
 * whatever the host changed on it shows at once. onAttach runs before onCreateDialog, so the
 * listener is set before any click can arrive.
 */
package br.com.rentator.mgmfastped.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Produtos
import java.text.DecimalFormat

/**
 * The product is held by reference for the dialog's life, and every label is redrawn from its
 * current fields.
 */
class DialogQuantidade(private val produto: Produtos) : DialogFragment() {
    private lateinit var quantidadeListener: DialogQuantidadeListener

    private lateinit var layRemover: LinearLayout
    private lateinit var layMais: LinearLayout
    private lateinit var layMenos: LinearLayout

    private lateinit var txtProduto: TextView
    private lateinit var txtQuantidade: TextView
    private lateinit var txtTotal: TextView

    interface DialogQuantidadeListener {
        fun onDialogMaisClick(produto: Produtos)
        fun onDialogMenosClick(produto: Produtos)
        fun onDialogRemoverClick(dialog: DialogFragment, produto: Produtos)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater

        val v = inflater.inflate(R.layout.view_quantidade, null)

        builder.setView(v)

        initComponents(v)

        txtProduto.text = produto.descricao

        // DecimalFormat uses the default locale's separator. "0.00" always shows two decimals, so
        // 3.5 becomes 3.50. "0.00#" shows two or three, so 2 becomes 2.00 and 1.255 stays 1.255.
        val dfPreco = DecimalFormat("0.00")
        val dfQ = DecimalFormat("0.00#")
        txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
        txtTotal.text = dfPreco.format(produto.total)

        layMais.setOnClickListener {
            quantidadeListener.onDialogMaisClick(produto)
            txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
            txtTotal.text = dfPreco.format(produto.total)
        }

        layMenos.setOnClickListener {
            quantidadeListener.onDialogMenosClick(produto)
            txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
            txtTotal.text = dfPreco.format(produto.total)
        }

        layRemover.setOnClickListener {
            // Unlike plus and minus, remove also hands over this fragment, so the host gets the
            // dialog together with the product.
            quantidadeListener.onDialogRemoverClick(this, produto)
            txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
            txtTotal.text = dfPreco.format(produto.total)
        }
        // Add action buttons
        builder.setPositiveButton("FECHAR") { dialog, _ ->
            dialog.dismiss()
        }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here with a descriptive
            // ClassCastException instead of on the first click.
            quantidadeListener = context as DialogQuantidadeListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DialogQuantidadeListener")
        }
    }

    private fun initComponents(v: View) {
        layMais = v.findViewById(R.id.viewQuantidadeMais)
        layMenos = v.findViewById(R.id.viewQuantidadeMenos)
        layRemover = v.findViewById(R.id.viewQuantidadeRemover)

        txtProduto = v.findViewById(R.id.viewQuantidadeProduto)
        txtQuantidade = v.findViewById(R.id.viewQuantidadeQtde)
        txtTotal = v.findViewById(R.id.viewQuantidadeTotal)
    }
}
