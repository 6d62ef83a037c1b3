/*
 * Lists the reel symbols, each tied to the texture descriptor it is drawn with.
 */
package com.pelmevex.casinoslots

import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.graphics.Texture
import com.pelmevex.casinoslots.helpers.AssetDescriptors

/**
 * The test reads these values back from each reel actor's userObject and expects every reel to
 * hold all of them.
 */
enum class Slots(val assetDescriptor: AssetDescriptor<Texture>) {
    CHERRY(AssetDescriptors.symbol_cherry_texture),
    SEVEN(AssetDescriptors.symbol_seven_texture),
    PLUM(AssetDescriptors.symbol_plum_texture),
    BELL(AssetDescriptors.symbol_bell_texture),
    WILD(AssetDescriptors.symbol_wild_texture),
    BAR(AssetDescriptors.symbol_bar_texture),
    DIAMOND(AssetDescriptors.symbol_diamond_texture)
}
