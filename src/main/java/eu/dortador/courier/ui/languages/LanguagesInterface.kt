/*
 * Receives the position of the tapped row in LanguagesAdapter's items.
 */
package eu.dortador.courier.ui.languages

interface LanguagesInterface {
    fun onLanguageChanged(position: Int)
}
