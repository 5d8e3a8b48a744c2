/*
 * Lists the products of an order with description, price, quantity, total and an optional
 * thumbnail, and offers a per-row popup menu. Each bind fills the row and stores the product in
 * its holder. If the menu is enabled, a tap opens a popup whose second entry appears only for
 * products whose temOpcionais is true. Each menu choice is forwarded to adapterPedidoListener
 * together with the stored product. That listener is lateinit, so it has to be assigned before any
 * menu entry is chosen.
 */
package br.com.rentator.mgmfastped.adapters

import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Produtos
import br.com.rentator.mgmfastped.tools.Config

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.util.ArrayList

/**
 * Both exibeImagem and showMenu are fixed for the adapter's lifetime, so each row is set up the
 * same way every time it is bound.
 */
class AdapterPedido(private val produtos: ArrayList<Produtos>, private val exibeImagem: Boolean, private val showMenu: Boolean = true) : RecyclerView.Adapter<AdapterPedido.ViewHolder>() {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which
     * happens as soon as a menu entry is chosen.
     */
    lateinit var adapterPedidoListener: AdapterPedidoListener

    private val formatoPreco = DecimalFormat("0.00")
    private val formatoQuantidade = DecimalFormat("#0.000")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterPedido.ViewHolder {
        val itemListaProduto = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_pedido, parent,false)
        return ViewHolder(itemListaProduto)
    }

    override fun onBindViewHolder(holder: AdapterPedido.ViewHolder, position: Int) {
        val produto = produtos[position]
        holder.txtDescricao.text = produto.descricao
        holder.txtPreco.text = formatoPreco.format(produto.preco)
        holder.txtQuantidade.text = "${formatoQuantidade.format(produto.qtde)}x"
        holder.txtTotal.text = formatoPreco.format(produto.total)
        holder.produto = produto
        if (exibeImagem)
            // The thumbnail URL is built from the product id: for id 42 it is servidorImagem
            // followed by "/42_thumb.jpg". NetworkPolicy.OFFLINE tells Picasso to serve the image
            // only from its cache and skip the network, so an image that was never cached falls
            // back to the error drawable.
            Picasso.get()
                .load("${Config.servidorImagem}/${produto.id}_thumb.jpg")
                .error(R.drawable.semimagem)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(holder.imgProduto)
        else
            holder.imgProduto.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return produtos.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

        var produto: Produtos? = null
        var imgProduto: ImageView = itemView.findViewById(R.id.viewPedidoImagem)
        var txtDescricao: TextView = itemView.findViewById(R.id.viewPedidoDescricao)
        var txtPreco: TextView = itemView.findViewById(R.id.viewPedidoPreco)
        var txtQuantidade: TextView = itemView.findViewById(R.id.viewPedidoQuantidade)
        var txtTotal: TextView = itemView.findViewById(R.id.viewPedidoTotal)

        init {
            // With showMenu false, no click listener is attached, so the rows are display-only and
            // the popup never opens.
            if (showMenu)
                itemView.setOnClickListener (this)
        }

        override fun onClick(view: View) {
            val popup = PopupMenu(view.context, view, Gravity.END)
            popup.menuInflater.inflate(R.menu.popup_menu_pedido, popup.menu)
            // The second menu entry is shown only when the product reports optional items; a null
            // product or a false flag hides it.
            popup.menu.getItem(1).isVisible = produto?.temOpcionais ?: false
            popup.setOnMenuItemClickListener (this)
            popup.show()
        }

        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            when(menuItem.itemId) {
                R.id.popup_menuItem_remover -> {
                    adapterPedidoListener.onAdapterPedidoMenuRemoverClick(produto)
                }
                R.id.popup_menuItem_opc -> {
                    adapterPedidoListener.onAdapterPedidoMenuOpcionaisClick(produto)
                }
                R.id.popup_menuItem_qtde -> {
                    adapterPedidoListener.onAdapterPedidoMenuQuatidadeClick(produto)
                }
                else -> return false
            }
            // Any of the three recognised entries falls through to here and marks the click as
            // handled; unknown ids return false instead.
            return true
        }
    }

    interface AdapterPedidoListener {
        fun onAdapterPedidoMenuOpcionaisClick(produto: Produtos?)
        fun onAdapterPedidoMenuQuatidadeClick(produto: Produtos?)
        fun onAdapterPedidoMenuRemoverClick(produto: Produtos?)
    }
}
