/*
 * Reacts to package-replaced, boot-completed, screen-on and screen-off broadcasts, and ignores
 * them while a call is ringing or in progress. The first such broadcast registers a call-state
 * listener that keeps isPhoneIdle current for this receiver instance. When idle, boot or package
 * replacement restarts WallPaperService's shared audio, mutes or unmutes it by ringer mode and
 * opens LockScreenActivity. Screen-off opens LockScreenActivity too and sets
 * WallPaperService.isScreenOff. Every other handled action clears that flag.
 */
package com.simple.apps.wallpaper.video.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.simple.apps.wallpaper.video.activity.LockScreenActivity;
import com.simple.apps.wallpaper.video.service.WallPaperService;
import com.simple.apps.wallpaper.video.utils.Logs;

public class LockScreenReceiver extends BroadcastReceiver {

    private TelephonyManager telephonyManager = null;
    private boolean isPhoneIdle = true;
    /**
     * Only CALL_STATE_IDLE makes the phone count as idle again; ringing and off-hook both block
     * lock screen handling.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:	// 통화신호
                    isPhoneIdle = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:     	// 통화 끝
                    isPhoneIdle = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:	// 통화 시작 및 통화 연결 상태
                    isPhoneIdle = false;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;

        // Any action other than these four falls through and does nothing.
        if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_ON) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ||
                intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED )){


            // The listener is registered once per receiver instance. Until it reports a state,
            // isPhoneIdle keeps its default of true.
            if( telephonyManager == null ){
                telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
                telephonyManager.listen( mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE );
            }

            // During a call the broadcast is dropped entirely, so isScreenOff is left unchanged as
            // well.
            if(isPhoneIdle){

                if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                        intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED )){
                    // play() is called first. If the isPlaying flag is still false and the player
                    // reports playing, the flag is synced. Otherwise the player reference is
                    // dropped and play() is called a second time.
                    if(WallPaperService.surfaceAudio != null){
                        WallPaperService.surfaceAudio.play();

                        if(WallPaperService.isPlaying == false) {
                            if(WallPaperService.surfaceAudio.mAudioPlayer != null && WallPaperService.surfaceAudio.mAudioPlayer.isPlaying() == true){
                                WallPaperService.isPlaying = true;
                            }else {
                                WallPaperService.surfaceAudio.mAudioPlayer = null;
                                WallPaperService.surfaceAudio.play();
                            }
                        }

                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // Silent and vibrate share one branch, which mutes and pauses only a
                        // player that is actually playing. Normal mode restores volume 1,1 and
                        // plays whenever a player exists. Any other mode leaves the audio as it
                        // is.
                        switch (audioManager.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                            case AudioManager.RINGER_MODE_VIBRATE:
                                Logs.i( "setRingerMode()", "\uC9C4\uB3D9 \uBAA8\uB4DC\uC785\uB2C8\uB2E4" );
                                // 무음 / 진동 모드
                                if(WallPaperService.surfaceAudio.mAudioPlayer != null
                                        && WallPaperService.surfaceAudio.mAudioPlayer.isPlaying()){
                                    WallPaperService.surfaceAudio.mAudioPlayer.setVolume(0,0);
                                    WallPaperService.surfaceAudio.pause();
                                }
                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                Logs.i( "setRingerMode()", "\uBCA8\uC18C\uB9AC \uBAA8\uB4DC\uC785\uB2C8\uB2E4" );
                                // 벨소리 모드
                                if(WallPaperService.surfaceAudio.mAudioPlayer != null) {
                                    WallPaperService.surfaceAudio.mAudioPlayer.setVolume(1,1);
                                    WallPaperService.surfaceAudio.play();
                                }
                                break;
                        }
                    }

                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // Activity. SINGLE_TOP reuses the lock screen if it is already on top instead
                    // of stacking another.
                    WallPaperService.isScreenOff = false;
                    Intent i = new Intent(context, LockScreenActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(i);
                }

                /*
                 *  SCREEN_OFF
                 */
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // The lock screen is launched when the screen turns off, not when it turns on.
                    // Screen-on only clears the flag in the else branch.
                    WallPaperService.isScreenOff = true;
                    Intent i = new Intent(context, LockScreenActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }else {
                    WallPaperService.isScreenOff = false;
                }
            }
        }
    }

    /**
     * True when either the brand or the manufacturer contains "samsung" in any letter case. Any
     * exception while reading them yields false.
     */
    @SuppressLint("DefaultLocale")
    protected boolean isSamsung() {
        try {
            return Build.BRAND.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
