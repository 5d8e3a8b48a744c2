/*
 * Shows selectable optional items as cards with a description and a price. Binding stores each
 * row's item in its holder. A tap anywhere on the card passes that item straight to the listener,
 * with no menu or confirmation in between. The adapter only reads the list it is given and leaves
 * any change in response to the tap to the listener.
 */
package br.com.rentator.mgmfastped.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Opcionais

import java.text.DecimalFormat
import java.util.ArrayList

class AdapterOpcionais(private val opcionais: ArrayList<Opcionais>, private val listener: AdapterOpcionaisListener) : RecyclerView.Adapter<AdapterOpcionais.ViewHolder>() {

    /**
     * Formats prices with two decimals and at least one integer digit, for example 3 becomes
     * "3.00".
     */
    private val df = DecimalFormat("#0.00")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterOpcionais.ViewHolder {
        val itemListaProduto = LayoutInflater.from(parent.context).inflate(R.layout.view_produto_opcional, parent,false)
        return ViewHolder(itemListaProduto)
    }

    override fun onBindViewHolder(holder: AdapterOpcionais.ViewHolder, position: Int) {
        val opc = opcionais[position]
        holder.txtDescricao.text = opc.descricao
        holder.txtPreco.text = df.format(opc.preco)
        // The holder keeps the bound item so that a later tap reports the row currently on screen
        // and not a recycled one.
        holder.opcional = opc
    }

    override fun getItemCount(): Int {
        return opcionais.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var opcional: Opcionais? = null
        private var cardOpcional: CardView = itemView.findViewById(R.id.ViewOpcionalCard)
        var txtDescricao: TextView = itemView.findViewById(R.id.ViewOpcionalDescricao)
        var txtPreco: TextView = itemView.findViewById(R.id.ViewOpcionalPreco)

        init {
            cardOpcional.setOnClickListener (this)
        }

        override fun onClick(view: View) {
            // Sends the stored item, which is null only if the card is tapped before any bind has
            // happened.
            listener.onItemOpcionalClick(opcional)
        }
    }

    interface AdapterOpcionaisListener {
        fun onItemOpcionalClick(opcional: Opcionais?)
    }
}
