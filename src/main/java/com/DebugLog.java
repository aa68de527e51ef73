package com;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** The program's log; debug output is written only when -Dscanner.debug=true is given. */
public class DebugLog
{
    public static Logger logger = Logger.getLogger("scanner");

    static {
        BasicConfigurator.configure();
        logger.setLevel(isEnabled() ? Level.DEBUG : Level.WARN);
    }

    public static boolean isEnabled()
    {
        return Boolean.getBoolean("scanner.debug");
    }
}
