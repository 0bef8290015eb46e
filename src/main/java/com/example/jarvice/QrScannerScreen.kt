/*
 * Launches the zxing scan activity for QR codes only, with the beep off, the first time the
 * composable enters composition, and maps its result to one of the two callbacks.
 */
package com.example.jarvice

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Opens the camera scanner for a QR code as soon as it is shown: the code's text goes to
 * [onResult], a cancelled scan to [onClose].
 */
@Composable
fun QrScannerScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // A cancelled scan comes back with null contents, which routes it to onClose.
        if (contents == null) onClose() else onResult(contents)
    }
    // Keyed on Unit, so recomposition doesn't relaunch the scanner; only leaving composition and
    // coming back opens it again.
    LaunchedEffect(Unit) {
        launcher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Наведите камеру на QR-код")
                .setBeepEnabled(false)
        )
    }
}
