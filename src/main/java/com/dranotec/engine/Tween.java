/*
 * Animates a set of float values from initial to target over a duration, or drives a Path by
 * sweeping a one-element parameter from 0 to the path's size. Callers start it with
 * startWithValues, startWithEase or startPath, then call advance(dt) each frame and use the
 * returned array. advance adds dt to progress, applies the finish policy once progress reaches
 * time, and passes the normalized fraction to the static interpolate or to Path.interpolate.
 * pause, play and reset only toggle the isRunning and isDone flags. save writes the state through
 * a DataWriter, and fromString rebuilds it and recomputes isDone and isReversed from the saved
 * values.
 */
package com.dranotec.engine;

import com.dranotec.a.util.Tokenizer;

import java.util.ArrayList;

public final class Tween {

	/**
	 * Start and end vectors, one float per animated component. interpolate sizes its result by
	 * initialValues, so targetValues must be at least as long. For a path tween they hold the
	 * single parameter 0 and path.size(), and REVERSE swaps the two arrays.
	 */
	float[] initialValues = null;
	float[] targetValues = null;
	/**
	 * When non-null, advance hands the work to this path instead of interpolating the arrays, and
	 * getTargetValues reads the path's last node.
	 */
	Path path = null;
	
	/**
	 * Duration in the same units as the dt passed to advance; progress is divided by it to get the
	 * fraction t.
	 */
	public float time = 0.0f;
	public EaseType type = EaseType.CONSTANT;
	public FinishPolicy2 finishPolicy = FinishPolicy2.NONE;

	// Advancement
	public float progress = 0.0f;
	boolean isRunning = false;
	/**
	 * A tween starts out done and not running. Only the start methods, fromString and the event
	 * adapter clear this flag.
	 */
	boolean isDone = true;
	/**
	 * Flips each time REVERSE swaps the endpoint arrays; only path tweens read it, to mirror t.
	 */
	boolean isReversed = false;

	// Private constructor
	private Tween(float[] targetValues, float time, EaseType type, FinishPolicy2 finishPolicy) {
		// Keeps the passed array as given. initialValues stays null until a start method supplies
		// it, which is why the tween begins done.
		this.targetValues = targetValues;
		this.time = time;
		this.type = type;
		this.finishPolicy = finishPolicy;
		this.progress = 0.0f;
		this.isRunning = false;
		this.isDone = true;
		this.isReversed = false;
	}
	
	// Private constructor for working with paths
	private Tween(Path path, float time, EaseType type, FinishPolicy2 finishPolicy) {
		// Both arrays stay null here; startPath later fills them with [0] and [path.size()].
		this.initialValues = null;
		this.targetValues = null;
		this.path = path;
		this.time = time;
		this.type = type;
		this.finishPolicy = finishPolicy;
		this.progress = 0.0f;
		this.isRunning = false;
		this.isDone = true;
		this.isReversed = false;
	}
	
	/**
	 * Leaves every field at its declared default: CONSTANT ease, NONE policy, done and not
	 * running. copyInto and fromString fill it in afterwards.
	 */
	public Tween() { }
	
	// Getters & Setters
	public final float[] getInitialValues() {
		// Returns a fresh copy so callers cannot alter the live start values, or null when none
		// were set.
		if ( this.initialValues == null ) {
			return null;
		}
		float[] ret = new float[this.initialValues.length];
		for ( int i = 0; i < this.initialValues.length; i++ ) {
			ret[i] = this.initialValues[i];
		}
		return ret;
	}
	
	public final float[] getTargetValues() {
		// Yields null whenever the tween is not running, including after pause or after a
		// NONE-policy finish. This is why advance reads it before clearing isRunning.
		if ( !this.isRunning ) {
			return null;
		}
		if ( this.path != null ) {
			// For a path, the target is the last node's values array, returned as the path gives
			// it and not copied like targetValues below.
			PathNode target = this.path.getNode( this.path.size()-1 );
			return target.values;
		} else {
			if ( this.targetValues == null ) {
				return null;
			}
			float[] ret = new float[this.targetValues.length];
			for ( int i = 0; i < this.targetValues.length; i++ ) {
				ret[i] = this.targetValues[i];
			}
			return ret;
		}
	}
	
