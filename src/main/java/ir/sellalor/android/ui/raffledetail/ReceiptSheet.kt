/*
 * Shows a sale receipt in a modal sheet and offers several ways to pass it on: an automatic
 * clipboard copy, a text share, an image share, and sending to the buyer by SMS or WhatsApp.
 * ReceiptSheet draws the card and records that drawing into a graphics layer, so the image button
 * can turn exactly that card into a bitmap. shareText builds the plain-text form that the
 * clipboard, the share chooser and sendToBuyer all use, keeping the optional header and footer in
 * the same places as on the card. The revealPhone state is shared by the card and the text
 * actions, so a number the user unmasks on screen is also sent unmasked. DashedDivider draws the
 * separators between the card's sections.
 */
package ir.sellalor.android.ui.raffledetail

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faDateTime
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.intlMobile
import ir.sellalor.android.core.util.maskMobile
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.CallIconButton
import ir.sellalor.android.ui.common.Toasts
import ir.sellalor.android.ui.common.shareImage
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Sale receipt sheet.
 *
 * - The receipt card is captured into a graphics layer for the exported image.
 * - Auto "copy text". SMS / WhatsApp.
 */
@Composable
fun ReceiptSheet(
    receipt: SellResult,
    codeDigits: Int = 0,
    onClose: () -> Unit,
) {
    // Toggled by tapping the phone text; passed to maskMobile on the card and to shareText for the
    // text share and sendToBuyer, so only a number revealed on screen goes out in full.
    var revealPhone by remember { mutableStateOf(false) }
    // True while an image capture coroutine runs; it disables the image button and swaps its label
    // to "..." so a second capture cannot start on top of the first.
    var sharingImage by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current

    // The exported image captures only the receipt card, not the sheet around it.
    val graphicsLayer = rememberGraphicsLayer()

    // Auto-copy the text once when the sheet opens.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the sheet enters composition, not on recomposition;
        // it passes false for revealPhone, so the copied text always carries the masked number.
        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("receipt", shareText(receipt, false, codeDigits))))
        Toasts.success("متن رسید در کلیپ‌بورد کپی شد")
    }

    AppModalSheet(title = "رسید خرید", onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Receipt view
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                modifier = Modifier.drawWithContent {
                    // Each draw pass records the card's content into the layer and then draws that
                    // layer, because recording alone puts nothing on screen; the layer therefore
                    // always holds the latest frame, which toImageBitmap reads later.
                    graphicsLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(graphicsLayer)
                },
            ) {
                // The inner white background makes the exported bitmap opaque white, whatever the
                // theme's surface colour is.
                Column(
                    modifier = Modifier.background(Color.White).padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Custom receipt header (optional). Falls back to plain layout when blank.
                    if (!receipt.receiptHeader.isNullOrBlank()) {
                        Text(
                            receipt.receiptHeader,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Black,
                            color = Color(0xFF111827),
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF0E9F6E), modifier = Modifier.padding(4.dp))
                    Text(receipt.raffleName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
                    Text(faDateTime(receipt.soldAt), style = MaterialTheme.typography.labelSmall, color = Color(0xFF6B7280))

                    DashedDivider(Modifier.padding(vertical = 14.dp))

                    Text(receipt.buyerName, style = MaterialTheme.typography.titleSmall, color = Color(0xFF111827))
                    // Phone: full number on tap + quick call.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Shows the number masked or in full according to revealPhone; each tap
                        // flips it and recomposes this text.
                        Text(
                            maskMobile(receipt.buyerMobile, revealPhone),
                            style = MaterialTheme.typography.labelMedium,
                            color = Color(0xFF6B7280),
                            modifier = Modifier.clickable { revealPhone = !revealPhone }.padding(4.dp),
                        )
                        // The call button gets the raw buyerMobile, not the masked form shown
                        // beside it.
                        CallIconButton(receipt.buyerMobile)
                    }
                    Text("برای نمایش کامل شماره ضربه بزنید", style = MaterialTheme.typography.labelSmall, color = Color(0xFF9CA3AF))

                    DashedDivider(Modifier.padding(vertical = 14.dp))

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each assigned code is converted to Int and then formatted by faCode with
                        // codeDigits, the same call shareText uses, so the card and the text show
                        // codes alike.
                        receipt.assignedCodes.forEach { c ->
                            Text(
                                faCode(c.toInt(), codeDigits),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f), RoundedCornerShape(10.dp))
                                    .padding(horizontal = 12.dp, vertical = 5.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The count comes from the size of the code list, not from a separate field.
                    Text("${faNum(receipt.assignedCodes.size)} کد", style = MaterialTheme.typography.titleSmall, color = Color(0xFF111827))

                    DashedDivider(Modifier.padding(vertical = 14.dp))

                    // Only a null description falls back to the wish line built from raffleName; a
                    // non-null empty string is shown as it is.
                    Text(
                        receipt.description ?: "با آرزوی موفقیت در قرعه‌کشی ${receipt.raffleName}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF6B7280),
                        textAlign = TextAlign.Center,
                    )

                    // Custom receipt footer (optional), centered under the description.
                    if (!receipt.receiptFooter.isNullOrBlank()) {
                        DashedDivider(Modifier.padding(top = 14.dp, bottom = 10.dp))
                        Text(
                            receipt.receiptFooter,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF6B7280),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                AppButton("بستن", onClick = onClose, modifier = Modifier.weight(1f), outlined = true)
                AppButton(
                    "متن",
                    onClick = {
                        // Share the receipt text via the system chooser.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // Reads revealPhone at click time, so the shared text matches whatever
                            // masking the card shows at that moment.
                            putExtra(Intent.EXTRA_TEXT, shareText(receipt, revealPhone, codeDigits))
                        }
                        ctx.startActivity(Intent.createChooser(intent, "اشتراک‌گذاری رسید"))
                    },
                    modifier = Modifier.weight(1f), outlined = true, icon = Icons.Default.Share,
                )
                AppButton(
                    if (sharingImage) "..." else "تصویر",
                    onClick = {
                        sharingImage = true
                        scope.launch {
                            // runCatching covers both the capture and the share call; any failure
                            // only shows an error toast, and the line after it still resets
                            // sharingImage so the button becomes usable again.
                            runCatching {
                                // toImageBitmap suspends while it renders the layer, which holds
                                // the most recent frame recorded by drawWithContent above.
                                val bmp = graphicsLayer.toImageBitmap()
                                shareImage(ctx, bmp.asAndroidBitmap(), receipt.raffleName)
                            }.onFailure { Toasts.error("ساخت تصویر ناموفق بود") }
                            sharingImage = false
                        }
                    },
                    modifier = Modifier.weight(1f), enabled = !sharingImage, icon = Icons.Default.Share,
                )
            }

            // Send to buyer (SMS / WhatsApp) when a phone is present.
            if (!receipt.buyerMobile.isNullOrBlank()) {
                // The SMS and WhatsApp buttons appear only for a non-blank mobile; sendToBuyer
                // itself returns early only on null.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AppButton("پیامک", onClick = { sendToBuyer(receipt, codeDigits, revealPhone, ctx, "sms") }, modifier = Modifier.weight(1f), outlined = true, icon = Icons.Default.Email)
                    AppButton("واتساپ", onClick = { sendToBuyer(receipt, codeDigits, revealPhone, ctx, "whatsapp") }, modifier = Modifier.weight(1f), icon = Icons.AutoMirrored.Filled.Send)
                }
            }
        }
    }
}

