// Stand-in for the Anko coroutines listeners (anko-sdk27-coroutines), which are not served; only the members this app calls.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Sets a click listener that launches [handler] in [context] for each click.
 */
@OptIn(DelicateCoroutinesApi::class)
fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v ->
        GlobalScope.launch(context, CoroutineStart.DEFAULT) { handler(v) }
    }
}

/**
 * Sets a checked-change listener that launches [handler] in [context] for each change.
 */
@OptIn(DelicateCoroutinesApi::class)
fun CompoundButton.onCheckedChange(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit
) {
    setOnCheckedChangeListener { buttonView, isChecked ->
        GlobalScope.launch(context, CoroutineStart.DEFAULT) { handler(buttonView, isChecked) }
    }
}

/**
 * Sets an item-click listener that launches [handler] in [context] for each item click.
 */
@OptIn(DelicateCoroutinesApi::class)
fun AdapterView<out Adapter>.onItemClick(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) -> Unit
) {
    setOnItemClickListener { p0, p1, p2, p3 ->
        GlobalScope.launch(context, CoroutineStart.DEFAULT) { handler(p0, p1, p2, p3) }
    }
}