	private void setInitialValues(float[] initialValues) {
		// Starts the tween from the given values and keeps the current targets, time and ease.
		this.isRunning = true;
		this.progress = 0.0f;
		this.initialValues = initialValues;
		this.isDone = false;
	}
	
	public final void startWithValues( float[] initialValues, float[] targetValues ) {
		// Restarts from zero progress with new endpoints; time, ease type, finish policy and any
		// path already set stay as they were. The arrays are stored as given.
		this.isRunning = true;
		this.progress = 0.0f;
		this.initialValues = initialValues;
		this.targetValues = targetValues;
		this.isDone = false;
	}
	
	// quicker version (keeps the finish policy)
	public final void startWithEase( float[] initialValues, float[] targetValues, float time, EaseType type ) {
		// A path set earlier is not cleared here, so a non-null path still takes over in advance.
		this.isRunning = true;
		this.progress = 0.0f;
		this.initialValues = initialValues;
		this.targetValues = targetValues;
		this.time = time;
		this.type = type;
		this.isDone = false;
	}
	
	// The argument time is the total time that pass from the moment when you start to the end of the path
	public final void startPath( Path path, float time, EaseType type ) {
		this.isRunning = true;
		this.progress = 0.0f;
		this.initialValues = new float[1]; // 1 for the 1D t that represents the time you are at in the path
		this.initialValues[0] = 0.0f;
		this.targetValues = new float[1];
		// advance only uses progress/time, but save and fromString rely on these endpoints. For
		// example, after a REVERSE swap on a path of size 4, initial [4] and target [0] mark the
		// tween as reversed.
		this.targetValues[0] = path.size();
		this.path = path;
		this.time = time;
		this.type = type;
		this.isDone = false;
	}
	
	public final void pause() {
		// Progress is kept, so play resumes from the same point.
		this.isRunning = false;
	}
	
	public final void play() {
		// A finished NONE tween stays stopped. After reset, a REPEAT or REVERSE tween can still be
		// resumed from its stored progress.
		if ( !this.isDone || this.finishPolicy != FinishPolicy2.NONE ) {
			this.isRunning = true;
		}
	}
	
	public final void reset() {
		// Marks the tween done without touching progress or values, so play will not resume a NONE
		// tween until a start method runs.
		this.isRunning = false;
		this.isDone = true;
	}
	
	public final boolean isRunning() {
		return this.isRunning;
	}
	
	public final boolean isDone() {
		return this.isDone;
	}
	
	private boolean hasPath() {
		if ( this.path != null ) {
			return true;
		}
		return false;
	}
	
	private void swapValues() {
		// Exchanges the endpoint arrays, so the next interpolation runs from the old target back
		// to the old start.
		float[] temp = this.targetValues;
		this.targetValues = this.initialValues;
		this.initialValues = temp;
		this.isReversed = !this.isReversed;
	}
	
	// Advance function -> return advanced values -----------------
	public final float[] advance(float dt) {
		// Example with time 1.0 and REPEAT: progress 0.9 plus dt 0.3 gives 1.2, which wraps to
		// 0.2, so t is 0.2.
		this.progress += dt;
		if ( this.progress >= this.time ) { // if time is over
			if ( this.finishPolicy == FinishPolicy2.NONE ) {
				// The target is read before isRunning is cleared, because getTargetValues returns
				// null when the tween is not running.
				float[] retFullProgress = this.getTargetValues();
				this.isRunning = false;
				this.isDone = true;
				return retFullProgress;
			}
			if ( this.finishPolicy == FinishPolicy2.REPEAT ) {
				this.progress = this.progress - this.time; 
			}
			if ( this.finishPolicy == FinishPolicy2.REVERSE ) {
				// Wraps progress the same way as REPEAT, then swaps the endpoints so an array
				// tween plays backwards, e.g. [0]->[10] becomes [10]->[0].
				this.progress = this.progress - this.time; 
				this.swapValues();
			}
		}
		float t = this.progress/this.time; // normalized progression factor
		if ( !this.hasPath() ) {
			return interpolate( t, this.initialValues, this.targetValues, this.type );
		} else {
			// Path.interpolate takes only t and not the swapped arrays, so a reversed path sweep
			// is expressed by mirroring t: 0.25 becomes 0.75.
			if ( this.isReversed ) {
				t = 1 - t;
			}
			return this.path.interpolate( t, this.type );
		}
	}
	