/**
 * Builds the receipt as plain text: optional header, fixed title and rule, raffle, buyer, optional
 * mobile, count, codes line, date, optional description, closing rule, then optional footer.
 */
private fun shareText(r: SellResult, revealPhone: Boolean, codeDigits: Int): String {
    // The template value only changes how several codes are laid out; it has no effect on a single
    // code.
    val vertical = r.receiptTemplate == "vertical"
    // Worked example: for one code, codesLine is a single "your code" line; for codes 12 and 7
    // with the vertical template, each code sits on its own bulleted line; otherwise the codes are
    // joined on one line with the Persian comma. An empty list falls to the last branch and gives
    // the label with nothing after it.
    val codesLine = when {
        r.assignedCodes.size == 1 -> "\uD83D\uDCCB کد قرعه‌کشی شما: ${faCode(r.assignedCodes[0].toInt(), codeDigits)}"
        vertical -> "\uD83D\uDCCB کدها:\n" + r.assignedCodes.joinToString("\n") { "▫️ ${faCode(it.toInt(), codeDigits)}" }
        else -> "\uD83D\uDCCB کدها: " + r.assignedCodes.joinToString("، ") { faCode(it.toInt(), codeDigits) }
    }
    return buildString {
        // Optional custom header block, at the top as on the receipt card.
        if (!r.receiptHeader.isNullOrBlank()) {
            append(r.receiptHeader).append('\n')
        }
        append("\uD83C\uDFAB فاکتور خرید کد قرعه‌کشی\n━━━━━━━━━━━━━━\n")
        append("\uD83D\uDCCC دوره: ${r.raffleName}\n")
        append("\uD83D\uDC64 نام | نیت: ${r.buyerName}\n")
        // The mobile line is left out entirely when the number is null or blank, instead of
        // showing an empty value.
        if(!r.buyerMobile.isNullOrBlank()) append("\uD83D\uDCF1 موبایل: ${maskMobile(r.buyerMobile, revealPhone)}\n")
        append("\uD83D\uDD22 تعداد: ${faNum(r.assignedCodes.size)} کد\n$codesLine\n")
        append("\uD83D\uDCC5 ${faDateTime(r.soldAt)}\n")
        // Unlike the card, the text has no fallback wish line; a null description simply drops
        // this line.
        r.description?.let { append("\uD83D\uDCDD $it\n") }
        // The closing rule has no trailing newline, so the footer adds its own leading newline and
        // the text ends without a blank line.
        append("━━━━━━━━━━━━━━")
        // Optional custom footer block.
        if (!r.receiptFooter.isNullOrBlank()) {
            append('\n').append(r.receiptFooter)
        }
    }
}

