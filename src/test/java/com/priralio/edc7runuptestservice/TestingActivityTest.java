/*
 * Checks TestingActivity's screen against SimulatedEdc7 under Robolectric: the opening prompt, the
 * six results after a good run, the message for each failing step, and that closing the screen
 * stops status polling. Every check goes through assertScreen, which also needs the start button
 * enabled again. Failures come from making the simulated ECU refuse one service id or never
 * finish.
 */
package com.priralio.edc7runuptestservice;

import static com.priralio.edc7runuptestservice.RunUpExample.RESULT_IDS;
import static com.priralio.edc7runuptestservice.RunUpExample.launch;
import static com.priralio.edc7runuptestservice.RunUpExample.startTestAndWait;
import static com.priralio.edc7runuptestservice.RunUpExample.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ecu.SimulatedEdc7;

@RunWith(RobolectricTestRunner.class)
public class TestingActivityTest
{
    private static final String[] NO_RESULTS = { "--", "--", "--", "--", "--", "--" };

    private static String[] results(TestingActivity activity)
    {
        String[] values = new String[RESULT_IDS.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = text(activity, RESULT_IDS[i]);
        }
        return values;
    }

    private static void assertScreen(TestingActivity activity, String strMessage, String[] values)
    {
        assertEquals(strMessage, text(activity, R.id.view_test_dll_error_txt));
        assertArrayEquals(values, results(activity));
        // An enabled button is what startTestAndWait waits for, so this also shows the run ended
        // before that wait gave up.
        assertTrue(activity.findViewById(R.id.btn_test_dll_start_test).isEnabled());
    }

    @Test
    public void opensWithPromptAndNoResults()
    {
        assertScreen(launch(new SimulatedEdc7()), "点击【开始测试】按钮。", NO_RESULTS);
    }

    @Test
    public void runUpTestShowsTheSixResults() throws InterruptedException
    {
        SimulatedEdc7 ecu = new SimulatedEdc7();
        ecu.setMemory(0x501198, new byte[] { 0x34, 0x12, (byte) 0xE8, 0x03, 0x01, 0x00, (byte) 0xFF, (byte) 0xFF });
        ecu.setMemory(0x501190, new byte[] { 0x00, 0x01, 0x07, 0x00 });
        ecu.setRunningPolls(2);
        TestingActivity activity = launch(ecu);

        startTestAndWait(activity);

        // Each expected value is a little-endian 16-bit word from the loaded memory, times ten: 34
        // 12 is 0x1234 = 4660, shown as 46600, and FF FF is 65535, shown as 655350; the last two
        // come from 0x501190.
        assertScreen(activity, "测试成功，请查看测试结果！",
                new String[] { "46600", "10000", "10", "655350", "2560", "70" });
    }

    @Test
    public void eachFailedStepShowsItsMessage() throws InterruptedException
    {
        // Each call makes the ECU refuse one service id with code 22; refusing the session or
        // security access gives the same message.
        assertFails(0x10, 0, "进入安全算法错误，请尝试重新进入！");
        assertFails(0x27, 0, "进入安全算法错误，请尝试重新进入！");
        assertFails(0x31, 0, "请求测试失败，确认测试条件满足！");
        assertFails(0x21, 0, "请求测试结果状态失败，确认ECU通信正常！");
        // -1 refuses nothing, and endless running polls make the screen give up with the timeout
        // message.
        assertFails(-1, Integer.MAX_VALUE, "请求测试结果状态超时，确认ECU是否支持该测试！");
        assertFails(0x23, 0, "请求结果失败，确认通信正常！");

        // A channel that always returns null must fail at the first step and leave the results
        // empty.
        TestingActivity activity = launch(reqData -> null);
        startTestAndWait(activity);
        assertScreen(activity, "进入安全算法错误，请尝试重新进入！", NO_RESULTS);
    }

    @Test
    public void closingTheScreenStopsPollingTheEcu() throws InterruptedException
    {
        SimulatedEdc7 ecu = new SimulatedEdc7();
        ecu.setRunningPolls(Integer.MAX_VALUE);
        AtomicInteger polls = new AtomicInteger();
        BlockingQueue<Thread> workers = new LinkedBlockingQueue<>();
        Semaphore closed = new Semaphore(0);
        ActivityController<TestingActivity> controller = Robolectric.buildActivity(TestingActivity.class).setup();
        // Wraps the simulated ECU to count 0x21 requests and to expose the worker thread that
        // sends them.
        controller.get().SetTestServiceComObj(reqData ->
        {
            if (reqData[0] == 0x21 && polls.incrementAndGet() == 1)
            {
                // Holds the first status poll until the screen is closed.
                workers.add(Thread.currentThread());
                closed.acquireUninterruptibly();
            }
            return ecu.SendRecvData(reqData);
        });
        controller.get().findViewById(R.id.btn_test_dll_start_test).performClick();
        // take blocks until the worker is inside the first poll, so destroy happens while that
        // poll is pending.
        Thread worker = workers.take();

        controller.destroy();
        closed.release();
        // Releasing only after destroy means the held poll returns to a closed screen; join gives
        // the worker up to 5 s to finish.
        worker.join(5000);

        // Any further status request would push the count past one.
        assertEquals(1, polls.get());
    }

    private static void assertFails(int nRefusedSid, int nRunningPolls, String strMessage) throws InterruptedException
    {
        SimulatedEdc7 ecu = new SimulatedEdc7();
        ecu.refuse(nRefusedSid);
        ecu.setRunningPolls(nRunningPolls);
        TestingActivity activity = launch(ecu);

        startTestAndWait(activity);

        assertScreen(activity, strMessage, NO_RESULTS);
    }
}