	// interpolation -------------------------------------------------------------------------
	// return a tween interpolated value
	public static float[] interpolate( float t, float[] initialValues, float[] targetValues, EaseType type ) {
		// Applies the easing function chosen by type to each component separately, with t normally
		// in 0..1. If type matches none of the cases, for example null, the array comes back
		// filled with zeros.
		float[] ret = new float[initialValues.length];
		if ( type == EaseType.CONSTANT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.lerp( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.EASEIN ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.easeIn( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.EASEOUT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.easeOut( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.HERMITE ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.hermite( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.EXPOIN ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.expoIn( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.EXPOOUT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.expoOut( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.EXPOINOUT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.expoInOut( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.ELASTICOUT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.elasticOut( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		if ( type == EaseType.BOUNCEOUT ) {
			for ( int i = 0; i < initialValues.length; i++ ) {
				ret[i] = MathUtils.bounceOut( initialValues[i], targetValues[i], t );
			}
			return ret;
		}
		
		return ret;
	}
	// end of interpolation -------------------------------------------------------------
	
	// I/O ------------------------------------------------------------------------------
	public final void save(DataWriter writer) {
		// Each non-null array is written as comma-joined floats, e.g. {1.0, 2.5} becomes
		// "1.0,2.5". The path goes after a bare key, through its own serializer.
		writer.begin("Tween");
		if ( this.initialValues != null ) {
			String initialValuesStr = "";
			for ( int i = 0; i < this.initialValues.length; i++ ) {
				initialValuesStr = new StringBuilder(String.valueOf(initialValuesStr)).append(this.initialValues[i]).append(",").toString();
			}
			// Drops the trailing comma left by the loop.
			initialValuesStr = initialValuesStr.substring(0, initialValuesStr.length()-1);
			writer.write( "initial_values", initialValuesStr );
		}
		if ( this.targetValues != null ) {
			String targetValuesStr = "";
			for ( int i = 0; i < this.targetValues.length; i++ ) {
				targetValuesStr = new StringBuilder(String.valueOf(targetValuesStr)).append(this.targetValues[i]).append(",").toString();
			}
			targetValuesStr = targetValuesStr.substring(0, targetValuesStr.length()-1);
			writer.write( "target_values", targetValuesStr );
		}
		if ( this.path != null ) {
			writer.writeKey( "path" );
			this.path.serialize( writer );
		}
		// isDone and isReversed are not written. fromString derives them from the values, time
		// and progress.
		writer.write( "time", this.time );
		writer.write( "type", this.type.toString() );
		writer.write( "finish_policy", this.finishPolicy.toString() );
		writer.write( "progress", this.progress );
		writer.write( "is_running", this.isRunning );
		writer.end();
	}
	
	public static Tween fromString(String serial) {
		DataReader reader = new DataReader(serial);
		// A wrong header sends a data_cast_fail error event, but parsing still continues below.
		if ( !reader.getHeader().equals("<Tween>") ) {
			ErrorReport err = ErrorReport.create("data_cast_fail");
			err.addMessage( reader.getHeader()+" =/= <Tween>" );
			Event.send( null, EventType.ERROR, "data_cast_fail", err );
		}
		Tween tween = new Tween();
		// Reads each attribute name and then its value, in order; the names match those written by
		// save.
		while ( reader.hasNext() ) {
			String attr = reader.next();
			if ( attr.equals( "initial_values" ) ) {
				String valStr = reader.next();
				// Splits the comma-joined list written by save back into floats.
				Tokenizer tok = new Tokenizer( valStr, "," );
				ArrayList<Float> vals = new ArrayList<Float>();
				while ( tok.hasMore() ) {
					vals.add( Float.parseFloat(tok.next()) );
				}
				tween.initialValues = new float[vals.size()];
				for ( int i = 0; i < vals.size(); i++ ) {
					tween.initialValues[i] = vals.get(i);
				}
			}
			else if ( attr.equals( "target_values" ) ) {
				String valStr = reader.next();
				Tokenizer tok = new Tokenizer( valStr, "," );
				ArrayList<Float> vals = new ArrayList<Float>();
				while ( tok.hasMore() ) {
					vals.add( Float.parseFloat(tok.next()) );
				}
				tween.targetValues = new float[vals.size()];
				for ( int i = 0; i < vals.size(); i++ ) {
					tween.targetValues[i] = vals.get(i);
				}
			}
			else if ( attr.equals( "path" ) ) {
				tween.path = Path.parse( reader.next() );
			}
			else if ( attr.equals( "time" ) ) {
				tween.time = reader.nextFloat();
			}
			else if ( attr.equals( "type" ) ) {
				tween.type = EaseType.valueOf(reader.next());
			}
			else if ( attr.equals( "finish_policy" ) ) {
				tween.finishPolicy = FinishPolicy2.valueOf(reader.next());
			}
			else if ( attr.equals( "progress" ) ) {
				tween.progress = reader.nextFloat();
			}
			else if ( attr.equals( "is_running" ) ) {
				tween.isRunning = reader.nextBoolean();
			}
		}
		// A tween with no start values, or one that is stopped with progress at or past time, is
		// treated as done.
		tween.isDone = tween.initialValues == null || ( !tween.isRunning && tween.progress >= tween.time );
		// Only path tweens restore isReversed. After an odd number of REVERSE swaps the parameter
		// runs from path.size() down to 0, so initial [0] above target [0] means reversed.
		tween.isReversed = tween.path != null && tween.initialValues != null && tween.targetValues != null
				&& tween.initialValues.length > 0 && tween.targetValues.length > 0
				&& tween.initialValues[0] > tween.targetValues[0];
		return tween;
	}
	
	public final Tween copy() {
		return copyInto( null );
	}
	
	/**
	 * Fills carrier, or a new Tween when carrier is null, so callers can reuse an existing
	 * instance. The value arrays are copied fresh, while the path reference is shared by both
	 * tweens.
	 */
	public final Tween copyInto( Tween carrier ) {
		if ( carrier == null ) {
			carrier = new Tween();
		}
		if ( this.initialValues != null ) {
			carrier.initialValues = new float[this.initialValues.length];
			for ( int i = 0; i < this.initialValues.length; i++ ) {
				carrier.initialValues[i] = this.initialValues[i];
			}
		} else {
			carrier.initialValues = null;
		}
		if ( this.targetValues != null ) {
			carrier.targetValues = new float[this.targetValues.length];
			for ( int i = 0; i < this.targetValues.length; i++ ) {
				carrier.targetValues[i] = this.targetValues[i];
			}
		} else {
			carrier.targetValues = null;
		}
		carrier.path = this.path;
		carrier.time = this.time;
		carrier.type = this.type;
		carrier.finishPolicy = this.finishPolicy;
		carrier.progress = this.progress;
		carrier.isRunning = this.isRunning;
		carrier.isDone = this.isDone;
		carrier.isReversed = this.isReversed;
		
		return carrier;
	}
	
	@Override
	public final Object clone() {
		return this.copyInto(null);
	}
	// end of copy() ---------------------------------------------------------------------
	
}
