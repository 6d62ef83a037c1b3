/*
 * Shows one LevelScreen for the whole run, built in create and freed when the game is disposed.
 */
package com.pelmevex.casinoslots

import com.badlogic.gdx.Game

class SlotsGame : Game() {
    override fun create() {
        setScreen(LevelScreen(this))
    }

    override fun dispose() {
        super.dispose()
        // Game.dispose only hides the screen, so the level's assets, batch and stage are freed here.
        screen?.dispose()
    }
}
