/*
 * Passes a checked or unchecked state to whoever handles a selection.
 */
package app.watch.face.dialog.listener

interface SelectionListener {
    fun onSelected(isChecked: Boolean)
}
