/*
 * Runs a diagnostic test through the KWP diagnostic service and shows six timing results on
 * screen. A click on the start button clears the display, disables the button and starts
 * testingTask on a new thread. That thread enters a session, starts the test, polls its status
 * once a second, then reads two memory blocks and decodes them into the six result fields. Every
 * outcome reaches the screen only as a message to handler, which updates the views on the main
 * thread. The worker writes the result fields, and setValue reads them only after the success
 * message arrives.
 */
package com.priralio.edc7runuptestservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.diagcom.management.DiagServiceComProtocol;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

public class TestingActivity extends BaseActivity implements OnChartValueSelectedListener
{
    /**
     * Set by SetTestServiceComObj and handed to the diagnostic service each time a test starts, so
     * it has to be set before the button is pressed.
     */
    DiagServiceComProtocol mComProtocol = null;
    int[]                  mColors      = ColorTemplate.VORDIPLOM_COLORS;

    /**
     * Codes carried in Message.what from the worker thread to handler, which chooses the status
     * text by these values.
     */
    private static final int MSG_TEST_OK            = 0; // 测试OK
    private static final int MSG_REQUEST_ERROR      = 1; // 请求测试错误
    private static final int MSG_RESULT_ERROR       = 2; // 请求结果错误
    private static final int MSG_STOP_ERROR         = 3; // 终止测试错误
    private static final int MSG_TEST_GOING         = 4; // 正在测试
    private static final int MSG_FINISH_ERROR       = 5; // 测试结果状态错误
    private static final int MSG_FINISH_TIMEOUT_ERROR = 6; // 测试结果状态超时
    private static final int MSG_ACCESS_ERROR  = 7; // 安全算法错误
    private static final int MSG_FINISH_FLAG_ERROR = 8;

    private TextView        mTxtTiUp1;
    private TextView        mTxtTiUp2;
    private TextView        mTxtTiUp3;
    private TextView        mTxtTiUp4;
    private TextView        mTxtTiDwn1;
    private TextView        mTxtTiDwn2;
    private Button          mBtnStartTest;
    private TextView        mTxtErrorInfo;
    private View            mViewError;
    //测试数据结果
    private int             mTiUp1;
    private int             mTiUp2;
    private int             mTiUp3;
    private int             mTiUp4;
    private int             mTiDwn1;
    private int             mTiDwn2;

    /**
     * Dot count for the progress animation; handler alone reads and changes it, and it cycles
     * through 0..9.
     */
    private int             mCnt         = 0;

