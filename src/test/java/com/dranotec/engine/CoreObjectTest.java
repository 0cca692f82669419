/*
 * Tests the engine's object model without running frames. Objects are driven by direct handleEvent
 * calls and by tick calls with explicit seconds. A Recorder host or target logs every event name
 * it receives, so assertions read what was raised and how often. The tests cover trigger matching
 * and one-shot firing, timer finish, value clamping with limit events, the tweenTo event, a
 * serialize/parse round trip and life timers.
 */
package com.dranotec.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/** The engine's object model: triggers, timers, values, the kill event and the text format. */
public class CoreObjectTest
{
	/** A host that keeps the names of the GAME events it is handed. */
	private static final class Recorder extends GameObject
	{
		/**
		 * Names are logged in arrival order with duplicates kept, so a test can count repeats.
		 */
		final ArrayList<String> names = new ArrayList<String>();

		Recorder(String id)
		{
			super(id);
		}

		@Override
		public void handleEvent(Event event)
		{
			names.add(event.name);
			super.handleEvent(event);
		}
	}

	@Test
	public void triggerSendsItsActionWhenItsConditionReachesTheObject()
	{
		GameObject button = new GameObject("button");
		Recorder door = new Recorder("door");
		// The condition is GAME "pressed" from button. The action sends GAME "open" to door with
		// TARGET scope.
		button.addTrigger(new Trigger("t_open", new Event(button, EventType.GAME, "pressed"),
			new Event(door, EventType.GAME, "open"), Scope.TARGET));

		// The type and name match, but the source is door, so the trigger must not fire.
		button.handleEvent(new Event(door, EventType.GAME, "pressed"));
		assertFalse("an event from another source does not match", door.names.contains("open"));

		Event press = new Event(button, EventType.GAME, "pressed");
		button.handleEvent(press);
		assertTrue(door.names.contains("open"));
		assertTrue("HANDLE consumes the condition event", press.isConsumed());

		door.names.clear();
		// A third "pressed" after the trigger has fired must do nothing.
		button.handleEvent(new Event(button, EventType.GAME, "pressed"));
		assertFalse("a trigger with repeat count 0 fires once", door.names.contains("open"));
	}

	@Test
	public void timerRaisesFinishToItsHostWhenItRunsOut()
	{
		Recorder host = new Recorder("host");
		Timer timer = new Timer("blink");
		host.addChild(timer);
		// The timer runs 1.0 s. The first tick reaches 0.6 s, still short; the second reaches 1.2
		// s and crosses it.
		timer.start(1.0f);

		host.tick(0.6f);
		assertFalse(host.names.contains("blink_timer_finish"));
		host.tick(0.6f);
		assertTrue(host.names.contains("blink_timer_finish"));

		host.names.clear();
		host.tick(2.0f);
		assertFalse("a finished timer stays quiet", host.names.contains("blink_timer_finish"));
	}

	@Test
	public void valueTweenedPastItsRangeRaisesTheLimitEventOnce()
	{
		Recorder host = new Recorder("host");
		// The value starts at 5 in [0,10] and is tweened toward 20 over 1 s. Twenty ticks of 0.1 s
		// run 2 s, past the tween's end, yet the value stays clamped at 10 and the maximum event
		// is counted once.
		Value health = new Value("hp", 5.0f, Range.of(0.0f, 10.0f));
		host.addChild(health);
		health.tweenTo(20.0f, 1.0f, EaseType.EASEIN);

		for(int i = 0; i < 20; i++)
		{
			host.tick(0.1f);
		}
		assertEquals(10.0f, health.getValue(), 0.0001f);
		int reached = 0;
		for(String name : host.names)
		{
			if(name.equals("hp_maximum_value_reached"))
			{
				reached++;
			}
		}
		assertEquals(1, reached);

		// Setting -3 directly clamps the value to 0 and raises the minimum event.
		health.setValue(-3.0f);
		assertTrue(host.names.contains("hp_minimum_value_reached"));
		assertEquals(0.0f, health.getValue(), 0.0001f);
	}

	@Test
	public void aTweenToEventWithAFinishPolicyStartsTheTweenOfAValueThatNeverTweened()
	{
		GameObject host = new GameObject("host");
		Value speed = new Value("speed", 0.0f, null);
		host.addChild(speed);
		// The data array is target 4, duration 1 s, ease and finish policy. The ticks add up to
		// 1.1 s, past the duration, so the value must sit at 4.
		speed.handleEvent(new Event(speed, EventType.GAME, "tweenTo", new Object[] {4.0f, 1.0f, EaseType.CONSTANT, FinishPolicy2.NONE}));
		host.tick(0.5f);
		host.tick(0.6f);
		assertEquals(4.0f, speed.getValue(), 0.0001f);
	}

	@Test
	public void serializedValueReadsBackWithTheSameState()
	{
		Value speed = new Value("speed", 3.5f, Range.of(-1.0f, 8.0f));
		// Delta, tag and trigger are all set, so the round trip checks that each one survives.
		speed.setDelta(0.25f);
		speed.addTag("boosted");
		speed.addTrigger(new Trigger("t_fast", new Event(speed, EventType.GAME, "speed_maximum_value_reached"),
			new Event(null, EventType.GAME, "too_fast"), Scope.GLOBAL));
		DataWriter writer = new DataWriter();
		speed.serialize(writer);

		Value copy = Value.parse(writer.getText(), null);
		assertEquals(3.5f, copy.getValue(), 0.0f);
		assertEquals(0.25f, copy.getDelta(), 0.0f);
		assertEquals(8.0f, copy.getMaximum(), 0.0f);
		assertEquals(-1.0f, copy.getMinimum(), 0.0f);
		assertEquals("speed", copy.id);
		assertTrue(copy.hasTag("boosted"));
		assertNotNull(copy.getTrigger("t_fast"));
	}

	@Test
	public void killEventTakesTheObjectOutOfItsParentAfterItsLifeTime()
	{
		GameObject level = new GameObject("level");
		GameObject spark = new GameObject("spark");
		level.addChild(spark);
		// A 0.5 s life is checked at 0.3 s, when spark is still a child, and at 0.9 s, when it is
		// gone and its parent is cleared.
		LifeTimers.addLifeTimer(spark, 0.5f);

		level.tick(0.3f);
		assertSame(spark, level.getComponent("spark"));
		level.tick(0.3f);
		level.tick(0.3f);
		assertNull(level.getComponent("spark"));
		assertNull(spark.parent);
	}
}
