// Stand-in for the diagnostic host's communication channel to the ECU, the maker's library, which
// cannot be had. The host hands an implementation in through SetTestServiceComObj.
package com.priralio.diagcom.management;

public interface DiagServiceComProtocol
{
    /**
     * Sends one request's bytes to the ECU and gives back the reply's bytes, or null when no reply came.
     */
    byte[] SendRecvData(byte[] reqData);
}
