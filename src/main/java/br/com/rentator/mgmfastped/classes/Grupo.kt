/*
 * A product group with its id and descricao, decoded from server JSON.
 */
package br.com.rentator.mgmfastped.classes

import kotlinx.serialization.Serializable

@Serializable
data class Grupo(val id: String, val descricao: String)
