/*
 * Starts the slots game in a 1280x720 desktop window on the LWJGL3 backend, which then runs its
 * render loop until the window closes.
 */
package com.pelmevex.casinoslots

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("Casino Slots")
    config.setWindowedMode(1280, 720)
    Lwjgl3Application(SlotsGame(), config)
}
