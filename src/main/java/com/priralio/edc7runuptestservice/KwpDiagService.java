/*
 * Builds KWP2000 request frames for session start, security access, routine start, local-id reads
 * and memory reads, and sends each through the one private request method to the host's
 * DiagServiceComProtocol. A single process-wide instance holds that channel, and request uses it
 * without a null check, so setComProtocol must run before any call. enterSession chains three
 * requests and returns the first non-zero result. The reads copy the reply data that follows the
 * echoed bytes into the caller's ParaInOutBuf, starting at index 0.
 */
package com.priralio.edc7runuptestservice;

import com.priralio.diagcom.management.DiagServiceComProtocol;

/**
 * KWP2000 requests, sent through the host's communication object. Each call returns 0 on the
 * ECU's positive reply (service id + 0x40), the negative reply's code on 7F sid code, and -1
 * when no reply or another reply came.
 */
public class KwpDiagService
{
    private static final int SID_START_SESSION    = 0x10;
    private static final int SID_READ_LOCAL_ID    = 0x21;
    private static final int SID_READ_MEMORY      = 0x23;
    private static final int SID_SECURITY_ACCESS  = 0x27;
    private static final int SID_START_ROUTINE    = 0x31;
    private static final int SID_NEGATIVE_REPLY   = 0x7F;
    public static final int  LOCAL_ID_HIGH_PRES   = 0xDC;

    private static KwpDiagService mInstance = null;

    private DiagServiceComProtocol mComProtocol = null;

    public static synchronized KwpDiagService instance()
    {
        if (mInstance == null)
        {
            mInstance = new KwpDiagService();
        }
        return mInstance;
    }

    public void setComProtocol(DiagServiceComProtocol comProtocol)
    {
        mComProtocol = comProtocol;
    }

    /**
     * Starts the diagnostic session, then unlocks the ECU: asks for the seed of nSeedLevel and
     * sends its key under nKeyLevel.
     */
    public int enterSession(int nSeedLevel, int nKeyLevel, int nSession)
    {
        KwpDiagServiceMacro.ParaInOutBuf seedPara = new KwpDiagServiceMacro.ParaInOutBuf();

        int nRet = request(new byte[] { SID_START_SESSION, (byte) nSession }, 2, null);
        if (nRet != 0)
        {
            return nRet;
        }
        // The positive reply is 67, level, seed high byte, seed low byte; with an echo of two, the
        // seed lands in inOutBuf[0] and inOutBuf[1].
        nRet = request(new byte[] { SID_SECURITY_ACCESS, (byte) nSeedLevel }, 2, seedPara);
        if (nRet != 0)
        {
            return nRet;
        }
        // Example: seed bytes 12 34 give 0x1234 and key 0x3463, which is sent as 34 63.
        int nKey = seedToKey(((seedPara.inOutBuf[0] & 0xff) << 8) + (seedPara.inOutBuf[1] & 0xff));
        return request(new byte[] { SID_SECURITY_ACCESS, (byte) nKeyLevel, (byte) (nKey >> 8), (byte) nKey }, 2, null);
    }

    /**
     * The ECU's own seed-to-key algorithm is not known here; this plain transform stands in for it.
     */
    public static int seedToKey(int nSeed)
    {
        // Within 16 bits this rotates the seed left by three, since & 0xFFFF drops the bits
        // shifted past bit 15, then XORs it with 0xA5C3: 0x1234 becomes 0x91A0, then 0x3463.
        return (((nSeed << 3) | (nSeed >>> 13)) ^ 0xA5C3) & 0xFFFF;
    }

    /**
     * Starts the run-up routine, whose status reads under the same local id.
     */
    public int highPresStart()
    {
        return request(new byte[] { SID_START_ROUTINE, (byte) LOCAL_ID_HIGH_PRES }, 2, null);
    }

    public int readDataByLocalId(int nLocalId, KwpDiagServiceMacro.ParaInOutBuf inOutPara)
    {
        return request(new byte[] { SID_READ_LOCAL_ID, (byte) nLocalId }, 2, inOutPara);
    }

    public int readMemoryByAddress(int nAddress, int nSize, KwpDiagServiceMacro.ParaInOutBuf inOutPara)
    {
        // Only the low 24 bits of nAddress go out, high byte first (0x501198 becomes 50 11 98),
        // and nSize is cut to one byte.
        byte[] request = { SID_READ_MEMORY, (byte) (nAddress >> 16), (byte) (nAddress >> 8), (byte) nAddress, (byte) nSize };
        // The positive reply 63 echoes only the service id, so the data start right after one
        // byte.
        return request(request, 1, inOutPara);
    }

    /**
     * Sends one request and copies the reply's bytes after its echo of nEchoLen bytes into inOutPara.
     */
    private int request(byte[] request, int nEchoLen, KwpDiagServiceMacro.ParaInOutBuf inOutPara)
    {
        byte[] reply = mComProtocol.SendRecvData(request);
        if (reply == null || reply.length < nEchoLen)
        {
            return -1;
        }
        if ((reply[0] & 0xff) == SID_NEGATIVE_REPLY)
        {
            return reply.length > 2 ? reply[2] & 0xff : -1;
        }
        if ((reply[0] & 0xff) != (request[0] & 0xff) + 0x40)
        {
            return -1;
        }
        if (inOutPara != null)
        {
            // The buffer is not cleared first, so bytes past the copied length keep their earlier
            // contents.
            System.arraycopy(reply, nEchoLen, inOutPara.inOutBuf, 0, reply.length - nEchoLen);
        }
        return 0;
    }
}
