/*
 * Generates media suggestions from the loaded suggestion flows and schedules the alarms that
 * trigger generation. Alarms are registered with a wakeup intent from WakeupReceiver for this
 * service, and onHandleWork then calls startCheckSuggestions, which requests a media scan when
 * flows are loaded. A static listener reacts to each full-scan event by running
 * checkSuggestionFlowsSync in the background. That method asks each flow to build a suggestion,
 * drops ones already stored, saves the rest, trims the stored list and may post a notification.
 * Two static AtomicBoolean flags guard the start step and the check step separately.
 */
package com.talrivel.video.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.talrivel.video.R;
import com.talrivel.video.activities.ActivityController;
import com.talrivel.video.consts.FA;
import com.talrivel.video.controllers.notifications.NotificationController;
import com.talrivel.video.controllers.notifications.SuggestionNotification;
import com.talrivel.video.controllers.suggestions.SuggestionFactory;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.data.models.templates.SuggestionFlows;
import com.talrivel.video.data.suggestion.SuggestionController;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.talrivel.video.loaders.SuggestionFlowsLoader;
import com.talrivel.video.managers.AnalyticsManager;
import com.talrivel.video.servicemanager.CompatService;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ImageUtils;
import com.utils.ArrayUtils;
import com.utils.EventDate;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.ResourceUtils;
import com.utils.StringUtils;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SuggestionsAlarmService extends CompatService
{
	/**
	 * Upper bound on stored suggestions: removeOldSuggestions deletes every entry from index 7
	 * onward of the list returned by getAll.
	 */
	private static final int MAX_SUGGESTIONS_COUNT = 7;
	private final static String TAG = Log.getTag( SuggestionsAlarmService.class );

	/**
	 * Claimed with compareAndSet by checkSuggestionFlowsSync, so a second caller returns at once
	 * instead of waiting, and its onChanged is never run.
	 */
	private static final AtomicBoolean inProcess = new AtomicBoolean( false );
	/**
	 * Passed to Executor.doSyncTask as the flag for the start-check task.
	 */
	private static final AtomicBoolean inStartCheckProcess = new AtomicBoolean( false );

	/**
	 * Runs once when the class loads, so the scan listener is registered a single time per
	 * process; partial scans are ignored and only full scans start a check.
	 */
	static
	{
		EventsController.onReceiveEventAsync( MediaController.MediaContentScannedEvent.class, event ->
		{
			if ( event.isFullScan() ) checkSuggestionFlows();
		} );
	}

	public static void startCheckSuggestions()
	{
		// The scan is requested only when the flow list exists; the 3 second sleep follows the
		// request inside the task given to doSyncTask.
		Executor.runInBackgroundAsync( () ->
		{
			Executor.doSyncTask( inStartCheckProcess, () ->
			{
				Log.i( TAG, "checkSuggestions" );

				Executor.doIfExists( SuggestionFlowsLoader.getInstance().getSuggestionFlows(), source -> MediaScanService.startScan() );
				SystemClock.sleep( 3000L );
			} );
		} );
	}

	private static void checkSuggestionFlows()
	{
		Executor.runInBackgroundAsync( () -> checkSuggestionFlowsSync( SuggestionProcessor::notifyChanged ) );
	}

	/**
	 * Returns true only when a suggestion already stored for the same flow, found by querying with
	 * the start of today, matches by sameAs; a suggestion with an empty flow id or no stored
	 * matches gives false.
	 */
	private static boolean checkTodaySuggestions( Suggestion suggestion )
	{
		if ( StringUtils.isEmpty( suggestion.getFlowId() ) ) return false;

		EventDate today = new EventDate();
		today.clearTime();

		List<Suggestion> todayExisting = SuggestionProcessor.findByFlow( suggestion.getFlowId(), today.getTime(), null );
		if ( ArrayUtils.isEmpty( todayExisting ) ) return false;

		for ( Suggestion existing : todayExisting )
		{
			if ( existing.sameAs( suggestion ) )
			{
				Log.d( TAG, "Already exists: ", existing );
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches every stored suggestion of the flow with no date bound. Returns false when none are
	 * stored or when the flow gives no date range for the new suggestion's creation time.
	 * Otherwise it returns true if any entry matches. The loop does not stop at the first match,
	 * so each match is logged.
	 */
	private static boolean checkLastSuggestions( Suggestion suggestion, SuggestionFlow flow )
	{
		List<Suggestion> existingSuggestions = SuggestionProcessor.findByFlow( flow.getId(), null, null );
		if ( ArrayUtils.isEmpty( existingSuggestions ) || flow.getDateRange( new EventDate( suggestion.getCreated() ) ) == null ) return false;

		boolean exists = false;

		for ( Suggestion existing : existingSuggestions )
		{
			if ( existing.sameAs( suggestion ) )
			{
				Log.d( TAG, "Already exists: ", existing );
				exists = true;
			}
		}

		return exists;
	}

	/**
	 * For each flow, tryCreateFromFlow hands a suggestion to the callback. Suggestions without a
	 * flow id are ignored, and ones already stored today or still current for the flow are
	 * skipped. The rest are saved, reported to analytics and possibly notified. When the flow list
	 * is absent, onChanged is passed to doIfExists as the alternative action. The finally block
	 * frees the flag even if a step throws.
	 */
	public static void checkSuggestionFlowsSync( Runnable onChanged )
	{
		if ( !inProcess.compareAndSet( false, true ) )
		{
			Log.w( TAG, "Skip check suggestions: in process" );
			return;
		}
		Log.i( TAG, "Check suggestions: start" );
		try
		{
			Executor.doIfExists( SuggestionFlowsLoader.getInstance().getSuggestionFlows(), flows ->
			{
				Log.i( TAG, "Check suggestions: count=", flows.size() );
				for ( SuggestionFlow flow : flows )
				{
					SuggestionFactory.tryCreateFromFlow( flow, suggestion ->
					{
						if ( StringUtils.isNotEmpty( suggestion.getFlowId() ) )
						{
							Log.i( TAG, "Check suggestion: ", suggestion.getName() );

							// The today check runs before the wider flow check, so a same-day
							// duplicate is reported by the more specific log message.
							if ( checkTodaySuggestions( suggestion ) )
							{
								Log.i( TAG, "Suggestion already created today: ", suggestion.getName() );
								return;
							}

							if ( checkLastSuggestions( suggestion, flow ) )
							{
								Log.i( TAG, "Last suggestion is actual: ", suggestion.getName() );
								return;
							}

							// Removing matching entries before create keeps a single stored copy
							// of an equal suggestion.
							SuggestionProcessor.removeSameAs( suggestion );
							SuggestionProcessor.create( suggestion );
							suggestion.getFlowId();

							SuggestionController.checkStartupFlows();

							AnalyticsManager.sendFa( "Suggestions", FA.Suggestions.GENERATED.as( suggestion.getName() ) );

							tryShowNotification( suggestion );
						}
					} );
				}

				// Keeps onChanged to one run per pass: removeOldSuggestions runs it itself when it
				// deletes entries and returns true, otherwise it runs here.
				if ( !removeOldSuggestions( onChanged ) )
				{
					onChanged.run();
				}
			}, onChanged );
		}
		finally
		{
			SuggestionController.updateStartupFlowsState();
			inProcess.set( false );
		}
	}

	/**
	 * Keeps the first seven entries in the order getAll returns them. Example: 10 stored gives a
	 * sublist of indexes 7 to 9, so three are removed and onChanged runs. With 7 or fewer, nothing
	 * is removed and false is returned without calling onChanged.
	 */
	private static boolean removeOldSuggestions( Runnable onChanged )
	{
		List<Suggestion> result = SuggestionProcessor.getAll();
		if ( ArrayUtils.size( result ) <= MAX_SUGGESTIONS_COUNT ) return false;

		List<Suggestion> removeList = result.subList( MAX_SUGGESTIONS_COUNT, result.size() );
		for ( Suggestion s : removeList )
		{
			SuggestionProcessor.remove( s );
		}
		onChanged.run();
		return true;
	}

	/**
	 * Only shows a notification while no activity is visible. The thumbnail is loaded at 240x135
	 * dp. The plain bitmap becomes the large icon, and a copy overlaid with frame and play
	 * drawables becomes the expanded picture.
	 */
	private static void tryShowNotification( Suggestion suggestion )
	{
		Executor.runInUIThread( () ->
		{
			// Notify only when no activity is visible
			if ( ActivityController.getVisibleActivity() != null ) return;
			GlideUtils.loadImage( suggestion.getThumbnailUri(), ViewUtils.dpToPx( 240 ), ViewUtils.dpToPx( 135 ), b ->
			{
				Drawable thumb = ImageUtils.overlayDrawable( b, ViewUtils.getDrawable( R.drawable.ic_jam_frame ), ViewUtils.getDrawable( R.drawable.ic_jam_play ) );
				Bitmap bTmp1 = ImageUtils.drawableToBitmap( b );
				Bitmap bTmp2 = ImageUtils.drawableToBitmap( thumb );
				showNotification( suggestion, bTmp1, bTmp2 );
			} );
		} );
	}

	protected static void showNotification( Suggestion suggestion, Bitmap small, Bitmap image )
	{
		// FLAG_IMMUTABLE exists from API 23, so it is added only there; older versions get
		// FLAG_UPDATE_CURRENT alone.
		PendingIntent pendingIntent = NotificationController.getNotificationIntent( SuggestionController.getSuggestionUri( suggestion ), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT );
		SuggestionNotification suggestionNotification = SuggestionNotification.getInstance();
		suggestionNotification.setSmallIcon( R.drawable.ic_jam_icon_play );
		suggestionNotification.setContentTitle( suggestion.getName() );
		suggestionNotification.setContentText( PackageUtils.getString( R.string.new_suggestion_message ) );
		suggestionNotification.setContentIntent( pendingIntent );
		suggestionNotification.setAutoCancel( true );
		suggestionNotification.setLargeIcon( small );
		// bigLargeIcon(null) hides the large icon while the notification is expanded, so only the
		// big picture shows.
		suggestionNotification.setStyle( new NotificationCompat.BigPictureStyle().bigPicture( image ).bigLargeIcon( null )
			.setSummaryText( ResourceUtils.getString( R.string.new_suggestion_message ) ) );
		suggestionNotification.show();
	}

	private static PendingIntent getPendingIntent()
	{
		return WakeupReceiver.getWakeupIntent( SuggestionsAlarmService.class );
	}

	public static void clearSuggestionEvents()
	{
		Executor.doIfExists( PackageUtils.getAlarmManager(), am -> am.cancel( getPendingIntent() ) );
	}

	/**
	 * Picks the earliest next event time among the flows, ignoring flows that return null.
	 * Example: flows giving 10:00 and 08:00 schedule 08:00. The hourly wakeup is set whether or
	 * not any date was found.
	 */
	public static void addSuggestionEvents( SuggestionFlows suggestionFlows )
	{
		EventDate nextDate = null;
		for ( SuggestionFlow suggestionFlow : suggestionFlows )
		{
			EventDate suggestionNextDate = suggestionFlow.getNextEventTime( new EventDate() );
			if ( suggestionNextDate != null )
			{
				if ( nextDate == null || nextDate.after( suggestionNextDate ) ) nextDate = suggestionNextDate;
			}
		}
		if ( nextDate != null )
		{
			setSuggestionEvent( nextDate ); // update suggestion event only if we have next date
		}
		setWakeupEvent();
	}

	/**
	 * RTC alarms use wall-clock time and do not wake a sleeping device.
	 */
	public static void setSuggestionEvent( EventDate nextDate )
	{
		Log.i( TAG, "Set suggestionEvent: ", nextDate );
		Executor.doIfExists( PackageUtils.getAlarmManager(), am ->
		{
			// Call receive after specified time
			am.set( AlarmManager.RTC, nextDate.getTimeInMillis(), getPendingIntent() );
		} );
	}

	/**
	 * Repeats every hour, starting immediately, using the same pending intent as the other alarms.
	 */
	public static void setWakeupEvent()
	{
		Log.i( TAG, "Set wakeupEvent" );
		Executor.doIfExists( PackageUtils.getAlarmManager(), am ->
		{
			am.setRepeating( AlarmManager.RTC, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS, getPendingIntent() );
		} );
	}

	@Override
	protected void onHandleWork( Intent intent )
	{
		startCheckSuggestions();
	}
}
