/*
 * Keeps other apps off the microphone by holding an AudioRecord open on it. startRecording opens a
 * 44.1 kHz mono 16-bit record on the source chosen by getAudioSource; when the record does not
 * reach the recording state, a one-thread scheduler retries through a poll task every 750 ms until
 * a start succeeds or stopRecording runs. A successful start stores true and a full stop stores
 * false under Settings.getDisabledKey, and the Listener hears the outcome. startRecording,
 * stopRecording and the poll task all lock the Recorder, and the pollTask field is how a queued
 * poll learns it was cancelled.
 */
package melrarex.privacyprotector.microphoneblocker.protection;

import android.Manifest;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class Recorder {
    public Context context;
    public AudioRecord audioRecord;
    public Utility.AppPermission permission;
    public TinyDB db;
    /**
     * Non-null only while retries are pending; schedulePolling treats null as no poll chain
     * running.
     */
    public ScheduledExecutorService pollExecutor;
    /**
     * The only task allowed to retry; stopPolling clears it so a poll already started returns at
     * its identity check.
     */
    public Runnable pollTask;
    /**
     * Minimum buffer for 44.1 kHz mono 16-bit PCM. It must match the parameters passed to the
     * AudioRecord constructor in startRecording.
     */
    public int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;

    public interface Listener { void onRecordingChanged(boolean record); }

    public Recorder(Context context) {
        this.context = context;
        db = new TinyDB(context);
        permission = new Utility.AppPermission(context, context.getPackageName());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final int getAudioSource() {
        // protection_mode 1 picks the voice-communication source; any other value, including the
        // default 0, picks CAMCORDER on Android 10 and later and MIC before that.
        int selectedMode = db.getInt("protection_mode", 0);
        if (selectedMode == 1) return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaRecorder.AudioSource.CAMCORDER;
        else return MediaRecorder.AudioSource.MIC;
    }

    public boolean isInCall() {
        // Ringing counts as a call as well as both call modes; with no AudioManager service the
        // result is false.
        return audioManager != null && (
                audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ||
                audioManager.getMode() == AudioManager.MODE_RINGTONE ||
                audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    public final boolean isRecording() {
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public final void requestAudioFocus() {
        // Focus is taken and released only while stealth mode is on; with it off, both focus
        // methods return at once.
        if (!db.getBoolean("stealth_mode_enabled", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and kept so the same request object can be handed to
            // abandonAudioFocusRequest later.
            if (focusRequest == null) focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build();
            audioManager.requestAudioFocus(focusRequest);
        } else audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public final void releaseAudioFocus() {
        if (!db.getBoolean("stealth_mode_enabled", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is abandoned if this instance never built a request.
            if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            try {
                // Any exception from the pre-O release call is swallowed.
                audioManager.abandonAudioFocus(null);
            } catch (Exception e) {}
        }
    }

    // Occupies the microphone; while another app holds it, retries every 750 ms.
    public synchronized void startRecording(Listener listener) {
        // Already holding the microphone: report success without reopening the record.
        if (isRecording()) {
            if (listener != null) listener.onRecordingChanged(true);
            return;
        }
        // Without RECORD_AUDIO no record is tried; the user gets an alert notification and the
        // listener is not called.
        if (permission.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            try {
                // A record that a busy source left idle is released before the next attempt.
                if (audioRecord != null) audioRecord.release();
                // The source is read again on every attempt, so a changed protection_mode applies
                // from the next retry on.
                audioRecord = new AudioRecord(getAudioSource(), 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
                // A record that failed to start stays out of the recording state, which sends this
                // call into polling rather than reporting success.
                if (isRecording()) {
                    // Polling stops before the flag is stored, which ends the retry chain and
                    // releases audio focus taken for it.
                    stopPolling(); db.putBoolean(Settings.getDisabledKey(context), true);
                    if (listener != null) listener.onRecordingChanged(true);
                } else schedulePolling(listener);
            } catch (Exception e) {
                // Any failure while building or starting tears everything down and stores
                // protection as off before telling the listener.
                stopRecording(false);
                if (listener != null) listener.onRecordingChanged(false);
            }
        } else WidgetNotification.showAlertNotification(context, context.getString(R.string.missing_micro_permission));
    }

    public final void schedulePolling(Listener listener) {
        // While one poll chain runs, later calls change nothing and the chain keeps its first
        // listener.
        if (pollExecutor == null) {
            requestAudioFocus();
            pollTask = createPollTask(listener);
            pollExecutor = new ScheduledThreadPoolExecutor(1);
            // Only the first retry is queued here; each run of the task queues the next one 750 ms
            // later.
            pollExecutor.schedule(pollTask, 750L, TimeUnit.MILLISECONDS);
        }
    }
    public final Runnable createPollTask(Listener listener) {
        return new Runnable() {
            @Override public void run() {
                synchronized (Recorder.this) {
                    // A stop that ran meanwhile has dropped this task, so it takes no microphone.
                    if (pollTask != this) return;
                    startRecording(listener);
                    pollExecutor.schedule(this, 750L, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    /**
     * With temporarily true, the stored protection flag keeps its current value.
     */
    public synchronized void stopRecording(boolean temporarily) {
        // Polling stops first so no pending retry can open a new record after this one is
        // released.
        stopPolling();
        if (audioRecord != null) {
            try {
                // stop throws on a record that never started; the catch still drops the reference
                // so the next start builds a fresh record.
                audioRecord.stop(); audioRecord.release(); audioRecord = null;
            }catch (Exception e) { audioRecord = null; }
        }
        // Protection.isProtectionActive reads this same key, so a full stop makes it report
        // protection as off.
        if (!temporarily) db.putBoolean(Settings.getDisabledKey(context), false);
    }

    public final void stopPolling() {
        if (pollExecutor != null) {
            pollExecutor.shutdownNow(); pollExecutor = null;
        }
        // Cleared even when no executor exists, so a poll already running fails its identity
        // check.
        pollTask = null;
        releaseAudioFocus();
    }
}
