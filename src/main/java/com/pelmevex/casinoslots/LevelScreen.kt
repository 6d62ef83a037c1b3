/*
 * Runs a three-reel slot machine screen on a libGDX scene2d stage. show loads textures
 * synchronously, builds the background, score panel, win logo and spin button, and fills three
 * reel groups, each a vertical stack with one image per Slots value in shuffled order, then fades
 * the stage in. Each frame scrolls the spinning reels down and recycles images that fall far
 * below. Reels stop in order 1, 2, 3 once their target symbol enters a snap window, stopped reels
 * are snapped into place and a pending win is shown. A tap on the button charges a point, credits
 * any earlier win and starts the reels with staggered delays, and the targets and payout are drawn
 * 2 seconds after the third reel starts.
 */
package com.pelmevex.casinoslots

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.viewport.FitViewport
import com.pelmevex.casinoslots.helpers.AssetDescriptors
import kotlin.random.Random

/**
 * The button handler and the per-frame methods share the spin flags, stop names, offsets and score
 * fields below.
 */
class LevelScreen(val game: SlotsGame) : Screen {
    private lateinit var assetManager: AssetManager
    /**
     * Read once at construction; the stage's world size and every layout in initImages come from
     * these values.
     */
    private var screenWidth = Gdx.graphics.width.toFloat()
    private var screenHeight = Gdx.graphics.height.toFloat()
    private val camera = OrthographicCamera(screenWidth, screenHeight)
    private val stage: Stage

    private val fontBatch: SpriteBatch

    private val roll1 = arrayListOf<Slots>()

    private val roll1Group = Group()
    private val roll2Group = Group()
    private val roll3Group = Group()


    // Images
    private lateinit var bg: Image
    private lateinit var scorePanel: Image
    private lateinit var bgImage: Image
    private lateinit var winnerLogo: Image
    private lateinit var replayBtn: Image


    private lateinit var scoreLabel: Label
    private lateinit var winLabel: Label
    /**
     * Makes checkWin show a win only once; only startSpin clears it, when it credits that win.
     */
    private var winChecked = false

    /**
     * Pixels per second, scaled by delta in spinSlots; at 60 frames per second a reel falls about
     * 33 px per frame.
     */
    private var spinVelocity = 2000
    /**
     * The flags start true, so the reels scroll during the fade-in. No stop name is set then, so
     * no reel can stop, and the fade-in action clears all three flags.
     */
    private var isRoll1Spinning = true
    private var isRoll2Spinning = true
    private var isRoll3Spinning = true


    /**
     * Name of the Slots constant each reel must stop on. It is reset to empty at each spin and
     * filled by generateCombination; an empty name equals no enum constant name, so a reel cannot
     * stop before then.
     */
    private var roll1StopSlot = ""
    private var roll2StopSlot = ""
    private var roll3StopSlot = ""
    /**
     * Starting balance; each spin costs one point.
     */
    private var currentScore = 100
    /**
     * Payout of the last drawn combination, zero on a loss; checkWin shows it, and it is added to
     * currentScore only when the next spin starts.
     */
    private var winSize=0

    /**
     * The y of the image a reel stopped on, in (-slotSize/2, 0]; correctSlotsPositions uses it and
     * then sets it back to zero.
     */
    private var roll1StopSlotOffset = 0f
    private var roll2StopSlotOffset = 0f
    private var roll3StopSlotOffset = 0f


    private lateinit var bitmapFont: BitmapFont
    private lateinit var textStyle: Label.LabelStyle
    private val slotSize: Float

    init {
        // An OrthographicCamera starts centred on the origin; moving it by half the screen puts
        // world (0, 0) at the bottom-left corner, which every setPosition here assumes.
        camera.translate(screenWidth / 2, screenHeight / 2)
        val viewport = FitViewport(screenWidth, screenHeight, camera)
        stage = Stage(viewport)
        // The whole stage starts transparent; show fades it in.
        stage.addAction(Actions.alpha(0f))
        // The stage receives input, so the spin button's listener gets touches.
        Gdx.input.inputProcessor = stage

        fontBatch = SpriteBatch()
        // Reel images, spacing, logo, button and font all scale from this; a 1080-pixel-high
        // screen gives 216.
        slotSize = screenHeight/5

        generateFont()
    }

