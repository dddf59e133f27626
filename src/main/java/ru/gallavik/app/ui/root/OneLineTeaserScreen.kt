/*
 * Shows a full-screen teaser behind a two-panel curtain, then hands control back through onFinish
 * when the user taps either button. OneLineTeaserScreen owns four state flags. A launch effect
 * opens the curtain and then fades and lifts the text, while the local exit routine clears those
 * flags, waits and calls onFinish. Curtain animates its two CurtainPanel halves from curtainOpen
 * alone, and GlitchLayer appears only once accessDenied is set. The second button plays
 * runNoNoNoHaptics to the end before the exit sequence starts.
 */
package ru.gallavik.app.ui.root

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OneLineTeaserScreen(
    onFinish: () -> Unit
) {
    // Read during composition because a composition local cannot be read inside the click
    // coroutine; it is handed on to runNoNoNoHaptics.
    val context = LocalContext.current
    // Tied to this composition, so a pending exit or haptic run is cancelled if the screen leaves
    // composition first.
    val scope = rememberCoroutineScope()
    // False keeps both curtain panels over the screen; true slides them apart.
    var curtainOpen by remember { mutableStateOf(false) }
    var contentVisible by remember { mutableStateOf(false) }
    // Set only by the second button and never cleared here. It turns on the warning label and the
    // glitch overlay, and shifts the content sideways.
    var accessDenied by remember { mutableStateOf(false) }
    var contentLifted by remember { mutableStateOf(false) }

    // Fades the whole content column from 0 to 1 over 620 ms once contentVisible turns true, and
    // back out on exit.
    val contentAlpha by animateFloatAsState(
        targetValue = if (contentVisible) 1f else 0f,
        animationSpec = tween(620),
        label = "oneLineContentAlpha"
    )
    // Content rests 18 dp lower while hidden and rises to its place over 760 ms, so it fades in
    // and lifts at the same time.
    val contentOffset by animateDpAsState(
        targetValue = if (contentLifted) 0.dp else 18.dp,
        animationSpec = tween(760),
        label = "oneLineContentOffset"
    )
    val infiniteTransition = rememberInfiniteTransition(label = "oneLineSweep")
    // Moves the light strip from -260 dp to 260 dp every 2800 ms; the default repeat mode jumps
    // back to the start instead of reversing.
    val sweep by infiniteTransition.animateFloat(
        initialValue = -260f,
        targetValue = 260f,
        animationSpec = infiniteRepeatable(tween(2800)),
        label = "oneLineSweepValue"
    )

    // Reverses the entrance flags, then waits 760 ms, the length of the lift animation, before
    // calling onFinish.
    suspend fun exit() {
        contentVisible = false
        contentLifted = false
        curtainOpen = false
        delay(760)
        onFinish()
    }

    // Runs once per entry. The curtain starts opening at 180 ms, and the text appears at 720 ms
    // while the 1150 ms curtain slide is still running.
    LaunchedEffect(Unit) {
        delay(180)
        curtainOpen = true
        delay(540)
        contentVisible = true
        contentLifted = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF020612),
                        Color(0xFF082033),
                        Color(0xFF010106)
                    )
                )
            )
    ) {
        // Darkens the top slightly and the bottom heavily so the centred text and buttons stand
        // out.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.15f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.78f)
                        )
                    )
                )
        )
        // A narrow strip, 18% of the width and tilted 24 degrees, whose horizontal offset follows
        // sweep to give a moving sheen.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.18f)
                .offset(x = sweep.dp)
                .graphicsLayer(rotationZ = 24f)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent
                        )
                    )
                )
                .alpha(0.78f)
        )
        // The offset and alpha follow the entrance animations. translationX is in pixels, so
        // accessDenied moves the content 7 px left as a fixed jolt.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp)
                .offset(y = contentOffset)
                .alpha(contentAlpha)
                .graphicsLayer(translationX = if (accessDenied) -7f else 0f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ONE LINE",
                color = Color.White.copy(alpha = 0.58f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp
            )
            Text(
                text = "Скоро будут интересные товары и обновлённый каталог",
                modifier = Modifier.padding(top = 14.dp),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 35.sp
            )
            Text(
                text = "Один короткий взгляд за кулисы Реал Маркета.",
                modifier = Modifier.padding(top = 10.dp),
                color = Color.White.copy(alpha = 0.72f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // Shown only after the second button is tapped, between the subtitle and the buttons.
            if (accessDenied) {
                Text(
                    text = "ACCESS DENIED",
                    modifier = Modifier
                        .padding(top = 34.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.66f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color(0xFFFF314A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp
                )
            }
            // Padding on an empty Spacer gives it 38 dp of height above the button row.
            Spacer(Modifier.padding(top = 38.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Starts the exit sequence at once, with no haptics and no warning state.
                TextButton(
                    onClick = { scope.launch { exit() } },
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White.copy(alpha = 0.12f)),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White.copy(alpha = 0.88f))
                ) { Text("Понял", fontWeight = FontWeight.Black) }
                TextButton(
                    onClick = {
                        scope.launch {
                            // The order matters: the warning appears first, the haptics suspend
                            // for about 1440 ms, and only then does exit start, so onFinish comes
                            // roughly 2200 ms after the tap.
                            accessDenied = true
                            runNoNoNoHaptics(context)
                            exit()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .shadow(18.dp, RoundedCornerShape(18.dp), clip = false)
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(Color.White, Color(0xFF7CE9FF))
                            )
                        ),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF06101B))
                ) { Text("УВЕДОМИТЬ!", fontWeight = FontWeight.Black) }
            }
        }
        // Placed after the content so it tints over the text, but before Curtain so a closing
        // curtain still covers it.
        if (accessDenied) {
            GlitchLayer()
        }
        // Last child, so the panels are drawn above everything else while closed.
        Curtain(curtainOpen)
    }
}

