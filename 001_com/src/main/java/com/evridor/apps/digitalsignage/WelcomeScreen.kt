/*
 * Draws the device's welcome and registration screen, the offline USB instructions and the USB
 * import status indicators, all as Compose UI. WelcomeScreen is the entry point. It picks
 * background art and layout from the current orientation and passes the registration and
 * connection status down to RegistrationUI. Only when the device is connected and its registration
 * is pending does it also place the QR code and device-code boxes. Below that card it shows either
 * the USB-mode instructions or a storage-permission prompt, depending on a permission flag that is
 * checked again on every resume. RemovableStorageUI reads its state separately from USBState
 * flows, and the test helpers at the end supply fixed data for previews.
 */
package com.evridor.apps.digitalsignage

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.ui.theme.ButtonFocusBorder
import com.evridor.apps.digitalsignage.ui.theme.DSRed
import com.evridor.apps.digitalsignage.ui.theme.DigitalSignageTheme
import com.evridor.apps.digitalsignage.ui.theme.Grey0
import com.evridor.apps.digitalsignage.ui.theme.Grey3
import com.evridor.apps.digitalsignage.ui.theme.Shapes
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import com.evridor.apps.digitalsignage.util.USBState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

const val TAG = "DigitalSignage"

const val DS_LINK = "https://portal.example"

/**
 * Reads the current context's display density on every call, so it follows configuration changes.
 * For example, a density of 1.0 returns true, while 1.5 or 2.0 return false. Several composables
 * call it to pick smaller typography and sizes.
 */
@Composable
fun isLowDensityDevice(): Boolean {
    val context = LocalContext.current

    // Get the display metrics
    val displayMetrics = context.resources.displayMetrics
    return displayMetrics.density < 1.5
}

/**
 * Subtracts 4 from the requested size on low-density displays, so 16 becomes 12. Callers convert
 * the result to sp.
 */
@Composable
fun fontSizeForLowDensityDevice(defaultFontSize: Int): Int {
    return if (isLowDensityDevice()) defaultFontSize - 4 else defaultFontSize
}

/**
 * The caller supplies the QR bitmap and both status values. The screen itself derives orientation,
 * density and storage access, and recomposes when its inputs or the remembered permission flag
 * change.
 */
