// Stand-in for an EDC7 ECU, a device, which is not rebuilt here: it answers the run-up test's
// KWP2000 requests from its own state, so that the module runs without the car.
package ecu;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.priralio.diagcom.management.DiagServiceComProtocol;
import com.priralio.edc7runuptestservice.KwpDiagService;

public class SimulatedEdc7 implements DiagServiceComProtocol
{
    private static final int STATUS_RUNNING = 0x01;
    private static final int STATUS_ENDED   = 0x0C;

    private final Map<Integer, Byte> mMemory      = new HashMap<>();
    private final Random             mRandom      = new Random();
    private int                      mRefusedSid  = -1;
    private int                      mRunningPolls;
    private int                      mPollsLeft;
    private boolean                  mSession;
    private int                      mSeed        = -1;
    private boolean                  mUnlocked;
    private boolean                  mRoutineStarted;

    public void setMemory(int nAddress, byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            mMemory.put(nAddress + i, data[i]);
        }
    }

    /** The number of status reads after the routine starts that still show it running. */
    public void setRunningPolls(int nPolls)
    {
        mRunningPolls = nPolls;
    }

    /** Makes the ECU answer this service with 7F sid 22. */
    public void refuse(int nSid)
    {
        mRefusedSid = nSid;
    }

    @Override
    public byte[] SendRecvData(byte[] reqData)
    {
        int nSid = reqData[0] & 0xff;
        if (nSid == mRefusedSid)
        {
            return negative(nSid, 0x22);
        }
        if (nSid == 0x10 && reqData.length == 2 && (reqData[1] & 0xff) == 0x86)
        {
            mSession = true;
            return new byte[] { 0x50, reqData[1] };
        }
        if (nSid == 0x27 && mSession && reqData.length == 2 && reqData[1] == 0x09)
        {
            mSeed = 1 + mRandom.nextInt(0xFFFE);
            return new byte[] { 0x67, 0x09, (byte) (mSeed >> 8), (byte) mSeed };
        }
        if (nSid == 0x27 && mSeed >= 0 && reqData.length == 4 && reqData[1] == 0x0A)
        {
            int nKey = ((reqData[2] & 0xff) << 8) + (reqData[3] & 0xff);
            // Checks the key with KwpDiagService.seedToKey, whose own comment says it is not the
            // ECU's algorithm, so this unlock differs from a real EDC7's.
            mUnlocked = nKey == KwpDiagService.seedToKey(mSeed);
            mSeed = -1;
            return mUnlocked ? new byte[] { 0x67, 0x0A } : negative(nSid, 0x35);
        }
        if (nSid == 0x31 && mUnlocked && reqData.length == 2 && (reqData[1] & 0xff) == 0xDC)
        {
            mRoutineStarted = true;
            mPollsLeft = mRunningPolls;
            return new byte[] { 0x71, reqData[1] };
        }
        if (nSid == 0x21 && mRoutineStarted && reqData.length == 2 && (reqData[1] & 0xff) == 0xDC)
        {
            int nStatus = mPollsLeft > 0 ? STATUS_RUNNING : STATUS_ENDED;
            mPollsLeft--;
            return new byte[] { 0x61, reqData[1], (byte) nStatus };
        }
        if (nSid == 0x23 && mUnlocked && reqData.length == 5)
        {
            int nAddress = ((reqData[1] & 0xff) << 16) + ((reqData[2] & 0xff) << 8) + (reqData[3] & 0xff);
            byte[] reply = new byte[1 + (reqData[4] & 0xff)];
            reply[0] = 0x63;
            for (int i = 1; i < reply.length; i++)
            {
                reply[i] = mMemory.getOrDefault(nAddress + i - 1, (byte) 0);
            }
            return reply;
        }
        return negative(nSid, 0x11);
    }

    private static byte[] negative(int nSid, int nCode)
    {
        return new byte[] { 0x7F, (byte) nSid, (byte) nCode };
    }
}
