/*
 * Counts a duration down each frame and tells its parent when it runs out. GAME events named
 * "start", "pause", "stop", "resume" and "reset" control it through handleEvent. While it is
 * running and active, update subtracts frameTime; on reaching zero it either reloads the duration
 * or stops, then sends "<id>_timer_finish" to the parent.
 */
package com.dranotec.engine;

public final class Timer extends GameObject
{
	private float savedTime;
	private float duration = 1.0F;
	private float remaining = 1.0F;
	/**
	 * -1 repeats forever, and a positive count reloads that many more times: 2 yields three finish
	 * events, carrying 1, 0 and 0.
	 */
	public int repeatCount = 0;
	private boolean running = false;
	private boolean finished;

	public Timer(String id)
	{
		super(id);
		return;
	}

	private float getElapsed()
	{
		return this.duration - this.remaining;
	}

	private float getRemaining()
	{
		return this.remaining;
	}

	private float getDuration()
	{
		return this.duration;
	}

	public final Timer start(final float duration)
	{
		float curFrameTime = Engine.frameTime;
		this.duration = duration;
		this.remaining = duration;
		this.running = true;
		return this;
	}

	private void stop()
	{
		this.running = false;
		return;
	}

	private void pause() 
	{
		this.running = false;
		return;
	}

	private void resume()
	{
		this.running = true;
		return;
	}

	private void reset()
	{
		float curFrameTime = Engine.frameTime;
		this.remaining = this.duration;
		this.running = true;
		return;
	}

	private boolean isRunning()
	{
		return this.running;
	}

	@Override
	public final void handleEvent(Event event)
	{
		if(event.type == EventType.GAME)
		{
			if(event.name.equals("start"))
			{
				this.start(((Float)event.data).floatValue());
				event.markHandled();
			}
			else if(event.name.equals("pause") || event.name.equals("stop"))
			{
				// Pause and stop both only clear running and keep remaining, so a later "resume"
				// continues from where the count stood.
				this.running = false;
				event.markHandled();
			}
			else if(event.name.equals("resume"))
			{
				this.resume();
				event.markHandled();
			}
			else if(event.name.equals("reset"))
			{
				this.reset();
				event.markHandled();
			}
		}
		if(!event.isHandled())
		{
			super.handleEvent(event);
		}
		return;
	}

	@Override
	public final void update(float frameTime)
	{
		super.update(frameTime);
		if(this.running && this.active)
		{
			this.remaining -= frameTime;
			if(this.remaining <= 0.0F)
			{
				if(this.repeatCount > 0 || this.repeatCount == -1)
				{
					// Overshoot is dropped: with duration 1, remaining 0.1 and frameTime 0.3,
					// remaining reaches -0.2 and is reloaded to 1.0, not 0.8.
					this.remaining = this.duration;
					if(this.repeatCount != -1)
					{
						this.repeatCount--;
					}
				}
				else
				{
					this.running = false;
				}
				Event event = new Event(
					this.parent,
					EventType.GAME,
					this.id + "_timer_finish",
					this.repeatCount
				);
				// A parent must be set, since it is not null-checked here.
				this.parent.handleEvent(event);
			}
		}
		return;
	}
}