@Composable
fun WelcomeScreen(
    regStatus: RegStatus,
    connectionStatus: ConnectionStatus,
    qrBitmap: Bitmap
) {
    val configuration = LocalConfiguration.current
    val isLowDensityDevice = isLowDensityDevice()
    // Orientation drives the background image, the logo variant, the width of the instruction
    // column and where the QR block goes.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val backgroundImage: Painter = if (isLandscape) {
        painterResource(R.drawable.landscape_background)
    } else {
        painterResource(R.drawable.portrait_background)
    }

    val clearDigitalIcon: Painter = if (isLandscape) {
        painterResource(R.drawable.clear_digital_icon_with_bg)
    } else {
        painterResource(R.drawable.clear_digital_icon)
    }
    // Runtime permission state for READ_EXTERNAL_STORAGE. It is only consulted below API 30 (R).
    // From R onward, all-files access is queried instead.
    val storagePermissionState =
        rememberPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE)
    // The initial value is computed once and survives recomposition. Without the ON_RESUME refresh
    // below, a grant made on another screen would not show until the composable was recreated.
    var hasPermission by remember {
        mutableStateOf(
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Environment.isExternalStorageManager()
                else -> storagePermissionState.status.isGranted
            }
        )
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {

        Image(
            painter = backgroundImage,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // SpaceBetween keeps the logo at the top and the USB or permission panel at the bottom.
        // Vertical scrolling lets the whole stack be reached when it is taller than the screen, as
        // in portrait on small displays.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
                .verticalScroll(rememberScrollState()), // Enable scrolling
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo takes 30% of the column width and is pinned to the start edge, even though
            // the column centres its other children.
            Image(
                painter = clearDigitalIcon, contentDescription = null, modifier = Modifier
                    .fillMaxWidth(0.3F)
                    .align(Alignment.Start)
            )
            // White card at 90% width that holds the heading, the registration steps and, when
            // shown, the QR block.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .background(Color.White)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heading drops from h1 to h2 on low-density displays.
                Text(
                    modifier = Modifier
                        .padding(bottom = 18.dp),
                    text = stringResource(id = R.string.welcome),
                    color = Grey3,
                    style = if (isLowDensityDevice) MaterialTheme.typography.h2 else MaterialTheme.typography.h1
                )
                // In landscape this row places the registration steps and the QR block side by
                // side. In portrait it holds only the steps.
                Row(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {

                    // In landscape the steps take 70% of the row width, leaving the remaining 30%
                    // for the QR block. In portrait they take the full width, and the QR block is
                    // drawn under the row instead.
                    Column(
                        modifier = Modifier.fillMaxWidth(fraction = if (isLandscape) 0.7f else 1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        RegistrationUI(
                            regStatus = regStatus,
                            connectionStatus = connectionStatus,
                            lowDensityDevice = isLowDensityDevice,
                        )
                        if (isLandscape) {
                            // Extra gap before the QR code in landscape
                            Spacer(modifier = Modifier.padding(5.dp))
                        }
                    }
                    // Landscape placement of the QR block, beside the steps.
                    if (isDeviceConnectedAndStatusPending(connectionStatus, regStatus) && isLandscape) {
                        QrAndDeviceCodeUi(
                            isLowDensityDevice,
                            qrBitmap,
                            regStatus,
                            connectionStatus
                        )
                    }
                }
                // Portrait placement of the QR block, below the steps row. This condition and the
                // landscape one differ only in isLandscape, so at most one of the two is drawn.
                if (isDeviceConnectedAndStatusPending(
                        connectionStatus,
                        regStatus
                    ) && !isLandscape) {
                    QrAndDeviceCodeUi(
                        isLowDensityDevice,
                        qrBitmap,
                        regStatus,
                        connectionStatus
                    )
                }
            }
            // Re-evaluates storage access each time the lifecycle resumes. This includes returning
            // from the system all-files-access settings screen opened by StoragePermission, so the
            // panel below switches without a restart.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                hasPermission =
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                        Environment.isExternalStorageManager()
                    } else {
                        storagePermissionState.status.isGranted
                    }
            }
            // With storage access the USB-mode instructions are shown. Without it, a prompt to
            // grant access takes their place.
            if (hasPermission) {
                OfflineUsbModeInstructions()
            } else {
                StoragePermission(storagePermissionState)
            }
        }
    }
}

/**
 * True only for the CONNECTED status combined with a PENDING registration. Every other combination
 * hides the QR block.
 */
private fun isDeviceConnectedAndStatusPending(
    connectionStatus: ConnectionStatus,
    regStatus: RegStatus
) = connectionStatus == ConnectionStatus.CONNECTED && regStatus is RegStatus.PENDING

/**
 * Stacks the QR image, the per-character device code and a note about the code refreshing.
 */
@Composable
private fun QrAndDeviceCodeUi(
    isLowDensityDevice: Boolean,
    qrBitmap: Bitmap,
    regStatus: RegStatus,
    connectionStatus: ConnectionStatus
) {
    // On low-density displays the block is limited to 55% of the available width. Otherwise it is
    // sized by its content, where the QR image fills whatever width the parent allows.
    Column(
        modifier = if (isLowDensityDevice) Modifier.fillMaxWidth(fraction = 0.55f) else Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // fillMaxWidth scales the bitmap to the column width, so the QR's on-screen size follows
        // the layout rather than the bitmap's pixel size.
        Image(
            bitmap = qrBitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
        )
        DeviceID(
            regStatus = regStatus,
            connectionStatus = connectionStatus
        )
        // The note uses the smaller overline style on low-density displays and caption otherwise.
        Text(
            modifier = Modifier,
            text = stringResource(id = R.string.code_refresh_message),
            color = Grey3,
            style = if (isLowDensityDevice) {
                MaterialTheme.typography.overline
            } else {
                MaterialTheme.typography.caption
            }
        )
    }
}

/**
 * Black rounded panel at 90% width with a USB icon, a title, a description and three numbered
 * steps. Every text size passes through fontSizeForLowDensityDevice.
 */
