package com.brimelin.srmapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Share intents for recorded files, through the app's FileProvider. After starting one it sends
 * the "media_shared" broadcast, on which the galleries leave edit mode.
 */
public abstract class ShareUtils {

    public static final String ACTION_MEDIA_SHARED = "media_shared";

    public static void shareVideoFile(Context context, String path) {
        share(context, Collections.singletonList(new File(path)));
    }

    public static void shareAudioFile(Context context, String path) {
        share(context, Collections.singletonList(new File(path)));
    }

    /**
     * Shares per recording the mixed video if there is one, else its video, or for an audio
     * recording its SRM wav.
     */
    public static void shareRecordings(Context context, List<SrmRecording> recordings) {
        ArrayList<File> files = new ArrayList<>();
        for (SrmRecording recording : recordings) {
            File file;
            if (recording.getRecordingTypeEnum() == RecordingType.AUDIO) {
                file = FileUtils.getFileWithExtension(recording.getFilePathOpus(), FileConfig.SRM_WAV_EXT);
            } else {
                String merged = recording.getVideoPathMerged();
                file = (merged != null && new File(merged).exists()) ? new File(merged) : new File(recording.getVideoPath());
            }
            if (file != null && file.exists()) {
                files.add(file);
            }
        }
        if (!files.isEmpty()) {
            share(context, files);
        }
    }

    private static void share(Context context, List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            String fileType = file.getName().endsWith(".mp4") ? "video/mp4" : "audio/wav";
            type = (type == null || type.equals(fileType)) ? fileType : "*/*";
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        context.sendBroadcast(new Intent(ACTION_MEDIA_SHARED).setPackage(context.getPackageName()));
    }
}
