/*
 * Four output choices: PDF or video, each either saved or shared.
 */
package ir.sellalor.android.ui.raffledetail

internal enum class BuildKind {
  PdfSave,
  PdfShare,
  VideoSave,
  VideoShare,
}