@Composable
fun OfflineUsbModeInstructions() {

    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Box(
            Modifier
                .background(Color.Black, RoundedCornerShape(8.dp))
                .fillMaxWidth(.9f),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(vertical = 18.dp, horizontal = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Because the padding comes after size, the 16 dp end padding sits inside the 32
                // dp box. That leaves 16 dp for the drawn icon.
                Image(
                    painter = painterResource(id = R.drawable.usb_indicator_new),
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .padding(end = 16.dp),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.offline_usb_mode),
                        fontSize = fontSizeForLowDensityDevice(16).sp,
                        fontWeight = FontWeight.W600
                    )
                    Text(
                        modifier = Modifier,
                        text = stringResource(
                            id = R.string.offline_usb_mode_description
                        ),
                        color = Color(0xFFBDBDBD),
                        fontSize = fontSizeForLowDensityDevice(16).sp,
                        fontWeight = FontWeight.W600
                    )
                    // The numbered steps are indented 15 dp on each side relative to the title and
                    // description.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.padding(horizontal = 15.dp)
                    ) {
                        // Each step pairs a number string with a description string, so reordering
                        // or adding steps only means changing these resource pairs.
                        UsbModeStepsText(
                            R.string.number1,
                            R.string.offline_usb_mode_step1
                        )

                        UsbModeStepsText(
                            R.string.number2,
                            R.string.offline_usb_mode_step2
                        )
                        UsbModeStepsText(
                            R.string.number3,
                            R.string.offline_usb_mode_step3
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one numbered line: the number with a 5 dp end gap, then the description top-aligned beside
 * it, so wrapped descriptions stay level with the number.
 */
@Composable
fun UsbModeStepsText(
    numberResId: Int,
    descriptionResId: Int,
) {
    Row(
        modifier = Modifier.padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            modifier = Modifier
                .padding(end = 5.dp),
            text = stringResource(id = numberResId),
            color = Color(0xFFBDBDBD),
            fontSize = fontSizeForLowDensityDevice(16).sp,
            fontWeight = FontWeight.W600
        )
        Text(
            text = stringResource(id = descriptionResId),
            color = Color(0xFFBDBDBD),
            fontSize = fontSizeForLowDensityDevice(16).sp,
            fontWeight = FontWeight.W600
        )
    }
}

/**
 * Panel asking for storage access. Its button branches on API level because all-files access and
 * the legacy runtime permission are granted through different system paths.
 */
@Composable
fun StoragePermission(storagePermissionState: PermissionState) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .background(Color.Black, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(vertical = 20.dp, horizontal = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.usb_indicator_new),
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .padding(end = 10.dp),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.grant_storage_permission_description),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W600
                    )
                    // Fixed 400 dp width. FocusableButton adds a focus-dependent border so the
                    // button stays visible during key navigation.
                    FocusableButton(
                        stringResource(R.string.grant_storage_permission),
                        width = 400.dp
                    ) {
                        // From Android 11 on, all-files access is granted in the system settings
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val settingsIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                            // The package URI makes the settings screen open directly on this
                            // app's entry rather than on the general list.
                            settingsIntent.data = Uri.parse("package:${context.packageName}")
                            context.startActivity(settingsIntent)
                        } else {
                            // Below API 30 the runtime permission dialog is shown through the
                            // accompanist PermissionState.
                            storagePermissionState.launchPermissionRequest()
                        }
                    }
                }
            }
        }

    }
}

/**
 * Collects five USBState flows as Compose state, so any emission recomposes this indicator block.
 */
