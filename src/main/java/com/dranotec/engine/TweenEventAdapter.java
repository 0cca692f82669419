/*
 * Exposes one Tween's fields to the event system. A GETTER event puts the named field into
 * event.data, and a SETTER event writes event.data into the field; each marks the event handled.
 * Value arrays travel as comma-joined strings and enum fields as their constant names. Setters
 * write the fields directly, so none of the restart logic in the Tween start methods runs, and
 * isDone or isReversed only change when they are set explicitly.
 */
package com.dranotec.engine;

import com.dranotec.a.util.Tokenizer;

import java.util.ArrayList;

public final class TweenEventAdapter extends GameObject {

	/**
	 * Stored as passed in, so changes made through events reach the same Tween the caller holds.
	 */
	private Tween tween;
	
	public TweenEventAdapter(Tween tween) {
		super("event_adapter");
		this.tween = tween;
		// Reports the type name "Tween" while the object's own name stays "event_adapter".
		this.typeName = "Tween";
	}
	
	@Override
	public final void handleEvent(Event event) {
		// Event names not listed below fall through without being marked handled.
		if ( event.type == EventType.GETTER ) {
			if ( event.name.equals( "get_initial_values" ) ) {
				if ( this.tween.initialValues != null ) {
					String initialValuesStr = "";
					// A null array and an empty array both give "", and set_initial_values turns
					// "" back into null, so an empty array does not survive a get followed by a
					// set.
					if ( this.tween.initialValues.length > 0 ) {
						for ( int i = 0; i < this.tween.initialValues.length; i++ ) {
							initialValuesStr = new StringBuilder(String.valueOf(initialValuesStr)).append(this.tween.initialValues[i]).append(",").toString();
						}
						// Trims the trailing comma, e.g. "1.0,2.0," becomes "1.0,2.0".
						initialValuesStr = initialValuesStr.substring(0, initialValuesStr.length()-1);
					}
					event.data = initialValuesStr;
				} else {
					event.data = "";
				}
				event.markHandled();
			}
			else if ( event.name.equals( "get_target_values" ) ) {
				if ( this.tween.targetValues != null ) {
					String targetValuesStr = "";
					if ( this.tween.targetValues.length > 0 ) {
						for ( int i = 0; i < this.tween.targetValues.length; i++ ) {
							targetValuesStr = new StringBuilder(String.valueOf(targetValuesStr)).append(this.tween.targetValues[i]).append(",").toString();
						}
						targetValuesStr = targetValuesStr.substring(0, targetValuesStr.length()-1);
					}
					event.data = targetValuesStr;
				} else {
					event.data = "";
				}
				event.markHandled();
			}
			else if ( event.name.equals( "get_path" ) ) {
				// Hands out the Path object itself, not a serialized form.
				event.data = this.tween.path;
				event.markHandled();
			}
			else if ( event.name.equals( "get_time" ) ) {
				event.data = this.tween.time;
				event.markHandled();
			}
			else if ( event.name.equals( "get_type" ) ) {
				event.data = this.tween.type.toString();
				event.markHandled();
			}
			else if ( event.name.equals( "get_finish_policy" ) ) {
				event.data = this.tween.finishPolicy.toString();
				event.markHandled();
			}
			else if ( event.name.equals( "get_progress" ) ) {
				event.data = this.tween.progress;
				event.markHandled();
			}
			else if ( event.name.equals( "get_is_running" ) ) {
				event.data = this.tween.isRunning;
				event.markHandled();
			}
			else if ( event.name.equals( "get_is_done" ) ) {
				event.data = this.tween.isDone;
				event.markHandled();
			}
			else if ( event.name.equals( "get_is_reversed" ) ) {
				event.data = this.tween.isReversed;
				event.markHandled();
			}
		} else if ( event.type == EventType.SETTER ) {
			if ( event.name.equals( "set_initial_values" ) ) {
				// Data must be a String. A non-empty one is parsed as comma-separated floats, and
				// an empty one clears the start values.
				if ( !((String)event.data).isEmpty() ) {
					String valStr = (String)event.data;
					Tokenizer tok = new Tokenizer( valStr, "," );
					ArrayList<Float> vals = new ArrayList<Float>();
					while ( tok.hasMore() ) {
						vals.add( Float.parseFloat(tok.next()) );
					}
					this.tween.initialValues = new float[vals.size()];
					for ( int i = 0; i < vals.size(); i++ ) {
						this.tween.initialValues[i] = vals.get(i);
					}
				} else {
					this.tween.initialValues = null;
				}
				event.markHandled();
			}
			else if ( event.name.equals( "set_target_values" ) ) {
				if ( ((String)event.data).isEmpty() ) {
					this.tween.targetValues = null;
				} else {
					String valStr = (String)event.data;
					Tokenizer tok = new Tokenizer( valStr, "," );
					ArrayList<Float> vals = new ArrayList<Float>();
					while ( tok.hasMore() ) {
						vals.add( Float.parseFloat(tok.next()) );
					}
					this.tween.targetValues = new float[vals.size()];
					for ( int i = 0; i < vals.size(); i++ ) {
						this.tween.targetValues[i] = vals.get(i);
					}
				}
				event.markHandled();
			}
			else if ( event.name.equals( "set_path" ) ) {
				this.tween.path = (Path) event.data;
				event.markHandled();
			}
			else if ( event.name.equals( "set_time" ) ) {
				// Data must be a boxed Float; any other type makes the cast throw
				// ClassCastException.
				this.tween.time = (Float)event.data;
				event.markHandled();
			}
			else if ( event.name.equals( "set_type" ) ) {
				// valueOf needs an exact constant name such as "EASEIN" and throws
				// IllegalArgumentException otherwise.
				this.tween.type = EaseType.valueOf( (String)event.data );
				event.markHandled();
			}
			else if ( event.name.equals( "set_finish_policy" ) ) {
				this.tween.finishPolicy = FinishPolicy2.valueOf( (String)event.data );
				event.markHandled();
			}
			else if ( event.name.equals( "set_progress" ) ) {
				this.tween.progress = (Float)event.data;
				event.markHandled();
			}
			else if ( event.name.equals( "set_is_running" ) ) {
				this.tween.isRunning = (Boolean)event.data;
				event.markHandled();
			}
			else if ( event.name.equals( "set_is_done" ) ) {
				// Writes the flag directly; unlike advance or reset, nothing else changes with it.
				this.tween.isDone = (Boolean)event.data;
				event.markHandled();
			}
			else if ( event.name.equals( "set_is_reversed" ) ) {
				this.tween.isReversed = (Boolean)event.data;
				event.markHandled();
			}
		}
	}

}
