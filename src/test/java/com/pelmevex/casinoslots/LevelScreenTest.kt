/*
 * Exercises the level end to end through its Stage: each test starts a fresh level, advances time
 * by calling render a set number of times, and clicks the spin button with touch events at its
 * centre. Actors are found by their index in the stage, so the tests depend on the order in which
 * the level adds them. They check the opening score and reels, spin timing and reel spacing, shown
 * and credited wins, ignored taps, resizing and disposal. The headless application is built once
 * for Gdx.app and files, while graphics, input and GL are swapped in before every test.
 */
package com.pelmevex.casinoslots

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.backends.headless.mock.input.MockInput
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import kotlin.math.abs

// Drives SlotsGame the way the desktop launcher does (create, then render once a frame), on a
// headless backend with a fake GL, a 1280x720 screen and a fixed 60 fps frame time.
class LevelScreenTest {
    /**
     * The fixed frame time ties elapsed time to frame count, so 60 renders equal one second; the
     * size fields are var so the resize test can change what getWidth and getHeight report.
     */
    private val graphics = object : MockGraphics() {
        var screenWidth = 1280
        var screenHeight = 720
        override fun getWidth() = screenWidth
        override fun getHeight() = screenHeight
        override fun getDeltaTime() = 1 / 60f
    }

    // MockInput drops the input processor; this one keeps it, so the level's Stage can be reached.
    private val input = object : MockInput() {
        private var processor: InputProcessor? = null
        override fun setInputProcessor(processor: InputProcessor?) {
            this.processor = processor
        }
        override fun getInputProcessor() = processor
    }