/** Sends receipt text via SMS or WhatsApp. */
private fun sendToBuyer(r: SellResult, codeDigits: Int, revealPhone: Boolean, ctx: Context, channel: String) {
    // A null mobile ends the call silently; a blank one continues, though the sheet hides these
    // buttons in that case.
    val mobile = r.buyerMobile ?: return
    val text = shareText(r, revealPhone, codeDigits)
    runCatching {
        when (channel) {
            "whatsapp" -> {
                // Builds a wa.me link from intlMobile and the URL-encoded text; setPackage limits
                // the intent to the WhatsApp app, so startActivity throws when that app is absent
                // and the failure branch below takes over.
                val url = "https://wa.me/${intlMobile(mobile)}?text=${Uri.encode(text)}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { setPackage("com.whatsapp") }
                ctx.startActivity(intent)
            }
            else -> {
                // The smsto URI sets the recipient and the sms_body extra prefills the message for
                // SMS apps that read it.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$mobile")).apply {
                    putExtra("sms_body", text)
                }
                ctx.startActivity(intent)
            }
        }
    }.onFailure {
        // WhatsApp not installed → fall back to its web URL; SMS → error toast.
        if (channel == "whatsapp") {
            // Retries the same link without a package, so any handler of the https URL, such as a
            // browser, can open it; only if this also fails is the error toast shown.
            runCatching {
                val url = "https://wa.me/${intlMobile(mobile)}?text=${Uri.encode(text)}"
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }.onFailure { Toasts.error("اپلیکیشن مناسب برای ارسال پیدا نشد") }
        } else Toasts.error("اپلیکیشن مناسب برای ارسال پیدا نشد")
    }
}

@Composable
private fun DashedDivider(modifier: Modifier = Modifier) {
    // The canvas is 1dp tall and fills the width; the line is drawn at y = 0 with a stroke of 2
    // pixels.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // Worked example: at density 2.5 both dash and gap are 15px; on a 100px width, dashes
        // cover 0–15, 30–45, 60–75 and 90–100, the last one cut short by min so it never runs past
        // the edge.
        val dash = 6.dp.toPx(); val gap = 6.dp.toPx()
        var x = 0f
        val w = size.width
        while (x < w) {
            drawLine(Color(0xFFCBD5E1), Offset(x, 0f), Offset(min(x + dash, w), 0f), strokeWidth = 2f)
            x += dash + gap
        }
    }
}
