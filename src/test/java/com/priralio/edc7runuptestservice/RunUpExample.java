/*
 * Drives TestingActivity under Robolectric as a host would, then prints the message and the six
 * result fields. launch sets up the activity before handing it the channel. startTestAndWait taps
 * start and pumps the main looper, and run loads SimulatedEdc7's memory and running-poll count
 * before launching.
 */
package com.priralio.edc7runuptestservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.priralio.diagcom.management.DiagServiceComProtocol;

import ecu.SimulatedEdc7;

/**
 * Does what the diagnostic host does: loads the screen, hands it the com object (here the ECU
 * stand-in), taps 开始测试 and waits for the result. Run it with mvn -q test -Dtest=RunUpExample.
 */
@RunWith(RobolectricTestRunner.class)
public class RunUpExample
{
    /**
     * Index order matters: entry i pairs with names[i] in run and with the expected arrays in
     * TestingActivityTest.
     */
    static final int[] RESULT_IDS = { R.id.TiUpTst1, R.id.TiUpTst2, R.id.TiUpTst3, R.id.TiUpTst4, R.id.TiDwnTst1, R.id.TiDwnTst2 };

    static TestingActivity launch(DiagServiceComProtocol ecu)
    {
        TestingActivity activity = Robolectric.buildActivity(TestingActivity.class).setup().get();
        activity.SetTestServiceComObj(ecu);
        return activity;
    }

    /** Taps 开始测试 and lets the main thread handle the worker's messages until the button is back. */
    static void startTestAndWait(TestingActivity activity) throws InterruptedException
    {
        Button btnStart = activity.findViewById(R.id.btn_test_dll_start_test);
        btnStart.performClick();
        // Checks every 10 ms for at most 3000 rounds, about 30 seconds, and returns without
        // failing if the button stays disabled.
        for (int i = 0; i < 3000 && !btnStart.isEnabled(); i++)
        {
            Thread.sleep(10);
            // Robolectric's main looper runs queued tasks only when it is idled, so each round
            // lets pending UI work happen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(TestingActivity activity, int nId)
    {
        return ((TextView) activity.findViewById(nId)).getText().toString();
    }

    @Test
    public void run() throws InterruptedException
    {
        SimulatedEdc7 ecu = new SimulatedEdc7();
        ecu.setMemory(0x501198, new byte[] { 0x34, 0x12, (byte) 0xE8, 0x03, 0x10, 0x27, 0x64, 0x00 });
        ecu.setMemory(0x501190, new byte[] { (byte) 0xD0, 0x07, 0x0A, 0x00 });
        // Three status polls report running before the simulated routine reports ended.
        ecu.setRunningPolls(3);

        TestingActivity activity = launch(ecu);
        startTestAndWait(activity);

        System.out.println(text(activity, R.id.view_test_dll_error_txt));
        String[] names = { "TiUp1", "TiUp2", "TiUp3", "TiUp4", "TiDwn1", "TiDwn2" };
        for (int i = 0; i < names.length; i++)
        {
            System.out.println(names[i] + " = " + text(activity, RESULT_IDS[i]));
        }
    }
}
