/*
 * Mixes several audio clips into one encoded file. Callers add AudioSource entries, each a Uri
 * with an input range, an output range and a volume interpolator, then set the target file and
 * call start. start decodes each input range into a cached SoundFile per Uri and mixes each into
 * one output SoundFile at its output range. It then encodes the covered span to the target file,
 * reporting progress 0.1, 0.3, 0.8 and 1.0 to the listener. stop clears isActive, so the next
 * checkActive throws and start reports an error; release drops the listener and the cache.
 */
package com.talrivel.video.transcoder;

import android.media.MediaFormat;
import android.net.Uri;

import com.talrivel.transcoder.IProgressListener;
import com.talrivel.video.data.models.effects.VolumeInterpolator;
import com.utils.Log;
import com.utils.StringUtils;
import com.utils.audio.SoundFile;
import com.utils.executor.Executor;
import com.utils.executor.ValueCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioComposer
{
	private static final String TAG = Log.getTag( AudioComposer.class );

	private final List<AudioSource> audioSources = new ArrayList<>();

	private final MediaFormat outputAudioFormat;
	/**
	 * One SoundFile per Uri, created synchronously on first get and shared by both loops in start;
	 * the cache's onRemove hook releases each SoundFile.
	 */
	private final ValueCache<Uri, SoundFile> soundFiles = new ValueCache<Uri, SoundFile>( SoundFile::new ).onRemove( ( uri, soundFile ) -> soundFile.release() ).asyncCreate( false );
	private File targetFile;
	/**
	 * isRunning blocks overlapping start calls, while isActive is the cancel flag that stop
	 * clears.
	 */
	private final AtomicBoolean isActive = new AtomicBoolean( false );
	private final AtomicBoolean isRunning = new AtomicBoolean( false );
	private IProgressListener progressListener;

	public AudioComposer( MediaFormat outputAudioFormat, IProgressListener progressListener )
	{
		this.outputAudioFormat = outputAudioFormat;
		this.progressListener = progressListener;
	}

	private void notifyStart()
	{
		Executor.doIfExists( progressListener, IProgressListener::onTranscodingStart );
	}

	private void notifyDone()
	{
		Executor.doIfExists( progressListener, IProgressListener::onTranscodingDone );
	}

	private void notifyError( Exception e )
	{
		Executor.doIfExists( progressListener, listener -> listener.onTranscodingError( e ) );
	}

	private void notifyProgress( float progress )
	{
		Executor.doIfExists( progressListener, listener -> listener.onTranscodingProgress( progress ) );
	}

	public void addAudioSource( AudioSource audioSource )
	{
		audioSources.add( audioSource );
	}

	public void setTargetFile( File targetFile )
	{
		this.targetFile = targetFile;
	}

	public void start()
	{
		if ( !isRunning.compareAndSet( false, true ) )
		{
			Log.w( TAG, "Already started" );
			return;
		}
		isActive.set( true );

		try
		{
			notifyStart();
			notifyProgress( 0.1F );

			// 1. decode all sources and works only on memory

			Collections.sort( audioSources, ( o1, o2 ) ->
			{
				Segment inputSegment1 = o1.getInputSegment();
				Segment inputSegment2 = o2.getInputSegment();

				int compare = StringUtils.compare( o1.getAudioFile().getPath(), o2.getAudioFile().getPath() );
				if ( compare == 0 ) compare = Long.compare( inputSegment1.getStart(), inputSegment2.getStart() );
				return compare;
			} );

			for ( AudioSource audioSource : audioSources )
			{
				checkActive();

				Segment inputSegment = audioSource.getInputSegment();
				SoundFile soundFile = soundFiles.get( audioSource.getAudioFile() );
				// Sources whose file yields no audio format are skipped here and again in the
				// mixing loop.
				if ( soundFile.getAudioFormat() == null ) continue;

				try
				{
					soundFile.decode( inputSegment.start, inputSegment.end );
				}
				catch ( SoundFile.AudioDecodeException e )
				{
					// A decode failure is only logged; mixing still runs on whatever that
					// SoundFile holds.
					Log.e( TAG, e );
				}
			}
			notifyProgress( 0.3F );

			// 2. sort all audio entries by output position, from the biggest length to the lowest
			Collections.sort( audioSources, ( o1, o2 ) ->
			{
				Segment outputSegment1 = o1.getOutputSegment();
				Segment outputSegment2 = o2.getOutputSegment();

				int compare = Long.compare( outputSegment1.getStart(), outputSegment2.getStart() );
				if ( compare == 0 ) compare = -Long.compare( outputSegment1.getDuration(), outputSegment2.getDuration() );
				return compare;
			} );

			SoundFile output = new SoundFile();
			output.setAudioFormat( outputAudioFormat );

			// Tracks the union of all output ranges for the encode step. Example: outputs 1000 to
			// 4000 and 3000 to 6000 give 1000 to 6000.
			long outputStart = Long.MAX_VALUE;
			long outputEnd = Long.MIN_VALUE;
			for ( AudioSource audioSource : audioSources )
			{
				checkActive();

				SoundFile soundFile = soundFiles.get( audioSource.getAudioFile() );
				if ( soundFile.getAudioFormat() == null ) continue;

				Segment inputSegment = audioSource.getInputSegment();
				Segment outputSegment = audioSource.getOutputSegment();

				outputStart = Math.min( outputStart, outputSegment.getStart() );
				outputEnd = Math.max( outputEnd, outputSegment.getEnd() );

				boolean mixed = Executor.trace( TAG, Log.msg( "Mixing: ", audioSource.getAudioFile(), "; duration: ", inputSegment.getDuration() ), () -> mixSegments( output, soundFile, inputSegment, outputSegment, audioSource ) );
				// A failed mix reports an error and returns without encoding or calling
				// notifyDone; the finally block still clears both flags.
				if ( !mixed )
				{
					notifyError( new IOException( "Mixing failed with: " + audioSource.getAudioFile() ) );
					return;
				}
			}
			notifyProgress( 0.8F );

			// A stop during mixing therefore prevents the encode.
			checkActive();

			output.encode_v2( targetFile, outputStart, outputEnd );
			notifyProgress( 1.0F );
			notifyDone();
		}
		catch ( Exception e )
		{
			// The InterruptedException thrown by checkActive after stop also lands here, so a
			// cancel is reported as an error.
			notifyError( e );
		}
		finally
		{
			// Clearing the flags lets start() be called again after success, failure or stop.
			isActive.set( false );
			isRunning.set( false );
		}
	}

	/**
	 * Wraps mixing_v2 in Executor.doSafe, passing the input and output bounds and the source's
	 * volume interpolator.
	 */
	static Boolean mixSegments( SoundFile output, SoundFile soundFile, Segment inputSegment, Segment outputSegment, AudioSource audioSource ) throws Exception
	{
		return Executor.doSafe( () -> output.mixing_v2( soundFile, inputSegment.getStart(), inputSegment.getEnd(), outputSegment.getStart(), outputSegment.getEnd(), audioSource.getVolumeInterpolator() ) );
	}

	private void checkActive() throws InterruptedException
	{
		if ( isActive.get() ) return;
		throw new InterruptedException();
	}

	/**
	 * Does not wait: start notices only at its next checkActive call.
	 */
	public void stop()
	{
		isActive.set( false );
	}

	public void release()
	{
		progressListener = null;
		soundFiles.clear();
		audioSources.clear();
	}

	public static class AudioSource
	{
		private final Uri audioFile;

		private final Segment inputSegment;
		private final Segment outputSegment;
		private final VolumeInterpolator volumeInterpolator;

		public AudioSource( Uri audioFile, Segment inputSegment, Segment outputSegment, VolumeInterpolator volumeInterpolator )
		{
			this.audioFile = audioFile;
			this.inputSegment = inputSegment;
			this.outputSegment = outputSegment;
			this.volumeInterpolator = volumeInterpolator;
		}

		public Uri getAudioFile()
		{
			return audioFile;
		}

		public Segment getInputSegment()
		{
			return inputSegment;
		}

		public Segment getOutputSegment()
		{
			return outputSegment;
		}

		public VolumeInterpolator getVolumeInterpolator()
		{
			return volumeInterpolator;
		}
	}

	/**
	 * An inclusive-or-exclusive range is not defined here; duration is simply end minus start,
	 * with no check that start precedes end. The fields are package-private, so start reads
	 * inputSegment.start directly.
	 */
	public static class Segment
	{
		long start;
		long end;

		public Segment( long start, long end )
		{
			this.start = start;
			this.end = end;
		}

		public long getStart()
		{
			return start;
		}

		public long getEnd()
		{
			return end;
		}

		public long getDuration()
		{
			return end - start;
		}
	}
}
