/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.telrazo.smartgauge

class PremiumQuickTuneDialogKtExternalSyntheticBackportWithForwarding0
