package com.evridor.apps.digitalsignage.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evridor.apps.digitalsignage.R

private val Montserrat = FontFamily(Font(R.font.montserrat))

val Typography = Typography(defaultFontFamily = Montserrat)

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
