/*
 * Plays an intro logo. After a short delay, seven letter sprites placed black at (60, 120) are
 * sent one by one to the origin while fading to white, each with a sound. When the last letter
 * reports reaching its target, the letters are replaced by a full animated logo with a second
 * sound, and when that animation stops it is swapped for a static image. From then on exitTimer
 * counts down, and on the tick it crosses zero a game_preload event is dispatched. tick drives the
 * timing, handleEvent reacts to the movement and animation events, and update subscribes the scene
 * to GAME events.
 */
package com.dranotec.engine;

public final class UntiedLogoScene extends DrawableObject {
	
	private static final boolean verbose = false;

	// Black background
	private DrawableObject background;
	
	private DrawableObject[] letters;
	/**
	 * One pitch per letter, indexed like letters.
	 */
	private float[] letterVolumes = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
	private boolean fullShown = false;
	private float exitTimer;
	private float startDelay;
	private boolean animating;
	private float letterDuration = 0.75f;
	private EaseType letterEase = EaseType.ELASTICOUT;
	/**
	 * Gap between letter starts: 0.75 / 4 = 0.1875, so the seventh letter starts 6 x 0.1875 =
	 * 1.125 after the first.
	 */
	private float letterTimer = letterDuration / 4f;
	private float letterInterval = letterTimer;
	/**
	 * Keeps counting past the last letter index; the bounds check in tick skips the extra steps
	 * until fullShown stops the counting.
	 */
	private int letterIndex = 0;
	private Asset letterSound;
	private Asset voopSound;
	/**
	 * Set true on the first update of any instance and never reset by this class.
	 */
	public static boolean started = false;

	public UntiedLogoScene(final String name) {
		super(name);
		this.animating = false;
		this.startDelay = 0.25f;
		this.exitTimer = 1.4f;
		
		// Background
		this.background = DrawableObject.create("bg");
		this.background.graphics.set(Asset.get("gfx/pixel"));
		this.background.scale.set(1920f, 1080f);
		this.background.color.set(0f, 0f, 0f, 1f);
		this.background.location.set(0.0f, 0.0f, -300f); // way in background!
		this.addChild(this.background);
		
		// Letters
		this.letters = new DrawableObject[7];
		for ( int i = 0; i < 7; i++ ) {
			final DrawableObject letter = DrawableObject.create("letter");
			letter.location.set(60.0f, 120.0f);
			letter.color.set(0f, 0f, 0f, 1f);
			this.addChild(letter);
			this.letters[i] = letter;
		}
		this.letters[0].graphics.set(Asset.get("gfx/utglogo/untied/U"));
		this.letters[1].graphics.set(Asset.get("gfx/utglogo/untied/N"));
		this.letters[2].graphics.set(Asset.get("gfx/utglogo/untied/T"));
		this.letters[3].graphics.set(Asset.get("gfx/utglogo/untied/I"));
		this.letters[4].graphics.set(Asset.get("gfx/utglogo/untied/E"));
		this.letters[5].graphics.set(Asset.get("gfx/utglogo/untied/D"));
		this.letters[6].graphics.set(Asset.get("gfx/utglogo/games_static"));

		
		// Get sounds
		this.letterSound = Asset.get("snd/sfx/untied_letter");
		this.voopSound = Asset.get("snd/sfx/voop");
	}
	
	@Override
	public final void update() {
		if ( this.destroyed ) {
			return;
		}
		super.update();
		UntiedLogoScene.started = true;
		
		// Reposition / resize for portrait mode
		if ( Units.getOrientation() == Orientation.PORTRAIT ) {
			this.scale.set( 0.5625f, 0.5625f );
			// The background height is divided by the scene's own scale, e.g. 1920 / 0.5625 ≈
			// 3413.3.
			this.background.scale.set( 1920f, 1920f/this.scale.getY() );
		}
		
		// Runs on every update, not only once.
		Event.subscribe( this, EventType.GAME );
	}
	
