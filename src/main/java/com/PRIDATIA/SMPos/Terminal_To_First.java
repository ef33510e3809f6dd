/*
 * A payment-terminal driver that first checks that AppContext.sessionState is set. It then
 * forwards each operation to the terminal returned by DeviceCommands.getTerminal((byte) 12, (byte)
 * 0). Without a session, operations throw an e_nodevice error and supports returns false.
 * createMenuItem registers it as handler 17 with no port, network or print mode, and getDriver
 * creates a new instance on each call.
 */
package com.PRIDATIA.SMPos;

class Terminal_To_First extends DeviceCommands.TerminalDriver
{
    /**
     * Handler flags show the driver needs no port or network, is not exclusive, is enabled, and
     * uses merchants with "1" as the default name.
     */
    static final AppContext.DeviceHandler createMenuItem()
    {
        return (new AppContext.DeviceHandler(17, AppContext.getResourceString(R.string.cl_tofirst))
            {
                @Override
                DeviceCommands.TerminalDriver getDriver() { return new Terminal_To_First(); }

                {
                    hasPort = false;
                    hasPrintMode = false;
                    exclusive = false;
                    hasNetwork = false;
                    hasNetPort = false;
                    hasRrnError = false;
                    defaultMerchName = "1";
                    enabled = true;
                    hasMerch = true;
                }
            });
    }

    @Override
    void open() throws Exception
    {
        // open only checks that a session exists; it connects to nothing.
        if (AppContext.sessionState == null) throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
    }

    @Override
    void release() { }

    @Override
    void runAction(DeviceCommands.Action action, Runnable setter, Runnable callback, Object... params) throws Exception
    {
        if (AppContext.sessionState == null) throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        // The target terminal is looked up again on every call, not cached.
        DeviceCommands.getTerminal((byte) 12, (byte) 0).runAction(action, setter, callback, params);
    }

    @Override
    String runPayment(long amount, String reference) throws Exception
    {
        if (AppContext.sessionState == null) throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        return DeviceCommands.getTerminal((byte) 12, (byte)0).runPayment(amount, reference);
    }

    @Override
    boolean supports(DeviceCommands.Action action)
    {
        if (AppContext.sessionState == null) return false;
        return DeviceCommands.getTerminal((byte) 12, (byte) 0).supports(action);
    }

    @Override
    void rejectPaymentImpl(long amount, String reference) throws Exception
    {
        // Unlike the other methods, this error message is prefixed with the payment-terminal
        // label.
        if (AppContext.sessionState == null) throw new Exception(AppContext.getResourceString(R.string.cl_paymentterminal) + AppContext.getResourceString(R.string.e_nodevice));
        DeviceCommands.getTerminal((byte) 12, (byte) 0).rejectPaymentImpl(amount, reference);
    }

    @Override
    String readInput() throws Exception
    {
        if (AppContext.sessionState == null) throw new Exception(AppContext.getResourceString(R.string.e_nodevice));
        return DeviceCommands.getTerminal((byte) 12, (byte)0).readInput();
    }
}