    /**
     * Created during activity construction on the main thread, so the no-argument Handler binds to
     * the main Looper and every view update here runs on the UI thread, never on the test thread.
     */
    Handler                handler      = new Handler()
                                        {
                                            @Override
                                            public void handleMessage(Message msg)
                                            {
                                                // Every branch except MSG_TEST_GOING ends a test
                                                // run, so each re-enables the start button that
                                                // onClick disabled; only the success branch keeps
                                                // the results, the others reset them to "--".
                                                if (msg.what == MSG_TEST_OK)
                                                {
                                                    setValue();
                                                    mTxtErrorInfo.setText("测试成功，请查看测试结果！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_REQUEST_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("请求测试失败，确认测试条件满足！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_RESULT_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("请求结果失败，确认通信正常！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_STOP_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("终止测试失败，确认通信正常！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_FINISH_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("请求测试结果状态失败，确认ECU通信正常！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_FINISH_TIMEOUT_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("请求测试结果状态超时，确认ECU是否支持该测试！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_ACCESS_ERROR)
                                                {
                                                    initValue();
                                                    mTxtErrorInfo.setText("进入安全算法错误，请尝试重新进入！");
                                                    mBtnStartTest.setEnabled(true);
                                                }
                                                else if (msg.what == MSG_TEST_GOING)
                                                {
                                                    // With mCnt at 3 the text gets three dots and mCnt
                                                    // becomes 4; after nine dots mCnt goes back to 0, so
                                                    // the line grows and restarts while the test runs.
                                                    String strInfo = "正在测试，请稍候";
                                                    for (int i = 0; i < mCnt; i++)
                                                    {
                                                        strInfo = strInfo + ".";
                                                    }
                                                    mTxtErrorInfo.setText(strInfo);
                                                    mCnt++;
                                                    if (mCnt >= 10)
                                                    {
                                                        mCnt = 0;
                                                    }
                                                }

                                                super.handleMessage(msg);
                                            }
                                        };

    /**
     * Views must be looked up before initValue runs, because initValue writes to all six result
     * TextViews.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        mViewError = findViewById(R.id.view_test_dll_error_info);
        mTxtErrorInfo = (TextView) findViewById(R.id.view_test_dll_error_txt);

        mTxtTiUp1 = (TextView) findViewById(R.id.TiUpTst1);
        mTxtTiUp2 = (TextView) findViewById(R.id.TiUpTst2);
        mTxtTiUp3 = (TextView) findViewById(R.id.TiUpTst3);
        mTxtTiUp4 = (TextView) findViewById(R.id.TiUpTst4);
        mTxtTiDwn1 = (TextView) findViewById(R.id.TiDwnTst1);
        mTxtTiDwn2 = (TextView) findViewById(R.id.TiDwnTst2);
        mBtnStartTest = (Button) findViewById(R.id.btn_test_dll_start_test);
        mBtnStartTest.setOnClickListener(startTestListener);

        // Start from zero so setValue has defined numbers before any test has finished.
        mTiUp1 = 0;
        mTiUp2 = 0;
        mTiUp3 = 0;
        mTiUp4 = 0;
        mTiDwn1 = 0;
        mTiDwn2 = 0;

        mTxtErrorInfo.setText("点击【开始测试】按钮。");

        initValue();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        SystemClock.sleep(1000);
    }

    /**
     * Only stores the reference; the return value is 0 on every call.
     */
    @Override
    public int SetTestServiceComObj(DiagServiceComProtocol comProtocol)
    {
        mComProtocol = comProtocol;

        return 0;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h)
    {

    }

    @Override
    public void onNothingSelected()
    {

    }

    /**
     * Disabling the button before the thread starts keeps a second click from starting another
     * test thread while one is still running; handler turns it back on when that run ends.
     */
    View.OnClickListener startTestListener = new View.OnClickListener()
                                           {

                                               @Override
                                               public void onClick(View v)
                                               {
                                                   // 在线程中启动测试程序
                                                   initValue();
                                                   mBtnStartTest.setEnabled(false);
                                                   new Thread(testingTask).start();
                                               }

                                           };

    /**
     * Each step stops at its first failure and posts exactly one error code, so the user sees one
     * final message per run; the order is session, start, poll, then the two memory reads.
     */
    Runnable               testingTask  = new Runnable()
                                        {
                                            public void run()
                                            {
                                            	// The service is taken from instance() and given the
                                            	// current protocol on each run, so a protocol set
                                            	// after onCreate is still used.
                                            	KwpDiagService diagService = KwpDiagService.instance();
                                            	diagService.setComProtocol(mComProtocol);
                                            	// One buffer serves every request below; each read
                                            	// overwrites it, so a block's bytes must be decoded
                                            	// before the next read.
                                            	KwpDiagServiceMacro.ParaInOutBuf inOutPara = new KwpDiagServiceMacro.ParaInOutBuf();

                                                int nPoll = 0;

                                                // 发送正在测试动画消息
                                                Message message = new Message();
                                            	message.what = MSG_TEST_GOING;
                                            	handler.sendMessage(message);

												// 诊断仪进入诊断会话模式
                                                if(diagService.enterSession(0x09, 10, 0x86) != 0){
                                             		Message errorMSG = new Message();
                                                    errorMSG.what = MSG_ACCESS_ERROR;
                                                    handler.sendMessage(errorMSG);

                                                    return;
                                            	}
                                            	
                                                if(diagService.highPresStart() != 0){
                                             		Message errorMSG = new Message();
                                                    errorMSG.what = MSG_REQUEST_ERROR;
                                                    handler.sendMessage(errorMSG);
    
                                                    return;
                                            	}

                                                // With a one-second sleep per unfinished poll, 120
                                                // polls let the test run for roughly two minutes
                                                // plus the time the reads take.
                                                final int nTimeout = 120;
                                                // 轮询测试状态，等待测试完成
                                            	for (nPoll = 0; nPoll < nTimeout; nPoll++)
                                                {       
                                            		// The screen was closed: stop polling for it.
                                            		if (isDestroyed()) {
                                            			// Returning here posts no message, so nothing
                                            			// touches the views after the activity is destroyed.
                                            			return;
                                            		}
                                            		// 读取测试状态，12为测试结束
                                            		if (diagService.readDataByLocalId(KwpDiagService.LOCAL_ID_HIGH_PRES, inOutPara) != 0) {
                                                        Message errorMSG = new Message();
                                                        errorMSG.what = MSG_FINISH_ERROR;
                                                        handler.sendMessage(errorMSG);
                                                        return;
                                                    }
                                            		// Status byte 0x0c (12) means the test has ended.
                                            		// Breaking here leaves nPoll below nTimeout,
                                            		// which is how the timeout check below tells success
                                            		// from expiry.
                                            		if(0x0c == inOutPara.inOutBuf[0]){
                                            			break;
                                            		}
                                            		
                                                     // One progress message per unfinished poll advances
                                                     // the dot animation about once a second.
                                                     Message goingMSG = new Message();
                                                     goingMSG.what = MSG_TEST_GOING;
                                                     handler.sendMessage(goingMSG);
                                                        
                                            		// The sleep comes after the status check, so a
                                            		// finished test is seen without waiting another
                                            		// second.
                                            		SystemClock.sleep(1000);
                                                }
                                            	
                                            	
                                            	// This is reached with nPoll == nTimeout only
                                            	// when the loop ran out without ever seeing 0x0c.
                                            	if (nPoll >= nTimeout)
                                                {
                                                    Message errorMSG = new Message();
                                                    errorMSG.what = MSG_FINISH_TIMEOUT_ERROR;
                                                    handler.sendMessage(errorMSG);
                                                    return;
                                                }

                                                // 读取TiUp测试结果，8字节
                                            	if(diagService.readMemoryByAddress(0x501198, 0x08, inOutPara) != 0){
                                            		Message errorMSG = new Message();
                                                    errorMSG.what = MSG_RESULT_ERROR;
                                                    handler.sendMessage(errorMSG);
                                            		
                                                    return;
                                            	}
                                            	
                                            	// Little-endian decode: bytes 0x34 at index 0 and
                                            	// 0x12 at index 1 give (0x12 << 8) + 0x34 = 4660,
                                            	// and the scaling gives 46600. Masking with 0xff
                                            	// keeps each part in 0..255, so the sum stays in
                                            	// 0..65535.
                                            	mTiUp1 = ((inOutPara.inOutBuf[1]& 0x00ff) << 8) + (inOutPara.inOutBuf[0]& 0x0ff);
                                            	mTiUp1 *= 10;
                                            	mTiUp2 = ((inOutPara.inOutBuf[3]& 0x00ff) << 8) + (inOutPara.inOutBuf[2]& 0x0ff);
                                            	mTiUp2 *= 10;
                                            	mTiUp3 = ((inOutPara.inOutBuf[5]& 0x00ff) << 8) + (inOutPara.inOutBuf[4]& 0x0ff);
                                            	mTiUp3 *= 10;
                                            	mTiUp4 = ((inOutPara.inOutBuf[7]& 0x00ff) << 8) + (inOutPara.inOutBuf[6]& 0x0ff);
                                            	mTiUp4 *= 10;
                                            	
                                            	// 读取TiDwn测试结果，4字节
                                            	if(diagService.readMemoryByAddress(0x501190, 0x04, inOutPara) != 0){
                                            		Message errorMSG = new Message();
                                                    errorMSG.what = MSG_RESULT_ERROR;
                                                    handler.sendMessage(errorMSG);
                                            		
                                                    return;
                                            	}
                                            	
                                            	// Same low-byte-first decode and ×10 scaling as the
                                            	// TiUp values, for the two values in the four-byte
                                            	// block.
                                            	mTiDwn1 = ((inOutPara.inOutBuf[1]& 0x00ff) << 8) + (inOutPara.inOutBuf[0]& 0x0ff);
                                            	mTiDwn1 *= 10;
                                            	mTiDwn2 = ((inOutPara.inOutBuf[3]& 0x00ff) << 8) + (inOutPara.inOutBuf[2]& 0x0ff);
                                            	mTiDwn2 *= 10;          	
                                            	
                                            	
                                                    // Sent only after all six fields are written, so
                                                    // setValue in handler shows a full set from this
                                                    // run.
                                                    Message okMSG = new Message();
                                                    okMSG.what = MSG_TEST_OK;
                                                    handler.sendMessage(okMSG);
                                            }
                                        };

    /**
     * 显示测试结果数据
     */
    public void setValue()
    {	
            // Called only from handler on the main thread; "%d" prints the scaled integer without
            // separators.
            mTxtTiUp1.setText(String.format("%d", mTiUp1));
            mTxtTiUp2.setText(String.format("%d", mTiUp2));
            mTxtTiUp3.setText(String.format("%d", mTiUp3));
            mTxtTiUp4.setText(String.format("%d", mTiUp4));
            mTxtTiDwn1.setText(String.format("%d", mTiDwn1));
            mTxtTiDwn2.setText(String.format("%d", mTiDwn2));
    }

    /**
     * "--" marks values that are unknown, either before a test finishes or after one fails.
     */
    public void initValue()
    {
        mTxtTiUp1.setText("--");
        mTxtTiUp2.setText("--");
        mTxtTiUp3.setText("--");
        mTxtTiUp4.setText("--");
        mTxtTiDwn1.setText("--");
        mTxtTiDwn2.setText("--");
    }
}
