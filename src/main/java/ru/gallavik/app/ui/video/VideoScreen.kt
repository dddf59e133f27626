/*
 * Shows a full-screen vertical feed of videos, one per page, driven entirely by GallaVikUiState;
 * every user action goes out through the callback parameters instead of changing local state.
 * VideoScreen picks the current page and reports it as viewed. Each VideoPage builds its own
 * ExoPlayer through CenteredVideoPlayer, and only the page equal to the pager's current page
 * plays. Mute and refresh buttons float above the pager. A comments bottom sheet appears whenever
 * selectedVideoIdForComments matches a video in the list.
 */
package ru.gallavik.app.ui.video

import android.view.ViewGroup
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import ru.gallavik.app.domain.model.VideoComment
import ru.gallavik.app.domain.model.VideoFeedItem
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.BadgePill
import ru.gallavik.app.ui.shared.BadgeStyle
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoScreen(
    state: GallaVikUiState,
    onRefresh: () -> Unit,
    onViewed: (VideoFeedItem) -> Unit,
    onReact: (VideoFeedItem, String) -> Unit,
    onOpenComments: (VideoFeedItem) -> Unit,
    onCloseComments: () -> Unit,
    onSendComment: (VideoFeedItem, String) -> Unit,
    onSetMuted: (Boolean) -> Unit
) {
    // The page count is a lambda that reads state.videos.size, so the pager follows the list when
    // it grows or shrinks.
    val pager = rememberPagerState(pageCount = { state.videos.size })
    // This is null when no id is selected or the id is no longer in the list, and in either case
    // the comments sheet stays hidden.
    val selectedVideo = state.videos.firstOrNull { it.id == state.selectedVideoIdForComments }
    // The effect restarts when the page or the list instance changes, so a replaced list reports
    // the current item again. getOrNull skips the call when the current page lies past the end of
    // a shrunken list.
    LaunchedEffect(pager.currentPage, state.videos) { state.videos.getOrNull(pager.currentPage)?.let(onViewed) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // With no videos, the title depends on isLoadingVideos, and the empty-state action calls
        // onRefresh.
        if (state.videos.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().background(rmBackground()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("", color = rmInk(), fontWeight = FontWeight.Black, fontSize = 36.sp)
                EmptyStateView(
                    icon = {
                        Icon(
                            imageVector = Icons.Rounded.VideoLibrary,
                            contentDescription = null,
                            tint = rmAccent(),
                            modifier = Modifier.size(42.dp)
                        )
                    },
                    title = if (state.isLoadingVideos) "Загружаем видео" else "Видео пока пусто",
                    message = state.videoStatusText,
                    actionTitle = "",
                    onAction = onRefresh
                )
            }
        } else {
            // While swiping, two pages can be composed at once, but isActive is true only for
            // currentPage, so at most one player is told to play.
            VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val item = state.videos[page]
                VideoPage(
                    item = item,
                    apiBaseUrl = state.apiBaseUrl,
                    isActive = page == pager.currentPage,
                    isMuted = state.isVideoMuted,
                    onLike = { onReact(item, "like") },
                    onComment = { onOpenComments(item) }
                )
            }
        }

        // The button sends the negated flag and never flips it locally, so the icon changes only
        // after the caller updates isVideoMuted.
        IconButton(
            onClick = { onSetMuted(!state.isVideoMuted) },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = .32f))
        ) {
            // The icon shows the current state, while the description names the action a tap will
            // perform.
            Icon(
                if (state.isVideoMuted) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                contentDescription = if (state.isVideoMuted) "Включить звук" else "Выключить звук",
                tint = Color.White
            )
        }
        IconButton(
            onClick = onRefresh,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = .32f))
        ) { Icon(Icons.Rounded.Refresh, contentDescription = null, tint = Color.White) }
    }

    // The sheet sits outside the Box because ModalBottomSheet draws in its own layer above the
    // whole screen.
    if (selectedVideo != null) {
        // A video with no entry in the map gets an empty list, which shows the "no comments" text.
        val comments = state.commentsByVideoId[selectedVideo.id].orEmpty()
        CommentsSheet(selectedVideo, comments, onCloseComments) { onSendComment(selectedVideo, it) }
    }
}

