package ir.sellalor.android.data.model

// ══════════════════════════════════════════════════════════════
//  CODE STATUS ENGINE
// ══════════════════════════════════════════════════════════════

enum class CodeStatus { Free, Reserved, Sold }
