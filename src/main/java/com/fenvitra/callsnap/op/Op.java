/*
 * Base operation built around a single file that can be sent to a phone number; its processing,
 * sending, sent, file and app state all live in a shared OpData. sendQuery asks for the number and
 * then calls send. send only starts when nothing is processing or running, the file exists, and
 * the file is neither being sent nor already sent. The result comes back through sendDone, which
 * records the outcome, and a promise alarm is set on success. Most other methods are defaults for
 * subclasses to override, such as snap, play, stop and the button resources.
 */
package com.fenvitra.callsnap.op;

import android.app.Activity;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.config.ISendListener;
import com.fenvitra.callsnap.support.SendHelper;

import java.io.File;

public class Op {
    public interface ICommonListener {
        public void onSendCancelled();
        public void onSent();
    }

    protected final ICommonListener mCommonListener;
    protected final OpData mData;

//------------------------------------------------------------------------------
// PUBLIC METHODS
//------------------------------------------------------------------------------

    public Op(OpData data,ICommonListener listener) {
        mCommonListener=listener;
        mData=data;
    }

    public boolean chkProcessing() {
        return isProcessing();
    }

    public void cleanup() {
    }

    public void deactivate() {
        stop();         // by default, deactivation just stops
        // deactivate will NOT delete the file
    }

    public void deleteFileToSend() {
        File file=getActiveSendFile();
        file.delete();          // delete the file
    }

    public int getPlayButtonImage() {
        return 0;           // no image until implemented
    }

    public int getSnapBtnText() {
        return 0;           // no string, not supposed to do anything
    }

    public int getSnapButtonImage() {
        return 0;           // 0 means use the default
    }

    /**
     * hasSendAction and isSendButtonVisible both come down to this check unless a subclass
     * overrides them.
     */
    public boolean hasFileToSend() {
        File file=getActiveSendFile();
        return file!=null&&file.exists();
    }

    public boolean hasSendAction() {                            // does this handle the send button?
        return isSendButtonVisible();
    }

    public boolean isProcessing() {
        return mData.isProcessing();
    }

    public boolean isRunning() {
        return false;
    }

    public boolean isSendButtonVisible() {
        return hasFileToSend();
    }

    public void play() {};

    public void reset() {};

    public void send(Activity act,final String phoneNumber,final boolean demoMode) {
        // Each guard stops a duplicate send. Setting sending before dispatch means a second tap
        // while the send is under way is ignored.
        if(!isProcessing()&&!isRunning()&&hasFileToSend()) {
            if(!isSending()) {
                if(!wasSent()) {
                    mData.setSending(true);
                    sendStart(act);
                    getApp().getSendHelper().send(act,phoneNumber,getActiveSendFile(),new ISendListener() {
                        @Override
                        public void onSent(SendHelper.Status status) {
                            sendDone(status,demoMode);
                            if(status!=SendHelper.Status.FAILED) {          // only if successful
                                // The file is looked up again when the callback runs, not when the
                                // send started.
                                mData.mApp.setPromiseAlarm(act,getActiveSendFile(),phoneNumber);
                            }
                        }
                    });
                }
            }
        }
    }

    public void sendQuery() {
        // The listener calls back into send with the chosen number, while a cancel goes to the
        // common listener instead.
        mData.getApp().getSendHelper().sendQuery(mData.getAct(),mData.getPhoneNumber(),new SendHelper.SendListener() {
            @Override
            public void send(String phoneNumber) {
                Op.this.send(mData.getAct(),phoneNumber,mData.isDemoMode());
            }

            @Override
            public void sendCancelled() {
                mCommonListener.onSendCancelled();
            }
        });
    }

    public void setProcessing(boolean flag) {
        mData.setProcessing(flag);
    }

    public void snap() {};

    public void stop() {};

//------------------------------------------------------------------------------
// PROTECTED/PRIVATE METHODS
//------------------------------------------------------------------------------

    protected File getActiveSendFile() {
        return mData.getSendFile();
    }

    protected MyApplication getApp() {
        return mData.getApp();
    }

    protected boolean isSending() {
        return mData.isSending();
    }

    /**
     * On success it bumps the frame selector and file counter, records the audio send and tells
     * the listener; on failure it logs and shows a toast.
     */
    protected void sendAudioDone(SendHelper.Status status,boolean demoMode) {
        MyApplication app=getApp();
        if(status!=SendHelper.Status.FAILED) {
            app.incFrameSelector(1);
            app.getFileHelper().incCounter();
            app.getTrack().onSendAudio(demoMode);

            mCommonListener.onSent();
        }
        else {
            app.err("Send audio failed");
            Toast.makeText(app,R.string.send_audio_failure,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any status other than FAILED counts as sent, which blocks further sends of this file, and
     * only SENT_DIRECT plays the sound. Clearing sending lets a failed send be tried again.
     */
    protected void sendDone(SendHelper.Status status,boolean demoMode) {
        mData.setSent(status!=SendHelper.Status.FAILED);
        mData.setSending(false);

        if(status==SendHelper.Status.SENT_DIRECT) {
            getApp().getSoundHelper().woosh();
        }
    }

    protected void sendStart(Activity act) {
        // nice place to start a spinner, or similar
    }

    protected void stopTimer() {
        mData.stopTimer();
    }

    protected boolean wasSent() {
        return mData.wasSent();
    }
}
