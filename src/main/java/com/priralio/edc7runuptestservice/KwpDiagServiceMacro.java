/*
 * Groups KwpDiagService's helper types; every read fills ParaInOutBuf from index 0.
 */
package com.priralio.edc7runuptestservice;

public class KwpDiagServiceMacro
{
    /**
     * The data of one ECU reply, after its echo. A KWP2000 message holds at most 255 bytes.
     */
    public static class ParaInOutBuf
    {
        public byte[] inOutBuf = new byte[255];
    }
}
