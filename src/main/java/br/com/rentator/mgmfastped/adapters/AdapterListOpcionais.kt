/*
 * Shows a list of optional items as rows with description, unit price, quantity and total, and
 * lets the user remove a row through a popup menu. The adapter turns each entry of the given list
 * into a row, and stores that entry in the ViewHolder so that later clicks know which item was
 * chosen. Tapping a row opens a popup with its first two entries hidden. Choosing the remove entry
 * hands the stored item to the listener, which does the actual removal.
 */
package br.com.rentator.mgmfastped.adapters

import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Opcionais

import java.text.DecimalFormat
import java.util.ArrayList

class AdapterListOpcionais(private val opcionais: ArrayList<Opcionais>, private val listener: AdapterListOpcionaisListener?) : RecyclerView.Adapter<AdapterListOpcionais.ViewHolder>() {

    /**
     * Money values get at least one integer digit and exactly two decimals, so 5 shows as "5.00"
     * and 0.5 as "0.50"; the decimal separator follows the default locale.
     */
    private val df = DecimalFormat("#0.00")
    /**
     * Quantities show three decimals, so 2.5 becomes "2.500" and then "2.500x" once the suffix is
     * added.
     */
    private val formatoQuantidade = DecimalFormat("#0.000")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterListOpcionais.ViewHolder {
        val itemListaProduto = LayoutInflater.from(parent.context).inflate(R.layout.view_opcional_list, parent,false)
        return ViewHolder(itemListaProduto)
    }

    override fun onBindViewHolder(holder: AdapterListOpcionais.ViewHolder, position: Int) {
        val opc = opcionais[position]
        holder.txtDescricao.text = opc.descricao
        holder.txtPreco.text = df.format(opc.preco)
        holder.txtQtd.text = "${formatoQuantidade.format(opc.quantidade)}x"
        holder.txtTotal.text = df.format(opc.total)
        // Storing the bound item here keeps the click handlers pointing at the current row even
        // after RecyclerView recycles this holder for another position.
        holder.opcional = opc
    }

    override fun getItemCount(): Int {
        return opcionais.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

        /**
         * Stays null until the first bind; after that it always holds the item for the row the
         * holder currently shows.
         */
        var opcional: Opcionais? = null
        private var layOpcional: LinearLayout = itemView.findViewById(R.id.ViewOpcListLayout)
        var txtDescricao: TextView = itemView.findViewById(R.id.ViewOpcListDescricao)
        var txtPreco: TextView = itemView.findViewById(R.id.ViewOpcListPreco)
        var txtQtd: TextView = itemView.findViewById(R.id.ViewOpcListQuantidade)
        var txtTotal: TextView = itemView.findViewById(R.id.ViewOpcListTotal)

        init {
            layOpcional.setOnClickListener (this)
        }

        override fun onClick(view: View) {
            val popup = PopupMenu(view.context, view, Gravity.END)
            popup.menuInflater.inflate(R.menu.popup_menu_pedido, popup.menu)
            // Hides the first two entries of the shared menu, so for this list the remove entry is
            // the one the user can act on.
            popup.menu.getItem(0).isVisible = false
            popup.menu.getItem(1).isVisible = false
            popup.setOnMenuItemClickListener (this)
            popup.show()
        }

        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            when(menuItem.itemId) {
                R.id.popup_menuItem_remover -> {
                    // The listener must be non-null by the time remove is chosen, because the
                    // non-null assertion throws otherwise.
                    listener!!.onItemOpcionalClick(opcional)
                    return true
                }
                else -> return false
            }
        }
    }

    interface AdapterListOpcionaisListener {
        fun onItemOpcionalClick(opcional: Opcionais?)
    }
}
