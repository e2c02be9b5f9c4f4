/*
 * Key function that returns null for every item, whatever its value.
 */
package app.evravik.ui.post

private object ItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
