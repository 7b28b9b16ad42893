/*
 * Paints a row view with a fixed highlight color and, SELECT_DELAY ms later, sets it back to the
 * color the caller gave. selectRow first clears any row still highlighted, records the new row and
 * its restore color, and then schedules a task on a Timer. That task runs on the Timer's own
 * thread, so it only sends MSG_CLEAR_SELECTED to MyHandler, and selectClear then runs on the
 * thread that created the handler.
 */
package com.fenvitra.tipsupport.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

//Briefly highlights a row, then restores its background color.
public class RowSelector
{
    /**
     * Milliseconds between painting the highlight and the scheduled clear.
     */
    static final int SELECT_DELAY = 100;   //100ms to select.
    static final int MSG_CLEAR_SELECTED = 0;

    final int mSelectColor;
    int mRestoreColor;
    View mSelectedRow = null;
    Timer mTimer = new Timer();
    /**
     * Created lazily by the first selectRow call, so it binds to that calling thread's Looper, and
     * the background is restored on that thread.
     */
    MyHandler mHandler;

    public RowSelector(int selectColor)
    {
        mRestoreColor = 0;
        mSelectColor = selectColor;
    }

    static class MyHandler extends Handler
    {
        final RowSelector mRS;
        MyHandler(RowSelector rs)
        {
            mRS = rs;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_CLEAR_SELECTED:
                    mRS.selectClear();
                    break;
            }
        }
    }

    /**
     * Does nothing when no row is held; otherwise puts back the recorded color and forgets both
     * the row and the color.
     */
    public void selectClear()
    {
        if (mSelectedRow != null)
        {
            if (mRestoreColor == 0)
                mSelectedRow.setBackgroundColor(0);
            else
                mSelectedRow.setBackgroundColor(mRestoreColor);
            mSelectedRow = null;
            mRestoreColor = 0;
        }
    }

    public void selectRow(View row)
    {
        selectRow(row, 0);
    }

    public void selectRow(View row, int bgColor)
    {
        if (mHandler == null)
            mHandler = new MyHandler(this);
        // Clearing first lets a new selection restore the previous row to its own color before
        // that row reference is overwritten.
        selectClear();
        row.setBackgroundColor(mSelectColor);
        mSelectedRow = row;
        mRestoreColor = bgColor;
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                mHandler.sendEmptyMessage(MSG_CLEAR_SELECTED);
            }
        }, SELECT_DELAY );
    }
}
