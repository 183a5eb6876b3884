/*
 * Encodes SessionCodes.qrPayload(code) into a ZXing bit matrix and paints it on a Compose canvas:
 * a white fill first, then an Ink square for each set module.
 */
package app.zalvoro.finder.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zalvoro.finder.logic.SessionCodes
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR for a session code, drawn on a white 220dp square.
 */
@Composable
fun SessionQr(code: String, modifier: Modifier = Modifier) {
  // Keyed on code, so the encoding reruns only when the code changes, not on each recomposition.
  val matrix = remember(code) {
    QRCodeWriter().encode(SessionCodes.qrPayload(code), BarcodeFormat.QR_CODE, 0, 0)
  }
  Canvas(modifier.size(220.dp)) {
    val n = matrix.width
    // Fits the matrix width into the canvas's shorter side and treats the matrix as square; for
    // example, 660px over 33 modules gives 20px cells.
    val cell = size.minDimension / n
    drawRect(Color.White, size = size)
    for (y in 0 until matrix.height) {
      for (x in 0 until n) {
        if (matrix[x, y]) {
          drawRect(
            Ink,
            topLeft = Offset(x * cell, y * cell),
            size = Size(cell + 0.6f, cell + 0.6f) // slightly larger than a cell, so neighbouring cells overlap
          )
        }
      }
    }
  }
}
