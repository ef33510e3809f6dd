package com.PRIDATIA.SMPos;

/**
 * Declares no members, and VerifoneTerminal extends DeviceCommands.TerminalDriver, not this class.
 */
public abstract class AbstractTerminal{}