@Composable
private fun VideoPage(
    item: VideoFeedItem,
    apiBaseUrl: String,
    isActive: Boolean,
    isMuted: Boolean,
    onLike: () -> Unit,
    onComment: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        CenteredVideoPlayer(
            url = resolvedVideoUrl(item.videoUrl, apiBaseUrl),
            isActive = isActive,
            isMuted = isMuted
        )
        // This box is drawn after the player, so the gradient lies over the video and under the
        // text columns that follow.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .76f)))))

        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BadgePill("Real Market Reels", style = BadgeStyle.Dark)
            Text(item.title, color = Color.White, fontWeight = FontWeight.Black, fontSize = 28.sp, lineHeight = 31.sp)
            // A blank subtitle is dropped entirely rather than leaving an empty line.
            if (item.subtitle.isNotBlank()) Text(item.subtitle, color = Color.White.copy(alpha = .78f), fontWeight = FontWeight.SemiBold)
            Text("${item.viewCount} просмотров", color = Color.White.copy(alpha = .62f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The like count comes from reactionCounts, and the comment count comes from its own
            // field on the item.
            VideoAction(icon = Icons.Rounded.Favorite, count = item.reactionCounts.like, onClick = onLike)
            VideoAction(icon = Icons.Rounded.ChatBubble, count = item.commentCount, onClick = onComment)
        }
    }
}

/**
 * Draws a round icon button with its count below it; the count is shown as a raw integer, with no
 * abbreviation.
 */
@Composable
private fun VideoAction(icon: ImageVector, count: Int, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = .18f))
        ) { Icon(icon, contentDescription = null, tint = Color.White) }
        Text(count.toString(), color = Color.White, fontWeight = FontWeight.Black, fontSize = 12.sp)
    }
}

/**
 * The player is keyed on the url. A new url builds a new ExoPlayer, and the DisposableEffect keyed
 * on the player releases the old one. Play state and volume are pushed into the player by separate
 * effects.
 */
@Composable
private fun CenteredVideoPlayer(url: String, isActive: Boolean, isMuted: Boolean) {
    val context = LocalContext.current
    // Each pager page calls this composable, so every composed page owns its own player.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            // REPEAT_MODE_ONE loops the single item endlessly.
            repeatMode = Player.REPEAT_MODE_ONE
            // The volume is set at build time from the current flag, so a player rebuilt for a new
            // url starts muted correctly even if isMuted did not change.
            volume = if (isMuted) 0f else 1f
            // prepare starts loading the media when the player is created, even on an inactive
            // page. Later, setting playWhenReady alone is enough to start playback.
            prepare()
        }
    }

    // The effect reruns when the page becomes active or inactive, or when the player is replaced.
    // This keeps a new player in step with isActive.
    LaunchedEffect(player, isActive) {
        player.playWhenReady = isActive
        if (!isActive) player.pause()
    }
    // This is keyed only on isMuted, so it updates the existing player without rebuilding it.
    LaunchedEffect(isMuted) { player.volume = if (isMuted) 0f else 1f }
    // When the key changes, onDispose runs for the old player, and the player is also released
    // when the page leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }

    // factory runs once per view. update reassigns the player, so a player rebuilt after a url
    // change is attached to the same PlayerView.
    AndroidView(
        factory = {
            PlayerView(it).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Built-in controls are hidden because playback is driven only by isActive.
                useController = false
                // The zoom mode fills the view and crops the video to do so.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                this.player = player
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { it.player = player }
    )
}

/**
 * Values starting with "http", which includes "https", are returned unchanged. Otherwise exactly
 * one slash joins the two parts: base "B/" and path "/v/1.mp4" become "B/v/1.mp4".
 */
private fun resolvedVideoUrl(videoUrl: String, baseUrl: String): String =
    if (videoUrl.startsWith("http")) videoUrl else "${baseUrl.trimEnd('/')}/${videoUrl.trimStart('/')}"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommentsSheet(video: VideoFeedItem, comments: List<VideoComment>, onClose: () -> Unit, onSend: (String) -> Unit) {
    // The draft is remembered inside the sheet, so it is lost when the sheet is dismissed and
    // leaves composition.
    var text by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("", color = rmInk(), fontWeight = FontWeight.Black, fontSize = 24.sp)
            Text(video.title, color = rmMuted(), fontWeight = FontWeight.SemiBold)
            if (comments.isEmpty()) Text("Пока комментариев нет", color = rmMuted())
            // Only the first 20 comments in list order are shown, and the rest are not reachable
            // from this sheet.
            comments.take(20).forEach { comment ->
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(RMRadius.md)).background(rmCard()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(comment.author, color = rmInk(), fontWeight = FontWeight.Black)
                    Text(comment.text, color = rmMuted())
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("") }
                )
                // The text is passed as typed, without trimming, and the field is cleared right
                // after the callback.
                TextButton(
                    onClick = {
                        onSend(text)
                        text = ""
                    }
                ) { Text("Отправить", color = rmAccent()) }
            }
            // A trailing spacer keeps the input row off the bottom edge of the sheet.
            Spacer(Modifier.size(18.dp))
        }
    }
}
