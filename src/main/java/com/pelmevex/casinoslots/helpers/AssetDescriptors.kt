/*
 * Gathers the texture paths for the background, panel, spin button, winner logo and the seven reel
 * symbols as AssetDescriptor constants. Each pairs a path with the Texture type, so loading or
 * looking up by descriptor yields a Texture without a cast. Code that needs a texture refers to
 * these shared objects rather than repeating path strings.
 */
package com.pelmevex.casinoslots.helpers

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.graphics.Texture

// The PNGs ship in src/main/resources, so they are found on the classpath from any working directory.
object AssetDescriptors {
    val bg = AssetDescriptor("images/bg.png", Texture::class.java)
    val bg_texture = AssetDescriptor("images/bg_texture.png", Texture::class.java)
    val button_spin_texture = AssetDescriptor("images/button_spin.png", Texture::class.java)
    val panel_texture = AssetDescriptor("images/panel.png", Texture::class.java)
    val winner_texture = AssetDescriptor("images/winner.png", Texture::class.java)

    /**
     * There is one symbol descriptor per Slots entry, and Slots names them directly, so adding a
     * symbol means adding both a descriptor here and an enum entry.
     */
    val symbol_cherry_texture = AssetDescriptor("images/symbols/cherry.png", Texture::class.java)
    val symbol_seven_texture = AssetDescriptor("images/symbols/seven.png", Texture::class.java)
    val symbol_plum_texture = AssetDescriptor("images/symbols/plum.png", Texture::class.java)
    val symbol_bell_texture = AssetDescriptor("images/symbols/bell.png", Texture::class.java)
    val symbol_wild_texture = AssetDescriptor("images/symbols/wild.png", Texture::class.java)
    val symbol_bar_texture = AssetDescriptor("images/symbols/bar.png", Texture::class.java)
    val symbol_diamond_texture = AssetDescriptor("images/symbols/diamond.png", Texture::class.java)
}
