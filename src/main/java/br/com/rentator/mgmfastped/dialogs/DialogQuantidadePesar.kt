/*
 * Lets the user key in a weighed quantity for one product and shows the resulting quantity times
 * price and total. Typed digits are read as a fixed-point number with three decimals. Each edit
 * strips separators, divides by 1000, writes the formatted value back and passes it to the host
 * through onQtdChanged as a dot-decimal string. After each callback the labels are rebuilt from
 * the shared Produtos object, so they show whatever the host stored. Remove and CONFIRMAR both
 * hide the soft keyboard first.
 */
package br.com.rentator.mgmfastped.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Produtos
import java.text.DecimalFormat

class DialogQuantidadePesar(private val produto: Produtos) : DialogFragment() {
    private lateinit var quantidadeListener: DialogQuantidadePesarListener

    private lateinit var layRemover: LinearLayout

    private lateinit var txtProduto: TextView
    private lateinit var txtQuantidade: TextView
    private lateinit var txtTotal: TextView

    private lateinit var edtQtde : EditText
    /**
     * Last text the watcher wrote into the field; an edit that leaves the field equal to it is not
     * processed again.
     */
    private var current = ""

    interface DialogQuantidadePesarListener {
        fun onQtdChanged(produto: Produtos, qtde : String)
        fun onDialogRemoverPesarClick(dialog: DialogFragment, produto: Produtos)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater

        val v = inflater.inflate(R.layout.view_quantidade_pesar, null)

        builder.setView(v)
        builder.setCancelable(false)

        initComponents(v)

        txtProduto.text = produto.descricao

        val dfPreco = DecimalFormat("#0.00")
        val dfQ = DecimalFormat("#0.000")
        txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
        txtTotal.text = dfPreco.format(produto.total)
        edtQtde.setText(dfQ.format(produto.qtde))
        // The cursor goes to the end so new digits are appended and shift the value left, as the
        // watcher expects.
        edtQtde.setSelection(edtQtde.text.length)
        edtQtde.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString() != current) {
                    // The listener is detached so that setText below does not re-enter this
                    // method; it is attached again at the end.
                    edtQtde.removeTextChangedListener(this)
                    // Example with a comma locale: field 1,250 plus a typed 5 gives 1,2505,
                    // cleaned to 12505 and shown as 12,505. Deleting back to 1,25 gives 0,125, and
                    // an empty field parses as 0.0 and shows 0,000.
                    val cleanString: String = s.toString().replace("[,.]".toRegex(), "")
                    val parsed = cleanString.toDoubleOrNull() ?: 0.0
                    current = dfQ.format((parsed / 1000.0))
                    edtQtde.setText(current)
                    edtQtde.setSelection(current.length)
                    if (parsed > 0) {
                        // The formatted text may use a comma as its decimal separator, so it
                        // becomes a dot before reaching the host; zero or empty input is sent as
                        // "0.0" instead.
                        quantidadeListener.onQtdChanged(produto, current.replace(",", "."))
                    } else {
                        quantidadeListener.onQtdChanged(produto, "0.0")
                    }
                    txtQuantidade.text = dfQ.format(produto.qtde) + "x " + dfPreco.format(produto.preco)
                    txtTotal.text = dfPreco.format(produto.total)
                    edtQtde.addTextChangedListener(this)
                }
            }
        })
        layRemover.setOnClickListener {
            escondeTeclado(v)
            // Passes this fragment with the product; the dialog does not close itself here.
            quantidadeListener.onDialogRemoverPesarClick(this, produto)
        }
        // Add action buttons
        builder.setNeutralButton("CONFIRMAR") { dialog, _ ->
            escondeTeclado(v)
            dialog.dismiss()
        }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            quantidadeListener = context as DialogQuantidadePesarListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DialogQuantidadeListener")
        }
    }

    /**
     * Uses the given view's window token, so any view inside the dialog's layout can be passed.
     */
    private fun escondeTeclado(view: View) {
        try {
            val imm: InputMethodManager = requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            // falha ao esconder o teclado é ignorada
        }
    }

    private fun initComponents(v: View) {
        layRemover = v.findViewById(R.id.viewQuantidadePesarRemover)

        txtProduto = v.findViewById(R.id.viewQuantidadePesarProduto)
        txtQuantidade = v.findViewById(R.id.viewQuantidadePesarQtde)
        txtTotal = v.findViewById(R.id.viewQuantidadePesarTotal)

        edtQtde = v.findViewById(R.id.viewQuantidadePesarTxtQtde)
    }
}