@Composable
fun RemovableStorageUI(usbState: USBState) {
    val usbConnected by usbState.usbConnected.collectAsState()
    val usbMounted by usbState.usbMediaMounted.collectAsState()
    val fileCopying by usbState.fileBeingCopied.collectAsState()
    val usbError by usbState.error.collectAsState()
    val finished by usbState.processingDone.collectAsState()
    val context = LocalContext.current

    // Mounted media shows progress or completion. Connected but unmounted media shows the detected
    // state. When nothing is connected, only a possible error is shown.
    if (usbConnected) {
        if (usbMounted) {
            // A blank name means no file is being copied, so the copying indicator is hidden.
            if (fileCopying.isNotBlank()) {
                StatusIndicator(
                    R.drawable.usb_importing,
                    false
                ) {
                    Text(context.getString(R.string.copying_file, fileCopying), color = Color.White)
                }
            }
            // Checked independently of the copying check, so both indicators can be on screen at
            // once if a file name is still set when processing finishes.
            if (finished) {
                StatusIndicator(R.drawable.usb_import_done, false) { UsbContentDoneLabel() }
            }
        } else {
            StatusIndicator(R.drawable.usb_detected, false) { UsbDetectedLabel() }
        }
    }
    // The error is shown whatever the connection and mount state, whenever the message is not
    // blank.
    if (usbError.isNotBlank()) {
        StatusIndicator(R.drawable.error, false) {
            Text(usbError, color = Color.White)
        }
    }
}

/**
 * Picks the body text from the two statuses. A CONNECTED device gets one view per registration
 * state, with the four-step guide for PENDING. Any other connection status shows the
 * registration-error message.
 */
