package com.evridor.apps.digitalsignage.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evridor.apps.digitalsignage.R

private val Montserrat = FontFamily(Font(R.font.montserrat))

/**
 * Body text is white, for the dark screens that draw it without a colour; h2 fits the 40 dp boxes
 * of the device code. body1 is also the default text style that dialogs build their title
 * (subtitle1) and text (body2) on, so those keep the dark colours that dialogs give them.
 */
val Typography = Typography(
    defaultFontFamily = Montserrat,
    h2 = TextStyle(fontWeight = FontWeight.Light, fontSize = 28.sp, letterSpacing = (-0.5).sp),
    subtitle1 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, letterSpacing = 0.15.sp, color = Color.Black.copy(alpha = 0.87f)),
    body1 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, letterSpacing = 0.5.sp, color = Color.White),
    body2 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, letterSpacing = 0.25.sp, color = Color.Black.copy(alpha = 0.6f))
)

/**
 * Alert screens: a large title (h3) and description (h5), instructions in body1.
 */
val AlertTypography = Typography(
    defaultFontFamily = Montserrat,
    h3 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 48.sp),
    h5 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 28.sp),
    body1 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 22.sp)
)

/**
 * The alert styles at about half size, for low-density displays.
 */
val LowDPIAlertTypography = Typography(
    defaultFontFamily = Montserrat,
    h3 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp),
    h5 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp),
    body1 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 11.sp)
)
