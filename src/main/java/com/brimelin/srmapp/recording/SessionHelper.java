package com.brimelin.srmapp.recording;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.text.TextUtils;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.gallery.GalleryFragment;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.synchronize.SynchronizeAudioActivity;
import com.brimelin.srmapp.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;

public abstract class SessionHelper
{
	/**
	 * Save and synchronize the current active session, and go to the {@link SynchronizeAudioActivity}.
	 * @param context       A context
	 * @param mainActivity  The main activity to start the {@link SynchronizeAudioActivity} from for activity result.
	 * @return TRUE if the session was saved and synchronized, FALSE if not or on error.
	 */
	public static boolean synchronizeActiveSession(final Context context, final MainActivity mainActivity)
	{
		// Get the active session and synchronize it.
		SRMManager srmManager = SRMManager.getInstance(context);
		SrmSession activeSession = srmManager.getActiveSession();

		return synchronizeSession(context, mainActivity, activeSession);
	}

	/**
	 * Save and synchronize given session, and go to the {@link SynchronizeAudioActivity}.
	 * @param context       A context
	 * @param mainActivity  The main activity to start the {@link SynchronizeAudioActivity} from for activity result.
	 * @param session       The session to synchronize
	 * @return TRUE if the session was saved and synchronized, FALSE if not or on error.
	 */
	public static boolean synchronizeSession(final Context context, final MainActivity mainActivity, SrmSession session)
	{
		if (context == null)
		{
			return false;
		}

		// Get the database manager.
		DatabaseManager dbManager = DatabaseManager.getInstance(context);

		// Save the session as "finished".
		if (session != null)
		{
			// Set the location.
			setSessionLocation(context, session);

			// Store the updated session.
			session.setStateEnum(SessionState.FINISHED);
			// The session is marked finished even when no activity is given, in which case false
			// is still returned.
			dbManager.saveSrmSession(session);
		}

		// Open the synchronize activity.
		if (mainActivity != null && session != null)
		{
			// Create an intent to open the synchronize activity for this session.
			Intent synchronizeIntent = new Intent(mainActivity, SynchronizeAudioActivity.class);
			// Key under which the session id travels to the synchronize activity.
			synchronizeIntent.putExtra("session_id", session.getId());

			// Start the activity for result, the result will be handled by the main activity's onActivityResult().
			mainActivity.startActivityForResult(synchronizeIntent, GalleryFragment.REQUEST_SESSION_UPDATE_AND_OPEN);
			mainActivity.setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);

			return true;
		}

		return false;
	}

	/**
	 * Discard the current active session.
	 * @param context       A context
	 * @return TRUE if the session was discarded, FALSE if not or on error.
	 */
	public static boolean discardActiveSession(final Context context)
	{
		if (context == null)
		{
			return false;
		}

		// Get the database manager.
		DatabaseManager dbManager = DatabaseManager.getInstance(context);

		// Get the active session.
		SRMManager srmManager = SRMManager.getInstance(context);
		SrmSession activeSession = srmManager.getActiveSession();

		// Save the session as "data discarded".
		if (activeSession != null)
		{
			// Set the location.
			setSessionLocation(context, activeSession);

			// Store the updated session.
			activeSession.setStateEnum(SessionState.DATA_DISCARDED);
			dbManager.saveSrmSession(activeSession);
		}

		// Returns true even when there was no active session to discard.
		return true;
	}

	/**
	 * Helper method which sets the location of the session according to the retrieved last known address.
	 * This does not save the session, but you do need to store the session after calling this method if you want the location to be saved.
	 * @param context   A context
	 * @param session   The session to store the location of
	 * @return TRUE on success, FALSE if not
	 */
	private static boolean setSessionLocation(final Context context, SrmSession session)
	{
		// Check if the context and session aren't null.
		if (context == null || session == null)
		{
			return false;
		}

		SRMManager srmManager = SRMManager.getInstance(context);
		Address lastAddress = srmManager.getLocationAddress();

		// Without a known address the session's existing location fields are kept.
		if (lastAddress != null)
		{
			session.setLatitude(lastAddress.getLatitude());
			session.setLongitude(lastAddress.getLongitude());
			session.setLocation(lastAddress.getLocality());
		}

		return true;
	}

	/**
	 * Get the string which should be displayed for the name of the given session.
	 * @param context   The context to get the string resources from
	 * @param session   The session to retrieve the name for
	 * @return A string containing the name which should be displayed for this session
	 */
	public static String getSessionName(final Context context, final SrmSession session)
	{
		// Check.
		if (context == null || session == null)
		{
			return null;
		}

		// Get the session name.
		String sessionName = session.getName();

		// If the session name isn't changed we need to fetch the recordings from this session,
		// and make a new name for the session.
		if (!session.getIsNameChanged())
		{
			Resources res = context.getResources();

			DatabaseManager dbManager = DatabaseManager.getInstance(context);
			long numRecordings = dbManager.getNumSrmRecordings(session.getId());
			String location = session.getLocation();

			// The plural string is used for every count except exactly one, including zero.
			sessionName = res.getString(R.string.session_name_multiple, numRecordings);
			if (numRecordings == 1)
			{
				sessionName = res.getString(R.string.session_name_single, numRecordings);
			}

			// A non-empty location switches to the variant that includes it.
			if (!TextUtils.isEmpty(location))
			{
				sessionName = res.getString(R.string.session_name_with_location_multiple, numRecordings, location);
				if (numRecordings == 1)
				{
					sessionName = res.getString(R.string.session_name_with_location_single, numRecordings, location);
				}
			}
		}

		return sessionName;
	}

	/**
	 * Returns TRUE if the given session is in the same phone boot as it was started, FALSE if not.
	 * @param session   The session to check
	 * @return TRUE if the given session is in the same phone boot as it was started, FALSE if not.
	 */
	public static boolean isSessionInSamePhoneBoot(SrmSession session)
	{
		if (session == null)
		{
			return false;
		}

		// Boot time is estimated as wall-clock now minus time since boot. Example: now
		// 1,000,000,000 ms and 200,000 ms since boot give a boot time of 999,800,000 ms. A
		// wall-clock change moves this estimate.
		Date currentDate = Calendar.getInstance().getTime();
		Date sessionStartTime = session.getDateAdded();
		long elapsedMs = DateHelper.getElapsedTimeSinceBootInMs();
		long bootTime = currentDate.getTime() - elapsedMs;

		return (sessionStartTime.getTime() > bootTime);
	}
}