@Composable
fun RegistrationUI(
    regStatus: RegStatus,
    connectionStatus: ConnectionStatus,
    lowDensityDevice: Boolean,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val context = LocalContext.current

        // Every non-CONNECTED status falls through to the same error text used for
        // RegStatus.ERROR.
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            when (regStatus) {
                is RegStatus.PENDING ->
                {
                    // Builds step 1's text so that only the portal address inside it is bold, 16
                    // sp and tagged for clicks.
                    val step1Link = buildAnnotatedString {
                        // The address with its scheme removed is substituted into the
                        // step1_description format string. The same stripped form is searched for
                        // below to locate the span.
                        val linkText = context.getString(R.string.step1_description, DS_LINK.removePrefix("https://"))
                        // Apply style to the entire text
                        withStyle(
                            style = androidx.compose.ui.text.SpanStyle(
                                color = Grey3,
                            )
                        ) {
                            append(linkText)
                        }
                        // For example, if the formatted text is "Go to XXXXX now" and the stripped
                        // address is 5 characters at index 6, the span covers indices 6 to 11.
                        val start = linkText.indexOf(DS_LINK.removePrefix("https://"))
                        val end = start + DS_LINK.removePrefix("https://").length
                        addStyle(
                            SpanStyle(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            ), start, end
                        )
                        // The annotation carries the full address, scheme included, under the tag
                        // "urlLink". The click handler looks up that same tag.
                        addStringAnnotation(
                            tag = "urlLink",
                            annotation = DS_LINK,
                            start = start,
                            end = end
                        )
                    }

                    // These strings are read with context.getString rather than stringResource.
                    // Both return the same resource text here.
                    val step1 = context.getString(R.string.step1)
                    val step2 = context.getString(R.string.step2)
                    val step3 = context.getString(R.string.step3)
                    val step4 = context.getString(R.string.step4)
                    val step2Description = context.getString(R.string.step2_description)
                    val step3Description1 = context.getString(R.string.step3_description1)
                    val step3Description2 = context.getString(R.string.step3_description2)
                    val step4Description = context.getString(R.string.step4_description)


                    // The bottom gap under step 1 shrinks from 18 dp to 12 dp on low-density
                    // displays.
                    Row(
                        modifier = Modifier.padding(bottom = if (lowDensityDevice) 12.dp else 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        StepsTextWidget(step1)

                        // On a tap, the handler asks for "urlLink" annotations covering the tapped
                        // character offset. If there is one, it opens the annotation's full
                        // address with an ACTION_VIEW intent. Taps outside the span find no
                        // annotation and do nothing.
                        ClickableText(
                            text = step1Link, style = if (lowDensityDevice) {
                                MaterialTheme.typography.body2
                            } else {
                                MaterialTheme.typography.body1
                            },
                            onClick = { offset ->
                                step1Link.getStringAnnotations(
                                    tag = "urlLink",
                                    start = offset,
                                    end = offset
                                )
                                    .firstOrNull()?.let { annotation ->
                                        // Handle the click action here
                                        val intent =
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(annotation.item)
                                            )
                                        context.startActivity(intent)
                                    }
                            }
                        )
                    }
                    Row(
                        modifier = Modifier.padding(bottom = 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        StepsTextWidget(step2)
                        Text(
                            text = step2Description,
                            color = Grey3,
                            style = if (lowDensityDevice) {
                                MaterialTheme.typography.body2
                            } else {
                                MaterialTheme.typography.body1
                            }
                        )
                    }

                    Row(
                        modifier = Modifier.padding(bottom = 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        StepsTextWidget(step3)
                        // Step 3's text is description part 1, a space, an inline icon, a space,
                        // then part 2.
                        val message = buildAnnotatedString {


                            append(step3Description1)

                            append(" ")
                            withStyle(
                                SpanStyle(
                                    fontSize = 16.sp,
                                )
                            ) {
                                // The "deviceIcon" id must match the key in inlineContent below,
                                // or the placeholder is not replaced by the icon. "[icon]" is the
                                // alternate text stored for it.
                                appendInlineContent("deviceIcon", "[icon]")
                            }

                            append(" ")

                            append(step3Description2)

                        }

                        // Reserves a 24 × 24 sp box, vertically centred on the text line, and
                        // draws the drop-down arrow icon inside it.
                        val inlineContent = mapOf(
                            "deviceIcon" to InlineTextContent(
                                Placeholder(
                                    width = 24.sp,
                                    height = 24.sp,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                                )
                            ) {
                                Icon(Icons.Default.ArrowDropDown, contentDescription = "Icon")
                            }
                        )

                        // Passing inlineContent is what turns the placeholder into the icon when
                        // the text is drawn.
                        Text(
                            text = message,
                            inlineContent = inlineContent,
                            color = Grey3
                        )
                    }

                    Row(
                        modifier = Modifier.padding(bottom = 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        StepsTextWidget(step4)
                        Text(
                            text = step4Description,
                            color = Grey3,
                            style = if (lowDensityDevice) {
                                MaterialTheme.typography.body2
                            } else {
                                MaterialTheme.typography.body1
                            }
                        )
                    }
                }
                is RegStatus.UNREGISTERED ->
                    Text(
                        text = stringResource(id = R.string.device_unregistered),
                        color = Grey3,
                        style = MaterialTheme.typography.body1
                    )
                is RegStatus.VERIFYING -> Text(
                    text = stringResource(id = R.string.verifying_registration),
                    color = Grey3,
                    style = MaterialTheme.typography.body1
                )
                is RegStatus.ERROR -> Text(
                    text = stringResource(id = R.string.error_during_registration),
                    color = Grey3,
                    style = MaterialTheme.typography.body1
                )
                is RegStatus.REGISTERED -> Text(
                    text = stringResource(id = R.string.registered),
                    color = Grey3,
                    style = MaterialTheme.typography.body1
                )
            }
        } else {
            Text(
                text = stringResource(id = R.string.error_during_registration),
                color = Grey3,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

/**
 * Bold 16 sp step label with a 16 dp end gap, built by copying body1 so its other attributes are
 * kept.
 */
@Composable
private fun StepsTextWidget(stepTextField: String) {
    val modifiedTextStyle = MaterialTheme.typography.body1.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        modifier = Modifier.padding(end = 16.dp),
        text = stepTextField,
        color = Grey3,
        style = modifiedTextStyle,
    )
}

/**
 * Shows the device code one character per rounded box. The code is taken from the PENDING status
 * only while the device is connected.
 */
@Composable
fun DeviceID(regStatus: RegStatus, connectionStatus: ConnectionStatus) {
    val isLowDensityDevice = isLowDensityDevice()
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // Low density in portrait gives 40 dp boxes, low density in landscape gives 25 dp, and every
    // other case gives 40 dp.
    val boxSize = if (isLowDensityDevice && isPortrait) 40.dp else
        if (isLowDensityDevice) 25.dp else 40.dp
    // In any other state the code is "----", which draws four boxes each showing a dash.
    val deviceId: String =
        if (regStatus is RegStatus.PENDING && connectionStatus == ConnectionStatus.CONNECTED) {
            regStatus.deviceId
        } else {
            "----"
        }
    // Horizontal scrolling keeps long codes reachable instead of clipping them.
    Row(
        modifier = Modifier
            .padding(top = 2.dp, bottom = 2.dp)
            .horizontalScroll(rememberScrollState()), // Enable scrolling
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // For "1234" this draws four boxes. Boxes from index 1 onward get a 12 dp start gap, so
        // none appears before the first box.
        deviceId.indices.forEach { index ->
            val modifier = if (index > 0) {
                Modifier.padding(start = 12.dp)
            } else Modifier
            Box(
                modifier = modifier
                    .size(boxSize)
                    .background(Grey0, RoundedCornerShape(5)),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = deviceId[index].toString(),
                    modifier = Modifier.align(Alignment.Center),
                    color = Grey3,
                    style = if (isLowDensityDevice) MaterialTheme.typography.body1 else MaterialTheme.typography.h2,
                )
            }
        }
    }
}

/**
 * Button whose border colour is remembered state. It switches to ButtonFocusBorder while focused
 * and back to DSRed when focus leaves, so key-driven focus is visible.
 */
@Composable
fun FocusableButton(text: String, width: Dp, onClick: () -> Unit) {

    var buttonBorderColor: Color by remember { mutableStateOf(DSRed) }

    // Button returns Unit, so this return only ends the function.
    return Button(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .onFocusChanged { state ->
                buttonBorderColor = if (state.isFocused) ButtonFocusBorder else DSRed
            },
        border = BorderStroke(2.dp, buttonBorderColor),
        shape = Shapes.small
    ) { Text(text = text) }
}

/**
 * TV 1080p preview of a connected device with pending code "1234", which shows the landscape
 * layout with the QR block beside the steps.
 */
@Composable
@Preview(
    device = Devices.TV_1080p, showBackground = true,
    backgroundColor = 0x000000,
)
fun DefaultPreview() {
    DigitalSignageTheme {
        WelcomeScreen(
            regStatus = RegStatus.PENDING("1234"),
            connectionStatus = ConnectionStatus.CONNECTED,
            qrBitmap = getTestBitmap(),
        )
    }
}

/**
 * Phone preview with the same data, which shows the portrait layout with the QR block below the
 * steps.
 */
@Composable
@Preview(device = Devices.PIXEL_4, showBackground = true, backgroundColor = 0xFFFFFF)
fun PortraitPreview() {
    DigitalSignageTheme {
        WelcomeScreen(
            regStatus = RegStatus.PENDING("1234"),
            connectionStatus = ConnectionStatus.CONNECTED,
            qrBitmap = getTestBitmap(),
        )
    }
}

/**
 * Creates a 216 × 216 ARGB bitmap for previews: a white fill with a red circle of radius 50
 * centred at (108, 108).
 */
fun getTestBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888)
    // The Compose Canvas wraps the bitmap's image view, so the drawing calls below write into the
    // returned bitmap's pixels.
    val canvas = Canvas(bitmap.asImageBitmap())
    val paint = Paint().apply {
        color = Color.White
    }
    canvas.drawRect(0F, 0F, 216F, 216F, paint)

    paint.color = Color.Red
    val centerX = 216F / 2f
    val centerY = 216F / 2f
    val radius = 50f
    canvas.drawCircle(Offset(centerX, centerY), radius, paint)
    return bitmap
}

/**
 * Fixed-value USBState for previews. Each getter returns a new flow on every access. With
 * usbConnected false and a blank error, RemovableStorageUI draws nothing for this state, even
 * though a file name is set.
 */
fun getTestUsbState() : USBState {
    return object : USBState {
        override val usbConnected: StateFlow<Boolean> get() = MutableStateFlow(false)
        override val usbMediaMounted: StateFlow<Boolean> get() = MutableStateFlow(false)
        override val fileBeingCopied: StateFlow<String> get() = MutableStateFlow("filename")
        override val error: StateFlow<String> get() = MutableStateFlow("")
        override val progress: StateFlow<Int> get() = MutableStateFlow(1)
        override val numFilesToCopy: StateFlow<Int> get() = MutableStateFlow(3)
        override val mediaFiles: StateFlow<Array<File>> get() = MutableStateFlow(arrayOf())
        override val processingDone: StateFlow<Boolean> get() = MutableStateFlow(false)
    }
}
