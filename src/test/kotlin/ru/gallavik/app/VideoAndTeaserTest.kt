package ru.gallavik.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView

class VideoAndTeaserTest : AppTest() {

    /** The feed's refresh, like and comment buttons (icons without text), top to bottom. */
    private fun iconButtons() = compose.onAllNodes(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
    ).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.take(3)

    /** Taps the like (0) or comment (1) button; -1 is the refresh above them. */
    private fun tap(index: Int) {
        val id = iconButtons()[index + 1].id
        compose.onNode(SemanticsMatcher("node $id") { it.id == id }).performClick()
        compose.waitForIdle()
    }

    @Test
    fun videoFeedCountsViewLikesCommentsAndKeepsMute() {
        api("POST", "videos/v1/comments", """{"author":"Ольга","text":"Отличный обзор"}""")
        launch()
        click("Видео")
        waitText("Обзор чехлов для iPhone 15")
        waitText("135 просмотров") // 134 on the server plus this view
        assertTrue(api("GET", "videos").contains(""""viewCount":135"""))

        tap(0) // like: 12 -> 13
        waitText("13")
        assertTrue(api("GET", "videos").contains(""""like":13"""))

        tap(1) // comments open with what the server holds
        waitText("Отличный обзор")
        compose.onNode(hasSetTextAction()).performTextInput("Беру такой")
        click("Отправить")
        waitText("Беру такой")
        waitText("2") // comment count on the page
        assertTrue(api("GET", "videos/v1/comments").contains("Беру такой"))
        Espresso.pressBack()
        waitUntil { state.selectedVideoIdForComments == null && absent("Беру такой") }

        compose.onNodeWithContentDescription("Включить звук").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Выключить звук").fetchSemanticsNodes().isNotEmpty() }
        waitUntil { !stored { videoMuted } }
        restart()
        dismissTeaser()
        click("Видео")
        waitUntil { compose.onAllNodesWithContentDescription("Выключить звук").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(false, state.isVideoMuted)
    }

    /** The URL that the feed's player is set to play, or null while it is held. */
    private fun playingUrl(): String? {
        var url: String? = null
        scenario.onActivity { activity ->
            val views = ArrayDeque<View>(listOf(activity.window.decorView))
            while (views.isNotEmpty()) {
                val view = views.removeFirst()
                if (view is PlayerView) view.player?.takeIf { it.playWhenReady }?.let { url = it.currentMediaItem?.localConfiguration?.uri.toString() }
                if (view is ViewGroup) for (i in 0 until view.childCount) views.add(view.getChildAt(i))
            }
        }
        return url
    }

    @Test
    fun aRefreshThatPutsAnotherVideoOnTheCurrentPagePlaysIt() {
        launch()
        click("Видео")
        waitText("Обзор чехлов для iPhone 15")
        waitUntil { playingUrl() == "${server.baseUrl}/media/1.mp4" }
        server.videos.reverse() // a newer video now leads the feed
        tap(-1)
        waitText("Наушники до 3000 ₽")
        waitUntil { playingUrl() == "${server.baseUrl}/media/4.mp4" }
    }

    @Test
    fun teaserShowsOnTheSecondLaunchOnly() {
        launch()
        assertTrue("teaser on the first launch", !teaserAppears())
        compose.mainClock.autoAdvance = false // the teaser's timer waits while a tab is picked
        restart()
        click("Каталог")
        compose.mainClock.autoAdvance = true
        waitText("Скоро будут интересные товары и обновлённый каталог")
        dismissTeaser()
        compose.onNode(hasText("Главная") and isSelected()).assertExists() // closing restores the previous tab
        click("Каталог") // the app is usable again under it
        restart()
        assertTrue("teaser on the third launch", !teaserAppears())
    }

    /** The teaser comes ~900 ms (clock of the compose test) after the launch; 1.5 s of waiting covers that. */
    private fun teaserAppears() =
        runCatching { compose.waitUntil(1_500) { compose.onAllNodesWithText("Понял").fetchSemanticsNodes().isNotEmpty() } }.isSuccess
}
