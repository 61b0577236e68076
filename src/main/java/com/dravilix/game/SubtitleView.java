/*
 * Overlays timed subtitles on a VideoView. The constructor parses a raw resource into cues, adds a
 * bottom-aligned TextView to the given layout and starts a timer. Every 100 ms the timer posts an
 * update to the UI thread, which shows the text for the video's current position. stop ends the
 * updates.
 */
package com.dravilix.game;

import android.app.Activity;
import android.graphics.Color;
import android.text.StaticLayout;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SubtitleView
{
	private class Task extends TimerTask
	{
		public Task()
		{
			super();
		}
		@Override
		public void run()
		{
			// Ticks after stop do nothing because stop clears this flag.
			if (SubtitleView.this._Running)
			{
				SubtitleView.this.updateLabel();
			}
		}
	}
	
	private class Subtitle
	{
		public String Text;
		public long Start;
		public long End;
	}
	
	// =========================================================================
	
	Activity _Context;
	ArrayList<Subtitle> _Subtitles;
	VideoView _VideoView;
	RelativeLayout _RelativeLayout;
	TextView _TextView;
	StaticLayout _StaticLayout;
	Task _Task;
	Timer _Timer;
	String _Text;
	boolean _Running;

	public SubtitleView(Activity context,
			VideoView view,
			RelativeLayout layout,
			int subtitle)
	{
		this._Context = context;
		this._VideoView = view;
		this._RelativeLayout = layout;

		this._Running = true;
		
		this._TextView = new TextView(context);
		this._TextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		this._TextView.setBackgroundColor(Color.TRANSPARENT);
	    this._TextView.setShadowLayer(3, 0, 0, Color.BLACK);
	    this._TextView.setTextColor(Color.WHITE);
	    this._TextView.setPadding(5, 5, 5, 25);
		setSubtitles(subtitle);
		
		LayoutParams rlp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this._RelativeLayout.addView(this._TextView, rlp);
		
		this._Timer = new Timer();
		this._Task = new Task();
		this._Timer.schedule(this._Task, 100, 100);
	}

	public void stop()
	{
		this._Running = false;
		this._Timer.cancel();
	}
	
	private void setSubtitles(int subtitle)
	{
		try
		{
			// The list is created before reading, so a parse error keeps the cues read so far and
			// an empty resource gives no cues.
			this._Subtitles = new ArrayList<>();

			InputStream is = this._Context.getResources().openRawResource(subtitle);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			boolean done = false;
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss,SSS", Locale.US);
			GregorianCalendar jan1_1970 = new GregorianCalendar(1970, 0, 1);
			long jan1_1970Ms = jan1_1970.getTimeInMillis();

			while (!done)
			{
				// Each pass reads one four-line entry; a missing line on any read ends parsing, so
				// a final entry without a trailing blank line is dropped.
				for (int i = 0; i < 4; i++)
				{
					// each entry: index, timing, text, blank line
					String index = br.readLine();
					String timing = br.readLine();
					String text = br.readLine();
					String blank = br.readLine();

					if (index == null || timing == null || text == null || blank == null)
					{
						done = true;
						break;
					}

					String[] times = timing.split(Pattern.quote("-->"));
					Date start = f.parse(times[0]);
					Date end = f.parse(times[1]);

					Subtitle t = new Subtitle();
					// Times parse as a moment on 1 January 1970 in the default zone; subtracting
					// that day's midnight leaves milliseconds into the video, e.g. 00:01:02,500
					// gives 62500.
					t.Start = start.getTime() - jan1_1970Ms;
					t.End = end.getTime() - jan1_1970Ms;
					t.Text = text;
					this._Subtitles.add(t);
				}
			}
			br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void updateLabel()
	{
		this._Context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted to the UI thread because the TextView may only be changed there.
				SubtitleView.this._TextView.setText(findTextAtTime(SubtitleView.this._VideoView.getCurrentPosition()));
			}
		});
	}

	private String findTextAtTime(long time)
	{
		for (Subtitle subtitle : this._Subtitles)
		{
			// Start is inclusive and end exclusive; the first matching cue in file order wins, and
			// an empty string clears the label between cues.
			if ((subtitle.Start <= time) && subtitle.End > time)
			{
				return subtitle.Text;
			}
		}
		return "";
	}
}