    override fun show() {
        // Runs before initImages because initImages fetches every texture through
        // assetManager.get.
        loadAssets()

        initImages()

        // After the 2-second fade-in the reels stop where they happen to be, without snapping,
        // because the offsets stay zero.
        stage.addAction(Actions.sequence(Actions.fadeIn(2f), Actions.run {
            isRoll1Spinning = false
            isRoll2Spinning = false
            isRoll3Spinning = false
        }))
    }


    override fun render(delta: Float) {
        Gdx.gl.glClearColor(0.13529412f, 0.118431374f, 0.17215687f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // Order matters: spinSlots records a stop offset and correctSlotsPositions removes it
        // before the stage draws, so a reel is never drawn off its rest position; checkWin then
        // sees the updated flags.
        spinSlots(delta)

        correctSlotsPositions()

        checkWin()



        // Runs the queued actions, including the staggered spin start and the delayed
        // generateCombination.
        stage.act(delta)
        stage.draw()
    }

    /**
     * FitViewport keeps the world size given at construction and scales it to the new window with
     * the same aspect ratio; actors keep the positions set in initImages.
     */
    override fun resize(width: Int, height: Int) {
        screenWidth = Gdx.graphics.width.toFloat()
        screenHeight = Gdx.graphics.height.toFloat()
        camera.viewportWidth = screenWidth
        camera.viewportHeight = screenHeight
        camera.update()
        stage.viewport.update(width, height)
    }

    override fun pause() {

    }

    override fun resume() {
    }

    override fun hide() {
    }

    override fun dispose() {
        // Disposing the AssetManager also disposes the textures loaded through it, which every
        // Image here draws.
        assetManager.dispose()
        fontBatch.dispose()
        stage.dispose()
        bitmapFont.dispose()
    }

    private fun loadAssets() {
        assetManager = AssetManager()
        assetManager.load(AssetDescriptors.bg)
        assetManager.load(AssetDescriptors.bg_texture)
        assetManager.load(AssetDescriptors.button_spin_texture)
        assetManager.load(AssetDescriptors.panel_texture)
        assetManager.load(AssetDescriptors.symbol_wild_texture)
        assetManager.load(AssetDescriptors.symbol_diamond_texture)
        assetManager.load(AssetDescriptors.symbol_seven_texture)
        assetManager.load(AssetDescriptors.symbol_bar_texture)
        assetManager.load(AssetDescriptors.symbol_bell_texture)
        assetManager.load(AssetDescriptors.symbol_cherry_texture)
        assetManager.load(AssetDescriptors.symbol_plum_texture)
        assetManager.load(AssetDescriptors.symbol_wild_texture)
        assetManager.load(AssetDescriptors.winner_texture)
        // Blocks until every queued asset is loaded, so initImages can fetch them at once.
        assetManager.finishLoading()
    }

    private fun initImages() {
        // Background
        bg = Image(assetManager.get(AssetDescriptors.bg))
        bg.setSize(screenWidth, screenHeight)
        bg.setPosition(0f, 0f)
        stage.addActor(bg)

        // Actors draw in the order they are added: the reels sit above bg and below bgImage, the
        // panel, labels, logo and button.
        stage.addActor(roll1Group)
        stage.addActor(roll2Group)
        stage.addActor(roll3Group)


        // Background -> Rectangle
        bgImage = Image(assetManager.get(AssetDescriptors.bg_texture))
        bgImage.setSize(screenWidth, screenHeight)
        bgImage.setPosition(0f, 0f)
        // Added after the reel groups, so this full-screen image draws over the reels.
        stage.addActor(bgImage)

        // Score panel
        scorePanel = Image(assetManager.get(AssetDescriptors.panel_texture))
        // Width is screenWidth / 1.1 and height keeps the texture's aspect ratio, since an Image
        // starts at its texture size; a 1920-wide screen gives about 1745.5. It is centred at the
        // top edge.
        scorePanel.setSize(
            screenWidth / 1.1f,
            screenWidth / 1.1f * (scorePanel.height / scorePanel.width)
        )
        scorePanel.setPosition(
            screenWidth / 2 - scorePanel.width / 2, screenHeight - scorePanel.height
        )

        stage.addActor(scorePanel)

        scoreLabel = Label(currentScore.toString(), textStyle)
        // Sits left of the panel centre by width / 3.5; winLabel mirrors it to the right.
        scoreLabel.setPosition(
            scorePanel.x + scorePanel.width / 2 - scorePanel.width / 3.5f,
            scorePanel.y + scorePanel.height / 2 - scoreLabel.height / 2
        )
        stage.addActor(scoreLabel)

        // Текст выигрыша
        winLabel = Label("", textStyle)
        winLabel.setPosition(
            scorePanel.x + scorePanel.width / 2 + scorePanel.width / 3.5f,
            scorePanel.y + scorePanel.height / 2 - winLabel.height / 2
        )
        stage.addActor(winLabel)

        // Логотип победы
        winnerLogo = Image(assetManager.get(AssetDescriptors.winner_texture))
        // Twice slotSize wide and centred; it stays hidden at alpha 0 until checkWin fades it in.
        winnerLogo.setSize(
            slotSize *2,
            slotSize *2 * (winnerLogo.height / winnerLogo.width)
        )
        winnerLogo.setPosition(screenWidth / 2 - winnerLogo.width / 2, screenHeight / 2 - winnerLogo.height / 2 )

        stage.addActor(winnerLogo)
        winnerLogo.addAction(Actions.alpha(0f))
        // Кнопка вращения
        replayBtn = Image(assetManager.get(AssetDescriptors.button_spin_texture))
        // Width is slotSize / 1.5, 144 for slotSize 216, set in from the right edge by 0.2 of its
        // width.
        replayBtn.setSize(
            slotSize / 1.5f,
            slotSize / 1.5f * (replayBtn.height / replayBtn.width)
        )
        replayBtn.setPosition(
            screenWidth - replayBtn.width * 1.2f, screenHeight / 2 - replayBtn.height / 2
        )

        replayBtn.addListener(object : InputListener() {
            override fun touchDown(
                event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int
            ): Boolean {
                startSpin()
                // InputListener.touchDown returns false by default, so this listener gets no later
                // events of the touch; startSpin has already run.
                return super.touchDown(event, x, y, pointer, button)
            }
        })

        stage.addActor(replayBtn)



        // Средняя рулетка
        roll2Group.setPosition(
            screenWidth / 2 - slotSize / 2, screenHeight / 2 - slotSize / 5
        )

        // Левая рулетка
        roll1Group.setPosition(
            roll2Group.x - slotSize * 2.2f, screenHeight / 2 - slotSize / 5
        )

        // Правая рулетка
        roll3Group.setPosition(
            roll2Group.x + slotSize * 2.2f, screenHeight / 2 - slotSize / 5
        )


        // The reels stand 2.2 slot sizes apart around the centre: for 1920x1080 their x is 376.8,
        // 852 and 1327.2, at y 496.8. Each reel gets one image per Slots value in its own shuffled
        // order.
        for (slot in Slots.values().asList().shuffled()) {
            val slotImage = Image(assetManager.get(slot.assetDescriptor))
            // The Slots constant is kept on the image; spinSlots reads it for the stop test and to
            // copy recycled images.
            slotImage.userObject=slot
            slotImage.setSize(
                slotSize,
                slotSize * (slotImage.height / slotImage.width)
            )

            // The first image sits at 0 and each next one 1.1 * slotSize above the previous, so
            // slotSize 216 gives 0, 237.6, 475.2 and so on.
            val posY = if (roll1Group.children.isEmpty()) 0f else roll1Group.children.last().y + slotSize * 1.1f

            slotImage.setPosition(0f, posY)

            roll1Group.addActor(slotImage)
        }

        for (slot in Slots.values().asList().shuffled()) {
            val slotImage = Image(assetManager.get(slot.assetDescriptor))
            slotImage.userObject=slot
            slotImage.setSize(
                slotSize,
                slotSize * (slotImage.height / slotImage.width)
            )

            val posY = if (roll2Group.children.isEmpty()) 0f else roll2Group.children.last().y + slotSize * 1.1f

            slotImage.setPosition(0f, posY)

            roll2Group.addActor(slotImage)
        }


        for (slot in Slots.values().asList().shuffled()) {
            val slotImage = Image(assetManager.get(slot.assetDescriptor))
            slotImage.userObject=slot
            slotImage.setSize(
                slotSize,
                slotSize * (slotImage.height / slotImage.width)
            )

            val posY = if (roll3Group.children.isEmpty()) 0f else roll3Group.children.last().y + slotSize * 1.1f

            slotImage.setPosition(0f, posY)

            roll3Group.addActor(slotImage)
        }


    }


    private fun spinSlots(delta: Float) {
        // last() throws on an empty group, so this depends on initImages having filled the reels
        // before the first frame.
        val lastRoll1 = roll1Group.children.last()
        val lastRoll2 = roll2Group.children.last()
        val lastRoll3 = roll3Group.children.last()


        if (isRoll1Spinning) {
            for (image in roll1Group.children) {
                // The stop window is y in (-slotSize/2, 0], (-108, 0] for slotSize 216, so steps
                // of about 33 px land in it.
                if ((image.userObject as Slots).name == roll1StopSlot && image.y<=0 && image.y>-slotSize/2) {
                    isRoll1Spinning = false

                    roll1StopSlotOffset=image.y

                    // This return leaves spinSlots entirely, so reels 2 and 3 skip their movement
                    // on the frame reel 1 stops. The stop test runs over the whole reel before any
                    // image moves, so on that frame no image of the reel moves either.
                    return
                }
            }
            for (image in roll1Group.children.reversed()) {
                image.setPosition(image.x, image.y - spinVelocity * delta)

                // An image more than five heights below the group origin is replaced by a copy
                // placed 1.1 * slotSize above the last child captured at the start of the frame.
                // The symbol order of the reel is kept. The loop walks a reversed copy, so the
                // removal skips no image and the last child has already moved this frame.
                if (image.y + image.height*5 < 0) {
                    val imageAsset = assetManager.get((image.userObject as Slots).assetDescriptor)

                    val newImage = Image(imageAsset)
                    newImage.setSize(slotSize, slotSize * (newImage.height / newImage.width))
                    newImage.userObject = image.userObject
                    newImage.setPosition(0f, lastRoll1.y + slotSize * 1.1f)
                    roll1Group.addActor(newImage)

                    image.remove()
                }
            }
        }


        if (isRoll2Spinning) {
            for (image in roll2Group.children) {
                // Reel 2 may stop only after reel 1, and reel 3 only after reel 2, so the reels
                // stop left to right even if a target passes the window earlier.
                if ((image.userObject as Slots).name == roll2StopSlot && image.y<=0 && image.y>-slotSize/2 && !isRoll1Spinning) {
                    isRoll2Spinning = false

                    roll2StopSlotOffset=image.y

                    // Leaving here also skips the movement of reel 3 on this frame.
                    return
                }
            }
            for (image in roll2Group.children.reversed()) {
                image.setPosition(image.x, image.y - spinVelocity * delta)

                // Same recycling as reel 1: past five image heights below the origin, the image is
                // copied to the top of this reel.
                if (image.y + image.height*5 < 0) {
                    val imageAsset = assetManager.get((image.userObject as Slots).assetDescriptor)

                    val newImage = Image(imageAsset)
                    newImage.setSize(slotSize, slotSize * (newImage.height / newImage.width))
                    newImage.userObject = image.userObject
                    newImage.setPosition(0f, lastRoll2.y + slotSize * 1.1f)
                    roll2Group.addActor(newImage)

                    image.remove()
                }
            }
        }


        if (isRoll3Spinning) {
            for (image in roll3Group.children) {
                if ((image.userObject as Slots).name == roll3StopSlot && image.y<=0 && image.y>-slotSize/2 && !isRoll2Spinning) {
                    isRoll3Spinning = false

                    roll3StopSlotOffset=image.y

                    return
                }
            }
            for (image in roll3Group.children.reversed()) {
                image.setPosition(image.x, image.y - spinVelocity * delta)

                if (image.y + image.height*5 < 0) {
                    val imageAsset = assetManager.get((image.userObject as Slots).assetDescriptor)

                    val newImage = Image(imageAsset)
                    newImage.setSize(slotSize, slotSize * (newImage.height / newImage.width))
                    newImage.userObject = image.userObject
                    newImage.setPosition(0f, lastRoll3.y + slotSize * 1.1f)
                    roll3Group.addActor(newImage)

                    image.remove()
                }
            }
        }
    }

    private fun generateCombination() {


        // nextInt(0, 100) > 70 holds for 71..99, so 29 of 100 spins force three matching symbols.
        // Only this branch sets winSize; the other draws again while all three symbols match.
        if (Random.nextInt(0, 100) > 70) {
            // random() picks each symbol with equal chance, so a forced win pays each of the
            // amounts below equally often.
            val slotType = Slots.values().toList().random()
            roll1StopSlot = slotType.name
            roll2StopSlot = roll1StopSlot
            roll3StopSlot = roll2StopSlot


            when (slotType) {
                Slots.CHERRY -> winSize = 2
                Slots.SEVEN -> winSize = 44
                Slots.PLUM -> winSize = 6
                Slots.BELL -> winSize = 12
                Slots.WILD -> winSize = 4
                Slots.BAR -> winSize=16
                Slots.DIAMOND-> winSize=24

            }
        } else do {
            // Draws until at least one reel differs, so this branch never yields three matching
            // symbols and winSize stays zero.
            roll1StopSlot = Slots.values().toList().random().name
            roll2StopSlot = Slots.values().toList().random().name
            roll3StopSlot = Slots.values().toList().random().name
        } while (roll1StopSlot == roll2StopSlot && roll2StopSlot == roll3StopSlot)
    }


    private fun startSpin() {
        // Ignored while any reel still moves, so a spin cannot restart mid-spin.
        if (isRoll1Spinning ||
            isRoll2Spinning ||
            isRoll3Spinning
        ) return

        // Credits the win shown since the last spin; with a score of 100 and a CHERRY win of 2,
        // the next press gives 100 + 2 - 1 = 101.
        if(winSize>0) {
            winChecked=false
            winnerLogo.addAction(Actions.fadeOut(0.5f))
            currentScore += winSize
            winSize = 0
            winLabel.setText("")
        }
        currentScore--
        scoreLabel.setText(currentScore)
        // Clearing the names keeps the reels from stopping on the last spin's targets until
        // generateCombination runs.
        roll1StopSlot = ""
        roll2StopSlot = ""
        roll3StopSlot = ""

        // Timeline: reel 1 starts at 0 s, reel 2 at 0.2 s, reel 3 at 0.4 s and the targets are
        // drawn at 2.4 s; the reels then stop in order as their targets reach the window.
        stage.addAction(
            Actions.sequence(
                Actions.run {
                    isRoll1Spinning = true
                },
                Actions.delay(0.2f),
                Actions.run { isRoll2Spinning = true },
                Actions.delay(0.2f),
                Actions.sequence(
                    Actions.run {
                        isRoll3Spinning = true
                    }, Actions.delay(2f),
                    Actions.run {
                        generateCombination()
                    },
                )

            )
        )
    }


    private fun checkWin() {
        if (winChecked) return
        // Waits until all three reels have stopped; a loss never sets winChecked, since there is
        // nothing to show.
        if (winSize>0 && !isRoll1Spinning && !isRoll2Spinning && !isRoll3Spinning) {
            winLabel.setText(winSize.toString())
            winLabel.setColor(Color.RED)
            winChecked=true
            winnerLogo.addAction(Actions.fadeIn(0.5f))
        }
    }


    /**
     * Shifts every image of a stopped reel by minus its offset, so the target symbol rests exactly
     * at y 0; an offset of -40 moves each image up 40. An offset of exactly 0 needs no shift and
     * is skipped.
     */
    private fun correctSlotsPositions(){
        if(roll1StopSlotOffset!=0f){
            for(img in roll1Group.children){
                img.setPosition(img.x,img.y-roll1StopSlotOffset)
            }
            roll1StopSlotOffset=0f
        }

        if(roll2StopSlotOffset!=0f){
            for(img in roll2Group.children){
                img.setPosition(img.x,img.y-roll2StopSlotOffset)
            }
            roll2StopSlotOffset=0f
        }

        if(roll3StopSlotOffset!=0f){
            for(img in roll3Group.children){
                img.setPosition(img.x,img.y-roll3StopSlotOffset)
            }
            roll3StopSlotOffset=0f
        }
    }


    private fun generateFont() {
        val generator = FreeTypeFontGenerator(Gdx.files.internal("bitmapfont/Amatic-Bold.ttf"))
        val parameter = FreeTypeFontGenerator.FreeTypeFontParameter()

        // Font size is slotSize / 2.4, 90 px for slotSize 216. The generator is disposed right
        // away, and the font is disposed in dispose.
        parameter.size = (slotSize/2.4f).toInt()
        parameter.color = Color.WHITE
        bitmapFont = generator.generateFont(parameter)
        generator.dispose()

        textStyle = Label.LabelStyle(bitmapFont, Color.WHITE)
    }


}
