package com.brimelin.srmapp.gallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers only; the class is abstract so it is not instantiated.
 */
public abstract class GalleryHelper
{
	/**
	 * Returns how many recordings were removed from the database; a null db or list returns 0.
	 */
	public static int deleteRecordings(Context context, DatabaseManager db, ArrayList<SrmRecording> recordings)
	{
		int numDeleted = 0;

		if (db == null || recordings == null)
		{
			return numDeleted;
		}

		// Remove recording from database and local storage
		for (SrmRecording rec : recordings)
		{
			if (deleteRecording(context, db, rec))
			{
				numDeleted++;
			}
		}

		return numDeleted;
	}

	/**
	 * The result reflects only the database delete; failed file deletions do not change it.
	 */
	public static boolean deleteRecording(Context context, DatabaseManager db, SrmRecording rec)
	{
		if (db == null || rec == null)
		{
			return false;
		}

		// If video, delete the mobile, SRM, mix and merged audio files
		if (rec.getRecordingTypeEnum() == RecordingType.VIDEO)
		{
			// Delete the mobile wav audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.MOBILE_WAV_EXT));

			// Delete the SRM wav audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.SRM_WAV_EXT));

			// Delete the SRM m4a audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.SRM_M4A_EXT));

			// Delete mix audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.MIX_WAV_EXT));

			// Delete merged m4a audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.MERGED_M4A_EXT));
		} else if (rec.getRecordingTypeEnum() == RecordingType.AUDIO)
		{
			// Delete the SRM wav audio file
			deleteFile(context, FileUtils.getFileWithExtension(rec.getFilePathOpus(), FileConfig.SRM_WAV_EXT));
		}

		// Delete video
		deleteFile(context, rec.getVideoPath());

		// Delete merged video
		deleteFile(context, rec.getVideoPathMerged());

		// Delete video thumbnail
		deleteFile(context, rec.getVideoPathThumb());

		// Delete received audio file
		deleteFile(context, rec.getFilePathOpus());

		// Remove recording from database
		return db.deleteSrmRecording(rec.getId());
	}

	/**
	 * A null or empty path counts as deleted, so absent optional files never read as failures.
	 */
	private static boolean deleteFile(Context context, String path)
	{
		boolean deleted = true;
		if (!TextUtils.isEmpty(path))
		{
			File file = new File(path);
			deleted = deleteFile(context, file);
		}
		return deleted;
	}

	/**
	 * A file that does not exist counts as deleted.
	 */
	private static boolean deleteFile(Context context, File file)
	{
		boolean deleted = true;
		if (file != null && file.exists())
		{
			deleted = file.delete();
			// The media scan runs even when delete() returned false, so the media store follows
			// whatever state the file is in.
			refreshGallery(context, file);
		}
		return deleted;
	}

	private static void refreshGallery(Context context, File file)
	{
		MediaScannerConnection.scanFile(context,
			new String[]{file.getPath()},
			null,
			new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
				}
			}
		);

	}
}
