/*
 * Immutable value pairing a macro's label, icon and color with its key list.
 */
package com.drabefen.app.protocol

data class CustomMacroItem(
    val id: String,
    val label: String,
    val icon: String,
    val color: String,
    val keys: List<String>
)