@Composable
private fun GlitchLayer() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.22f))
    ) {
        // Each entry is horizontal shift, distance from the top and tint. Even indices span 72% of
        // the width and odd ones 86%, and heights run 4, 6, 8, 10 and 12 dp.
        listOf(
            Triple((-22).dp, 118.dp, Color.Cyan.copy(alpha = 0.22f)),
            Triple(34.dp, 203.dp, Color.Red.copy(alpha = 0.20f)),
            Triple((-38).dp, 311.dp, Color.White.copy(alpha = 0.10f)),
            Triple(26.dp, 420.dp, Color.Cyan.copy(alpha = 0.18f)),
            Triple((-18).dp, 541.dp, Color.Red.copy(alpha = 0.18f))
        ).forEachIndexed { index, (offsetX, offsetY, color) ->
            // Each stripe's height comes from its vertical padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (index % 2 == 0) 0.72f else 0.86f)
                    .offset(x = offsetX, y = offsetY)
                    .background(color)
                    .padding(vertical = (index + 2).dp)
            )
        }
    }
}

@Composable
private fun Curtain(curtainOpen: Boolean) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // On a 400 dp wide screen half is 200 dp, so the left panel ends at -200 dp and the right
        // at +200 dp, each fully off screen.
        val half = maxWidth / 2
        val left by animateDpAsState(if (curtainOpen) -half else 0.dp, tween(1150), label = "leftCurtain")
        val right by animateDpAsState(if (curtainOpen) half else 0.dp, tween(1150), label = "rightCurtain")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxSize()) {
            CurtainPanel(Modifier.fillMaxHeight().fillMaxWidth(0.5f).offset(x = left))
            // fillMaxWidth here fills the space the first panel leaves in the row. The negative
            // scaleX mirrors the gradient so the two halves meet symmetrically.
            CurtainPanel(Modifier.fillMaxHeight().fillMaxWidth().offset(x = right).graphicsLayer(scaleX = -1f))
        }
    }
}

@Composable
private fun CurtainPanel(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(
            Brush.horizontalGradient(
                colors = listOf(
                    Color(0xFF020715),
                    Color(0xFF07172A),
                    Color(0xFF000105)
                )
            )
        )
    ) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Eight stripes at 8% each take 64% of the panel; SpaceEvenly splits the remaining 36%
            // into nine 4% gaps. Stripes alternate between dark and faint light.
            repeat(8) { index ->
                Box(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth(0.08f).background(
                        if (index % 2 == 0) Color.Black.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.035f)
                    )
                )
            }
        }
    }
}

// Three increasingly strong buzzes, 720 ms apart.
internal suspend fun runNoNoNoHaptics(context: Context) {
    // From API 31 the vibrator comes from VibratorManager, and older levels use the deprecated
    // service. If neither exists the function returns early, so the caller goes on without
    // haptics.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = context.getSystemService(VibratorManager::class.java)
        manager?.defaultVibrator ?: return
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    }
    // Each pair is duration in ms and amplitude; createOneShot accepts amplitudes from 1 to 255,
    // and 80, 150 and 230 fall within that.
    listOf(40L to 80, 82L to 150, 120L to 230).forEachIndexed { index, (duration, amplitude) ->
        if (index > 0) delay(720L)
        vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
    }
}