    // Shaders report compiled and programs linked, so the batches can be built without a GPU.
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL20::class.java)) { _, method, args ->
        if (method.name.endsWith("iv") && (args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS)) {
            (args[2] as IntBuffer).put(0, 1)
        }
        // Other calls get a default result: glCreate calls return 1, so shader and program handles
        // are nonzero, other ints 0, booleans false, floats 0 and objects null.
        when (method.returnType) {
            Int::class.javaPrimitiveType -> if (method.name.startsWith("glCreate")) 1 else 0
            Boolean::class.javaPrimitiveType -> false
            Float::class.javaPrimitiveType -> 0f
            else -> null
        }
    } as GL20

    /**
     * JUnit makes a new instance per test method by default, so each test gets its own game.
     */
    private val game = SlotsGame()
    private lateinit var stage: Stage

    /**
     * One fifth of the 720-high screen is 144 units, so reel neighbours are expected 1.1 times
     * that, about 158.4, apart.
     */
    private val slotSize = 720 / 5f
    private val payouts = mapOf(
        Slots.CHERRY to 2, Slots.WILD to 4, Slots.PLUM to 6, Slots.BELL to 12,
        Slots.BAR to 16, Slots.DIAMOND to 24, Slots.SEVEN to 44
    )

    // Stage actors in the order initImages adds them.
    private val reels get() = (1..3).map { stage.actors[it] as Group }
    private val scoreLabel get() = stage.actors[6] as Label
    private val winLabel get() = stage.actors[7] as Label
    private val winnerLogo get() = stage.actors[8]
    private val spinButton get() = stage.actors[9]

    companion object {
        @JvmStatic
        @BeforeAll
        fun loadBackend() {
            // Sets Gdx.app and Gdx.files and loads the natives; no render loop runs.
            HeadlessApplication(object : ApplicationAdapter() {}, HeadlessApplicationConfiguration().apply { updatesPerSecond = -1 })
        }
    }

    @BeforeEach
    fun startLevel() {
        // The mocks belong to this instance, so the Gdx fields must point at them before create
        // runs.
        Gdx.graphics = graphics
        Gdx.input = input
        Gdx.gl = gl
        Gdx.gl20 = gl
        game.create()
        // The level registers its Stage as the input processor, and the kept processor is the only
        // way the tests reach it.
        stage = Gdx.input.inputProcessor as Stage
    }

    /**
     * Only whole frames run: 2.1 s gives 126 renders and 6 s gives 360.
     */
    private fun frames(seconds: Float) = repeat((seconds * 60).toInt()) { game.render() }

    private fun clickSpin() {
        val button = spinButton
        // The button centre is converted to screen pixels so the touch goes through the stage's
        // viewport, which also makes clicking after a resize a real check.
        val screen = stage.stageToScreenCoordinates(Vector2(button.x + button.width / 2, button.y + button.height / 2))
        stage.touchDown(screen.x.toInt(), screen.y.toInt(), 0, Input.Buttons.LEFT)
        stage.touchUp(screen.x.toInt(), screen.y.toInt(), 0, Input.Buttons.LEFT)
    }

    private fun reelPositions() = reels.map { reel -> reel.children.map { it.y } }

    /**
     * single fails unless each reel has exactly one child resting at y 0, that is, unless the reel
     * stopped aligned.
     */
    private fun middleRow() = reels.map { reel -> reel.children.single { abs(it.y) < 0.01f }.userObject as Slots }

    @Test
    fun levelOpensWithScoreAndThreeFullReels() {
        assertTrue(game.screen is LevelScreen)
        assertEquals("100", scoreLabel.text.toString())
        reels.forEach { reel -> assertEquals(Slots.values().toSet(), reel.children.map { it.userObject }.toSet()) }
        // Taps in the first 2.1 s are ignored, and the root must be fully opaque by then.
        frames(2.1f)
        assertEquals(1f, stage.root.color.a)
    }

    @Test
    fun spinCostsAPointAndStopsEachReelOnItsSymbol() {
        frames(2.1f)
        clickSpin()
        assertEquals("99", scoreLabel.text.toString())

        // A value of -1 marks a reel that has not moved yet; over 360 frames, or 6 s, the loop
        // records the first and last frame in which each reel moved.
        val firstMove = IntArray(3) { -1 }
        val lastMove = IntArray(3) { -1 }
        for (frame in 0 until 360) {
            val before = reelPositions()
            game.render()
            reelPositions().forEachIndexed { reel, after ->
                if (after != before[reel]) {
                    if (firstMove[reel] < 0) firstMove[reel] = frame
                    lastMove[reel] = frame
                }
            }
        }
        // Reels start about 0.2 s (12 frames) apart; none stops before the symbols are drawn 2 s
        // after reel 3 starts; they stop left to right.
        assertTrue(firstMove[1] - firstMove[0] in 11..14 && firstMove[2] - firstMove[1] in 11..14, firstMove.toList().toString())
        // Two seconds is 120 frames; 115 leaves five frames of slack.
        assertTrue(lastMove[0] >= firstMove[2] + 115, "${firstMove.toList()} ${lastMove.toList()}")
        assertTrue(lastMove[0] <= lastMove[1] && lastMove[1] <= lastMove[2], lastMove.toList().toString())

        // Called only for its check that every reel stopped with one symbol at y 0.
        middleRow()
        reels.forEach { reel ->
            val ys = reel.children.map { it.y }.sorted()
            // With a tolerance of 0.5, neighbours must be 158.4 plus or minus 0.5 apart.
            ys.zipWithNext { below, above -> assertEquals(slotSize * 1.1f, above - below, 0.5f, "spacing: $ys") }
        }
    }

    @Test
    fun winIsShownWhenReelsStopAndPaidOnTheNextSpin() {
        frames(2.1f)
        // A non-winning draw shows three matching symbols in about 1 of 70 spins; 1000
        // spins almost surely include one.
        repeat(1000) {
            val score = scoreLabel.text.toString().toInt()
            // An empty win label means no win and counts as 0.
            val win = winLabel.text.toString().toIntOrNull() ?: 0
            clickSpin()
            // A win shown after one spin is paid on the next click, so a score of 99 with 12 shown
            // becomes 99 + 12 - 1 = 110.
            assertEquals((score + win - 1).toString(), scoreLabel.text.toString())
            assertEquals("", winLabel.text.toString())
            frames(6f)
            val symbols = middleRow()
            // One distinct symbol across the middle row means three of a kind.
            val won = symbols.toSet().size == 1
            assertEquals(if (won) payouts.getValue(symbols[0]).toString() else "", winLabel.text.toString(), symbols.toString())
            assertEquals(if (won) 1f else 0f, winnerLogo.color.a)
            if (won) assertEquals(Color.RED, winLabel.color)
        }
    }

    @Test
    fun tapsWhileReelsTurnAreIgnored() {
        // This click falls in the first 2.1 s, so no spin is charged and the score stays 100.
        clickSpin()
        frames(2.1f)
        assertEquals("100", scoreLabel.text.toString())

        clickSpin()
        frames(1f)
        // A click one second into a spin must neither charge nor restart it, so the score ends at
        // 99.
        clickSpin()
        frames(6f)
        assertEquals("99", scoreLabel.text.toString())
        val stopped = reelPositions()
        // One more second leaves every position equal to the snapshot, showing the reels stay
        // stopped.
        frames(1f)
        assertEquals(stopped, reelPositions())
    }

    @Test
    fun resizeKeepsTheLevelInViewAndTheButtonAnswering() {
        frames(2.1f)
        graphics.screenWidth = 800
        graphics.screenHeight = 800
        // resize is called directly, because the headless backend runs no loop that would deliver
        // it.
        game.resize(800, 800)
        // The stage's top-right corner must map inside the 800-wide window and at or below its
        // top, so the level is scaled to fit rather than cropped.
        val corner = stage.stageToScreenCoordinates(Vector2(1280f, 720f))
        assertTrue(corner.x <= 800 && corner.y >= 0, corner.toString())
        clickSpin()
        assertEquals("99", scoreLabel.text.toString())
    }

    @Test
    fun closingDisposesTheLevel() {
        assertTrue(stage.actors.size > 0)
        game.dispose()
        // Disposing a Stage clears its actors, so an empty list shows the level's stage was
        // disposed.
        assertEquals(0, stage.actors.size)
    }
}
