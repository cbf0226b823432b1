package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.mibkit.events.DecompressEvent

/**
 * A DecompressEvent of an issue imported by the import wizard: on completion a new product is
 * built from the decompressed folder.
 */
class ImportWizardDecompressEvent : DecompressEvent()
