/*
 * Callback contract: implementers receive the clicked Produtos item.
 */
package br.com.rentator.mgmfastped.interfaces

import br.com.rentator.mgmfastped.classes.Produtos

interface OnItemClickListenerProdutos {
    fun onItemClick(item: Produtos)
}
