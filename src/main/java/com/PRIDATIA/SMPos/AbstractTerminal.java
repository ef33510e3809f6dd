package com.PRIDATIA.SMPos;

/**
 * Declares no members, and VerifoneTerminal extends TerminalController.Terminal, not this class.
 */
public abstract class AbstractTerminal{}
