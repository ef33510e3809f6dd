package com.PRIDATIA.SMPos;

/**
 * The MTip7 terminal driver. DeviceCommands.runReportOrFallback only tests for this type (an extra
 * "next terminal" notice before the primary terminal's Z report); no descriptor in this tree
 * creates an MTip7 driver, so the test does not match any terminal here.
 */
abstract class MTip7Driver extends DeviceCommands.TerminalDriver {
}
