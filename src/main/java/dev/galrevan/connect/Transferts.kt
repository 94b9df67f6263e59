/*
 * Keeps the shared list of Transfert values in a MutableStateFlow, which the screen sees as the
 * read-only liste. nouveau takes unique, increasing keys from an AtomicLong and appends an entry
 * at zero progress. Every change goes through update, so concurrent callers replace the whole list
 * without losing each other's edits.
 */
package dev.galrevan.connect

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicLong

/** État des transferts, observable par l'écran. */
object Transferts {
    private val compteur = AtomicLong()
    private val etat = MutableStateFlow<List<Transfert>>(emptyList())
    val liste: StateFlow<List<Transfert>> = etat

    fun nouveau(nom: String, versPc: Boolean, total: Long): Long {
        val cle = compteur.incrementAndGet()
        etat.update { it + Transfert(cle, nom, versPc, 0, total) }
        return cle
    }

    /**
     * A key that is not in the list leaves it unchanged.
     */
    fun maj(cle: Long, f: (Transfert) -> Transfert) =
        etat.update { l -> l.map { if (it.cle == cle) f(it) else it } }

    /**
     * Retire les transferts terminés sans erreur.
     */
    fun nettoyer() = etat.update { l -> l.filterNot { it.fini && it.erreur == null } }

    fun retirer(cle: Long) = etat.update { l -> l.filterNot { it.cle == cle } }
}
