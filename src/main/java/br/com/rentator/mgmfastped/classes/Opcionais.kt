package br.com.rentator.mgmfastped.classes

import kotlinx.serialization.Serializable

/**
 * An optional that can be added to a product; quantidade counts how many were chosen.
 */
@Serializable
data class Opcionais(
    val id: String,
    val descricao: String,
    val preco: Double,
    var quantidade: Double = 0.0
) {
    /**
     * Example: preco 4.0 with quantidade 2.0 gives 8.0; an optional not yet chosen gives 0.0.
     */
    val total: Double
        get() = preco * quantidade
}
