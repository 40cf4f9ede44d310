/*
 * STAND-IN for the outside com.directi.pg.Logger, which no registry serves. It has only the
 * members that e24TranPipe calls and hands each message on to java.util.logging.
 */
package com.directi.pg;

public class Logger
{
    private final java.util.logging.Logger logger;

    public Logger(String name)
    {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message)
    {
        logger.fine(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void error(String message)
    {
        logger.severe(message);
    }
}
