/*
 * Shows one card per product with its description, its price with two decimals and, when enabled,
 * a thumbnail. Each ViewHolder keeps the product it last bound, and its click hands that product
 * to the listener, so a recycled card never reports a stale position.
 */
package br.com.rentator.mgmfastped.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.rentator.mgmfastped.R
import br.com.rentator.mgmfastped.classes.Produtos
import br.com.rentator.mgmfastped.interfaces.OnItemClickListenerProdutos
import br.com.rentator.mgmfastped.tools.Config

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.util.ArrayList

/**
 * The products grid of one group tab. A tap hands the product to the listener set with
 * setItemClickProduto; exibeImagem switches the thumbnails on or off, as in AdapterPedido.
 */
class AdapterProdutos(private val produtos: ArrayList<Produtos>, private val exibeImagem: Boolean) : RecyclerView.Adapter<AdapterProdutos.ViewHolder>() {

    /**
     * Null until setItemClickProduto runs. Holders read it at click time, so a listener set after
     * binding still applies.
     */
    private var itemClickProduto: OnItemClickListenerProdutos? = null
    /**
     * One formatter serves every bind: a preco of 6.0 shows as "6.00".
     */
    private val formatoPreco = DecimalFormat("0.00")

    fun setItemClickProduto(listener: OnItemClickListenerProdutos) {
        itemClickProduto = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterProdutos.ViewHolder {
        val itemProduto = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_produto, parent, false)
        return ViewHolder(itemProduto)
    }

    override fun onBindViewHolder(holder: AdapterProdutos.ViewHolder, position: Int) {
        val produto = produtos[position]
        holder.txtDescricao.text = produto.descricao
        holder.txtPreco.text = formatoPreco.format(produto.preco)
        // Reset on each bind, so a recycled card reports the product it shows now.
        holder.produto = produto
        // exibeImagem is fixed for the adapter, so every card takes the same branch and no card
        // needs its visibility set back.
        if (exibeImagem)
            // Only cached thumbnails appear; a cache miss shows the semimagem placeholder.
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

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var produto: Produtos? = null
        var imgProduto: ImageView = itemView.findViewById(R.id.viewProdutoImagem)
        var txtDescricao: TextView = itemView.findViewById(R.id.viewProdutoDescricao)
        var txtPreco: TextView = itemView.findViewById(R.id.viewProdutoPreco)

        init {
            // The whole card is the tap target.
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // An unbound holder with a null produto, or an adapter with no listener, does nothing.
            produto?.let { itemClickProduto?.onItemClick(it) }
        }
    }
}
