package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MutedGray
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TacticalRed

/**
 * Top-level vals are created once, so every composition receives the same lambda instance instead
 * of a new one. This one draws nothing and fills a slot with no visible content.
 */
private val placeholderLambda1: @Composable () -> Unit = { }

/**
 * The RowScope receiver lets this be passed directly as the content of Material3 buttons, whose
 * content slot is typed RowScope.() -> Unit.
 */
private val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK", color = NeonCyan, fontFamily = FontFamily.Monospace) }

/**
 * Bold at 12.sp makes this label stand apart from the 10.sp button labels below.
 */
private val disconnectButtonLabel: @Composable RowScope.() -> Unit = { Text("ROZŁĄCZ", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val noDevicesHint: @Composable () -> Unit = { Text("Brak urządzeń w pobliżu. Uruchom 'SKANUJ BLE'.", color = MutedGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val radioModelTitle: @Composable () -> Unit = { Text("VR-N76/BENSHI", color = NeonGreen, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }

private val pairedLabel: @Composable () -> Unit = { Text("SPAROWANE", color = MutedGray, fontSize = 8.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }

private val macAddressHint: @Composable () -> Unit = { Text("Adres MAC radia BLE (np. VGC VR-N76)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val deviceNameLabel: @Composable () -> Unit = { Text("Nazwa urządzenia BLE", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val aprsPathLabel: @Composable () -> Unit = { Text("Ścieżka APRS RF (Digipath)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val placeholderLambda2: @Composable () -> Unit = { }

private val placeholderLambda3: @Composable () -> Unit = { }

/**
 * This has the same text and style as aprsPathLabel, but it is a separate instance, so editing one
 * does not change the other.
 */
private val aprsPathCaption: @Composable () -> Unit = { Text("Ścieżka APRS RF (Digipath)", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val tone1200Label: @Composable RowScope.() -> Unit = { Text("1200 Hz", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val tone2200Label: @Composable RowScope.() -> Unit = { Text("2200 Hz", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val preambleLabel: @Composable RowScope.() -> Unit = { Text("Preambuła", fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val testFrameLabel: @Composable RowScope.() -> Unit = { Text("Ramka test", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 10.sp) }

private val placeholderLambda4: @Composable () -> Unit = { }

private val portLabel: @Composable () -> Unit = { Text("Port", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

private val decrementLabel: @Composable () -> Unit = { Text("-", color = NeonCyan, fontWeight = FontWeight.Bold, fontSize = 20.sp) }

private val incrementLabel: @Composable () -> Unit = { Text("+", color = NeonCyan, fontWeight = FontWeight.Bold, fontSize = 20.sp) }

/**
 * The content description is the text a screen reader speaks for this icon-only control. Keep it
 * in the same language as the visible UI.
 */
private val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Udostępnij plik", Modifier.size(18.dp), tint = NeonCyan) }

private val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Skasuj plik", Modifier.size(18.dp), tint = TacticalRed) }

private val serverUrlLabel: @Composable () -> Unit = { Text("http://demo.traccar.org:5055", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val minus10Label: @Composable () -> Unit = { Text("-10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val metersUnitLabel: @Composable () -> Unit = { Text("m", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val plus10Label: @Composable () -> Unit = { Text("+10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

/**
 * This has the same text and style as minus10Label. The second copy lets each stepper row change
 * its styling on its own.
 */
private val minus10Label2: @Composable () -> Unit = { Text("-10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val secondsUnitLabel: @Composable () -> Unit = { Text("s", color = MutedGray, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }

private val plus10Label2: @Composable () -> Unit = { Text("+10", color = NeonCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }

private val moreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menu stacji", Modifier.size(18.dp), tint = MutedGray) }

/**
 * With no size modifier, this icon is drawn at its default size rather than the 18.dp used by
 * moreIcon.
 */
private val moreIconSmall: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Menu stacji", tint = MutedGray) }

private val resetButtonLabel: @Composable RowScope.() -> Unit = { Text("RESET", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 13.sp) }
