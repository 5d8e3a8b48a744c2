package br.com.rentator.mgmfastped.classes

import kotlinx.serialization.Serializable

/**
 * A product as the server lists it and as an order line. pesar "1" marks a product sold by
 * weight, whose qtde is in kg. total is derived, so it is never sent or stored.
 */
@Serializable
data class Produtos(
    val id: String,
    val descricao: String,
    val imagem: String,
    val preco: Double,
    var qtde: Double = 0.0,
    val pesar: String = "0",
    var opcionais: ArrayList<Opcionais> = ArrayList(),
    var vlrTotalOpc: Double = 0.0,
    val temOpcionais: Boolean = false
) {
    /**
     * Optionals count once per line, not per unit: preco 22.0, qtde 1.0 and vlrTotalOpc 8.0 give
     * 30.0.
     */
    val total: Double
        get() = preco * qtde + vlrTotalOpc
}
