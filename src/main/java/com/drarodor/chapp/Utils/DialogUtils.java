/*
 * Builds and shows dialogs: a user's profile card, an alert that leads to the location settings,
 * and a microphone recorder. Both profile methods first call fillProfile, which sets the layout,
 * the text and a round avatar; each then decides what the start-chat button does. The recorder
 * keeps its MediaRecorder and whether the last take succeeded in one-element arrays shared by its
 * listeners. The record button, the Send button and the dismiss listener all rely on stop, which
 * cancels the counter ticks and releases the recorder.
 */
package com.drarodor.chapp.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarodor.chapp.R;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.File;
import java.io.IOException;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Dialogs shared by several screens.
 */
public class DialogUtils {

    /**
     * Called after the profile dialog has been dismissed, when the start-chat button is tapped.
     */
    public interface ProfileDialogInterface {
        void onStartClick();
    }

    /**
     * Called only when Send is tapped with no recording running and the last stop produced a file.
     */
    public interface AudioRecordDialogInterface {
        void uploadFile();
    }

    /**
     * A user's card with a "start chat" button. A null dialog is replaced by a new one.
     */
    public static void showProfile(User user, Dialog dialog, Context context, final ProfileDialogInterface callback) {
        // fillProfile calls setContentView again, so a reused dialog gets a fresh layout before
        // this listener is attached.
        final Dialog profileDialog = fillProfile(user, dialog, context);
        profileDialog.findViewById(R.id.btn_start_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback runs, so whatever the callback opens is
                // not hidden behind it.
                profileDialog.dismiss();
                callback.onStartClick();
            }
        });
        profileDialog.show();
    }

    public static void showProfileWithoutStartButton(User user, Dialog dialog, Context context) {
        Dialog profileDialog = fillProfile(user, dialog, context);
        // GONE rather than INVISIBLE, so the hidden button takes up no space in the card.
        profileDialog.findViewById(R.id.btn_start_chat).setVisibility(View.GONE);
        profileDialog.show();
    }

    private static Dialog fillProfile(User user, Dialog dialog, Context context) {
        // A dialog passed in is reused instead of a new one being created.
        Dialog profileDialog = dialog != null ? dialog : new Dialog(context);
        profileDialog.setContentView(R.layout.dialog_profile);
        ((TextView) profileDialog.findViewById(R.id.txt_nickname)).setText(user.getNickname());
        ((TextView) profileDialog.findViewById(R.id.txt_name)).setText(user.getFirstname() + " " + user.getSurname());
        ((TextView) profileDialog.findViewById(R.id.txt_status)).setText(user.getStatus());
        ImageView imgAvatar = profileDialog.findViewById(R.id.img_avatar);
        // The avatar id is appended to the storage URL. The placeholder shows while the image
        // loads, CropCircleTransformation makes the image round, and DiskCacheStrategy.RESULT
        // caches the transformed image on disk.
        Glide.with(context)
                .load(BaseClient.getStorageUrl() + user.getAvatarUrl())
                .placeholder(R.drawable.avatar_user)
                .dontAnimate()
                .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgAvatar);
        return profileDialog;
    }

    public static void showGPSDisabledAlertToUser(final Context context) {
        // With setCancelable(false), Back and outside taps do not close the alert, so the user has
        // to choose one of its two buttons.
        new AlertDialog.Builder(context)
                .setMessage(R.string.gps_disabled)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings, where the user can switch the
                        // provider on.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Records the microphone into audioFile: the first tap starts, the second stops, and Send
     * then calls uploadFile. Send while recording does nothing; without a recording it only closes.
     */
    public static void openAudioRecord(Context context, final File audioFile, final AudioRecordDialogInterface callback) {
        // A new dialog, recorder state and handler are created on every call, so two calls share
        // nothing.
        final Dialog recordingDialog = new Dialog(context);
        recordingDialog.setContentView(R.layout.dialog_recording);
        final ImageButton btnRecordStop = recordingDialog.findViewById(R.id.btn_record_stop_play);
        final Button btnSend = recordingDialog.findViewById(R.id.btn_send);
        final TextView txtCounter = recordingDialog.findViewById(R.id.tv_player_counter);
        // A Handler created here is tied to the calling thread's Looper, so tick runs, and updates
        // txtCounter, on that thread.
        final Handler handler = new Handler();
        // One-element arrays let the anonymous listeners change state they share, because a
        // captured local variable must be final.
        final MediaRecorder[] recorder = new MediaRecorder[1];
        final boolean[] recorded = new boolean[1];

        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The next value comes from the text on screen plus one second: "00:09" parses to
                // 9000 ms, becomes 10000 ms and shows "00:10". The runnable then posts itself
                // again until stop removes it.
                txtCounter.setText(Utils.getStringFromMilis(Utils.getMilisFromMinAndSecs(txtCounter.getText().toString()) + 1000));
                handler.postDelayed(this, 1000);
            }
        };

        btnRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null recorder means nothing is recording, so this tap starts a take; otherwise
                // it stops the current one.
                if (recorder[0] == null) {
                    MediaRecorder mediaRecorder = new MediaRecorder();
                    // MediaRecorder needs source, output format, encoder and output file set in
                    // this order before prepare; a new take overwrites audioFile.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.setOutputFile(audioFile.getPath());
                    try {
                        mediaRecorder.prepare();
                    } catch (IOException e) {
                        // On failure recorder[0] stays null, so the dialog remains idle and the
                        // next tap tries again.
                        Log.e(DialogUtils.class.getName(), "prepare() failed");
                        return;
                    }
                    mediaRecorder.start();
                    // The recorder is stored only after start succeeds, so Send and stop see it
                    // only while a take is running.
                    recorder[0] = mediaRecorder;
                    // Taps outside the dialog cannot close it while recording; closing it would
                    // stop the take through the dismiss listener.
                    recordingDialog.setCanceledOnTouchOutside(false);
                    btnRecordStop.setImageResource(R.drawable.ic_stop_red);
                    txtCounter.setTextColor(Color.parseColor("#cf0000"));
                    // The counter restarts at "00:00", and the first tick is posted one second
                    // later.
                    txtCounter.setText(Utils.getStringFromMilis(0));
                    handler.postDelayed(tick, 1000);
                } else {
                    // A take too short to stop cleanly sets recorded to false, so Send will not
                    // upload it.
                    recorded[0] = stop(recorder, handler, tick);
                    recordingDialog.setCanceledOnTouchOutside(true);
                    btnRecordStop.setImageResource(R.drawable.ic_record);
                    txtCounter.setTextColor(Color.BLACK);
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recorder[0] is not null while a take is running, so Send does nothing until the
                // take is stopped.
                if (recorder[0] == null) {
                    recordingDialog.dismiss();
                    // recorded is checked only after the dialog is dismissed, and an earlier take
                    // still counts if a later one failed to prepare.
                    if (recorded[0]) {
                        callback.uploadFile();
                    }
                }
            }
        });

        recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops any running take and the ticks when the dialog closes by any route; after
                // Send, recorder[0] is already null, so this only removes the callbacks.
                stop(recorder, handler, tick);
            }
        });
        recordingDialog.show();
    }

    /**
     * Returns whether a recording was made; stop() throws when it is called too soon after start.
     */
    private static boolean stop(MediaRecorder[] recorder, Handler handler, Runnable tick) {
        // Callbacks are removed first, so the counter stops even when no recorder exists.
        handler.removeCallbacks(tick);
        boolean recorded = false;
        if (recorder[0] != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
                recorder[0].stop();
                recorded = true;
            } catch (RuntimeException e) {
                Log.e(DialogUtils.class.getName(), "stop() failed");
            }
            // The recorder is released and cleared whether or not stop succeeded, so the next tap
            // on the record button starts from scratch.
            recorder[0].release();
            recorder[0] = null;
        }
        return recorded;
    }
}
