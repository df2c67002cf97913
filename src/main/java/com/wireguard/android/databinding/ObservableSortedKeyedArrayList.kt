package com.wireguard.android.databinding

/** An element found by its key. */
interface Keyed<K> {
    val key: K
}

/**
 * A list kept sorted by its elements' keys, where an element is also found by its key.
 */
class ObservableSortedKeyedArrayList<K : Comparable<K>, E : Keyed<K>> : ArrayList<E>() {
    operator fun get(key: K): E? = firstOrNull { it.key == key }

    override fun add(element: E): Boolean {
        val index = indexOfFirst { it.key > element.key }
        add(if (index < 0) size else index, element)
        return true
    }
}