	@Override
	public final void destroy() {
		// Releases each asset this scene fetched by path, including the two full-logo images added
		// later in handleEvent.
		Asset.release("gfx/utglogo/untied/U");
		Asset.release("gfx/utglogo/untied/N");
		Asset.release("gfx/utglogo/untied/T");
		Asset.release("gfx/utglogo/untied/I");
		Asset.release("gfx/utglogo/untied/E");
		Asset.release("gfx/utglogo/untied/D");
		Asset.release("gfx/utglogo/games_static");
		Asset.release("gfx/utglogo/full");
		Asset.release("gfx/utglogo/full_static");
		super.destroy();
	}
	
	@Override
	public final void tick( final float dt ) {
		super.tick(dt);
		this.startDelay -= dt;
		
		// Start?
		if ( this.startDelay <= 0f && !this.animating ) {
			this.animating = true;
			this.letters[0].location.moveTo( 0f, 0f, 0f, this.letterDuration, this.letterEase );
			this.letters[0].color.fadeTo( 1f, 1f, 1f, 1f, this.letterDuration, EaseType.EXPOOUT );
			final SoundPlayer sound = SoundPlayer.create("untied_letter", this.letterSound);
			sound.pitch = this.letterVolumes[0];
			SoundPlayer.play2(sound);
		}
		
		if ( this.animating ) {
			if ( this.fullShown ) {
				this.exitTimer -= dt;
				// Fires only on the tick that crosses zero. With 0.01 left and dt 0.016 the timer
				// becomes -0.006, and -0.006 + 0.016 > 0; later ticks fail the second test.
				if ( this.exitTimer <= 0f && this.exitTimer + dt > 0f ) {
					Event.dispatch( new Event( null, EventType.GAME, "game_preload" ) );
				}
			} else {
				this.letterTimer -= dt;
				if ( this.letterTimer <= 0f ) {
					// Adds the interval rather than resetting the timer, so any overshoot carries
					// over and the letter spacing stays even on uneven frames.
					this.letterTimer += this.letterInterval;
					this.letterIndex += 1;
					if ( this.letterIndex < this.letters.length ) {
						this.letters[this.letterIndex].location.moveTo( 0f, 0f, 0f, this.letterDuration, this.letterEase );
						this.letters[this.letterIndex].color.fadeTo( 1f, 1f, 1f, 1f, this.letterDuration, EaseType.EXPOOUT );
						final SoundPlayer sound = SoundPlayer.create("untied_letter", this.letterSound);
						sound.pitch = this.letterVolumes[this.letterIndex];
						SoundPlayer.play2(sound);
					}
				}
			}
		}
	}
	
	@Override
	public final void handleEvent( final Event event ) {
		// Let super process
		super.handleEvent(event);
		
		// Logic
		if ( event.type == EventType.GAME ) {
			if ( event.name.equals( "reached_target_location" ) ) {
				// Only the seventh sprite, the last one started, triggers the swap to the full
				// logo.
				if ( event.source == this.letters[ this.letters.length - 1 ] ) { // last letter reached target location
					for ( int i = 0; i < this.letters.length; i++ ) {
						this.removeChild( this.letters[i] );
					}
					final DrawableObject fullAnim = DrawableObject.create("full_anim");
					fullAnim.graphics.set(Asset.get("gfx/utglogo/full"));
					this.addChild(fullAnim);
					final SoundPlayer sound = SoundPlayer.create("voop",this.voopSound);
					SoundPlayer.play2(sound);
					this.fullShown = true;
				}
			}
			else if ( event.name.equals( "animation_stop" ) ) {
				// Matches on the name given to the full animation sprite above.
				if ( event.source.name.equals("full_anim") ) {
					this.removeChild( (DrawableObject) event.source );
					final DrawableObject fullStatic = DrawableObject.create("full_static");
					fullStatic.graphics.set(Asset.get("gfx/utglogo/full_static"));
					this.addChild(fullStatic);
				}
			}
		}
	}
	
}
