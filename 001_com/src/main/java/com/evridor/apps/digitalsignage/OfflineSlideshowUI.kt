/*
 * Shows the offline slideshow. Slides reads the playlist and settings from PlaylistVM. It shows a
 * message when the playlist is empty, one UseMedia when there is a single item, and otherwise two
 * AnimatedVisibility slots tied to firstIndex and secondIndex, so the slot matching currentIndex
 * animates in while the other animates out. UseMedia draws image files with an async image loader
 * and plays other files with ExoPlayer or a platform VideoView, chosen by the slidePlayer setting,
 * and ties each player's lifetime to its composition. CloudUSBIndicator then draws a small icon
 * for cloud or USB mode and connectivity.
 */
package com.evridor.apps.digitalsignage

import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import com.evridor.apps.digitalsignage.util.isFileImageType

/**
 * Plays or shows one playlist file; shouldFill stretches images to the bounds instead of fitting
 * them.
 */
@Composable
fun UseMedia(mediaFile: String, shouldFill: Boolean, playlistVM: PlaylistVM = viewModel()) {
    val context = LocalContext.current
    // Collected as state, so a change to slidePlayer recomposes this call and switches between the
    // ExoPlayer and VideoView branches.
    val appSettings by playlistVM.appPreferences.collectAsState()
    // The check is made on the path string alone; anything not judged an image goes down the video
    // path.
    if (isFileImageType(mediaFile)) {
        AsyncImage(
            model = mediaFile,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = if (shouldFill) ContentScale.FillBounds else ContentScale.Fit
        )
    } else {
        if (appSettings.slidePlayer == SlidePlayerTypes.EXOPLAYER.value) {
            val mediaUri = Uri.parse(mediaFile)
            // remember has no key, so the player and its media source are built once, when this
            // slot enters composition, and are reused on every recomposition.
            val exoPlayer = remember {
                ExoPlayer.Builder(context).build().apply {
                    val upstreamFactory = DefaultDataSource.Factory(context)
                    val dataSourceFactory = DefaultDataSource.Factory(context, upstreamFactory)
                    val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mediaUri))
                    this.setMediaSource(mediaSource)
                    // Preparing at build time starts loading at once, so with playWhenReady set
                    // below, playback begins as soon as enough data is buffered.
                    prepare()
                }
            }
            exoPlayer.playWhenReady = true
            exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            // REPEAT_MODE_ONE loops the single clip for as long as this slide stays on screen.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE

            AndroidView(
                factory = {
                    PlayerView(context)
                        .apply {
                            // The controller is hidden and disabled, so no playback controls ever
                            // appear over the signage content.
                            hideController()
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            player = exoPlayer
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Keyed on Unit, so the player is released only when this UseMedia leaves composition,
            // for example after its AnimatedVisibility slot finishes exiting, not on each
            // recomposition.
            DisposableEffect(Unit) {
                onDispose {
                    exoPlayer.release()
                }
            }
        } else {
            val mediaUri = Uri.parse(mediaFile)
            val videoView = remember {
                VideoView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setVideoURI(mediaUri)
                    // The controller is anchored to the VideoView itself and attached before
                    // playback starts.
                    val mediaController = MediaController(context).apply { setAnchorView(this) }
                    setMediaController(mediaController)
                }
            }

            DisposableEffect(Unit) {
                // Playback starts only once the media is prepared.
                videoView.setOnPreparedListener { it.start() }
                // Returning true marks the error as handled, which stops VideoView from showing
                // its default error dialog on screen.
                videoView.setOnErrorListener { _, _, _ -> true }
                onDispose { videoView.stopPlayback() }
            }

            // The factory returns the remembered view rather than building a new one, so the
            // listeners set above apply to the view on screen.
            AndroidView(
                factory = {
                    videoView
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

}

@Composable
fun Slides(playlistVM: PlaylistVM = viewModel()) {
    val appSettings by playlistVM.appPreferences.collectAsState()
    if (playlistVM.offlinePlaylist.isNotEmpty()) {
        val shouldFill = appSettings.slideContent == SlideContentTypes.FILL.value
        if (playlistVM.offlinePlaylist.size == 1) {
            UseMedia(playlistVM.offlinePlaylist[playlistVM.currentIndex].file.absolutePath, shouldFill, playlistVM)
        } else {
            // Two alternating slots so the outgoing and incoming slides can animate at the same time
            Box(Modifier.fillMaxSize()) {
                // Only the slot whose index equals currentIndex is visible. When currentIndex
                // moves from firstIndex to secondIndex, the first slot runs exitTransition while
                // the second runs enterTransition. Each UseMedia is removed, and its player
                // disposed, once its exit ends.
                AnimatedVisibility(
                    visible = playlistVM.currentIndex == playlistVM.firstIndex,
                    modifier = Modifier.fillMaxSize(),
                    enter = playlistVM.enterTransition,
                    exit = playlistVM.exitTransition
                ) {
                    UseMedia(playlistVM.offlinePlaylist[playlistVM.firstIndex].file.absolutePath, shouldFill, playlistVM)
                }
                AnimatedVisibility(
                    visible = playlistVM.currentIndex == playlistVM.secondIndex,
                    modifier = Modifier.fillMaxSize(),
                    enter = playlistVM.enterTransition,
                    exit = playlistVM.exitTransition
                ) {
                    UseMedia(playlistVM.offlinePlaylist[playlistVM.secondIndex].file.absolutePath, shouldFill, playlistVM)
                }
            }
        }
        // Drawn over the slides, one or many
        CloudUSBIndicator(
            appSettings.cloudIconVisibility,
            playlistVM.slideshowMode,
            playlistVM.connection.observeAsState().value ?: ConnectionStatus.UNKNOWN
        )
    } else {
        // Shown only when the offline playlist has no entries; no indicator is drawn in this case.
        Text(text = stringResource(id = R.string.no_slides), color = Color.White)
    }
}

@Composable
fun CloudUSBIndicator(iconVisibility: Boolean, slideshowMode: SlideshowMode, connectionStatus: ConnectionStatus) {
    if (iconVisibility) {
        // For example, CLOUD mode with CONNECTED gives the plain cloud icon, and CLOUD mode with
        // UNKNOWN or any other status gives the no-internet icon. Any mode other than CLOUD gives
        // the USB icon, whatever the connection.
        val indicator = if (slideshowMode == SlideshowMode.CLOUD) {
            if (connectionStatus == ConnectionStatus.CONNECTED) {
                R.drawable.cloud_indicator
            } else {
                R.drawable.cloud_indicator_no_internet
            }
        } else {
            R.drawable.usb_indicator
        }
        // A full-width row with End arrangement pushes the 25 dp icon to the trailing edge, at the
        // top of the space it is given.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Image(
                painter = painterResource(indicator),
                contentDescription = null,
                modifier = Modifier
                    .height(25.dp)
                    .width(25.dp),
            )
        }
    }
}
