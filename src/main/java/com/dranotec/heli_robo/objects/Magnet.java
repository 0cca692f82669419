/*
 * Implements a pushable, crushable magnet actor that pulls other bodies toward itself while
 * grabbed. The first update tags it, looks up and disables its magnet collision body and adds a
 * crushable component. Grabbed and released events toggle that body, and collision events reported
 * against it pull the other body inward. Each tick adds vertical velocity. On death, visible
 * magnets spawn an explosion with debris and sound, and every magnet dispatches "object_die".
 * Deserialization fills a new or given instance from "<Magnet>" data, handing base data to Actor.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Body;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.Range;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.Vector2;
import com.dranotec.a.collision.ContactPair;
import com.dranotec.actor.Actor;
import com.dranotec.heli_robo.CrushableComponent;
import com.dranotec.heli_robo.LevelManager;
import com.dranotec.heli_robo.Mocopter;
import com.dranotec.heli_robo.TrailSprite;

public final class Magnet extends Actor {
        /**
         * The "magnet_cbb" component, fetched in update; it is enabled only between a "grabbed"
         * and a "released" event, and collisions where it is collider A drive the pull.
         */
        private Body magnetCbb;
        
        private boolean grabbed;
        
        private Magnet( String name ) {
                super( name );
                
                // Limits zoom on this object to the 0 to 10 range.
                location.zoomRange = Range.of( 0.0f, 10.0f );
                location.setZ( location.getZ() );
                cullable = true;

                needsRedraw = true;
        }
        
        // Loads the magnet prototype asset and returns a copy of it
        private static Magnet fromTemplate() {
                // The asset's first element is cast to DrawableObject and then to Magnet, so the
                // cast throws if that element is not a Magnet.
                return (Magnet)((DrawableObject)Asset.load( "dat/objects/magnet" ).get( 0 )).copy();
        }
        
        @Override
        public void update() {
                // Setup runs only while initialized is false; handleEvent uses magnetCbb, so
                // update must have run before any grab or collision event arrives.
                if( initialized ) return;
                super.update();
                
                addTag( "pushable" );
                setProperty( "weight", 10.0f ); 

                magnetCbb = (Body)getComponent( "magnet_cbb" );
                // Starts disabled so the magnet attracts nothing until it is grabbed.
                magnetCbb.disable();
                magnetCbb.addTag( "no_collect" );
                
                // Forces depth to -0.2, overriding any loaded z.
                location.setXYZ( location.getX(), location.getY(), -0.2f );
                
                // Velocity keeps 99% of itself per decay step, so a shoved magnet slows gradually.
                location.velocity.decay = 0.99f;

                // The guard avoids a second crushable component, for example on an instance whose
                // components were copied in.
                if( !hasComponent( "CCrushable" ) ) {
                        addComponent( new CrushableComponent() );
                }
        }
        
        @Override
        public void onDeath() {
                // Effects are spawned only when the camera can see the magnet; the death event
                // below is dispatched either way.
                if( isInView( Engine.camera ) ) {
                        DrawableObject d = DrawableObject.create( "explosion" );
                        d.graphics.setTexture( Asset.load( "gfx/effect/explosion2" ) );
                        d.location.setXYZ( location.getX(), location.getY(), 2000.0f );
                        // Removes the explosion object once its animation stops.
                        d.addTrigger( new Trigger(
                                "kill",
                                new Event( d, EventType.GAME, "animation_stop" ),
                                new Event( d, EventType.GAME, "kill" ),
                                Scope.LOCAL
                        ) );
                        Engine.scene.addObject( d );

                        LevelManager.spawnJunkPieces( location.getX(), location.getY(), 20.0f );

                        for( int i = 0; i < 30; ++i ) {
                                TrailSprite t = new TrailSprite( 
                                        "part",
                                        new Color2( 1.0f, 1.0f, 1.0f, 1.0f ),
                                        new Color2( 1.0f, 0.75f, 0.5f, 1.0f )
                                );
                                t.location.setXYZ( location.getX(), location.getY(), 1999.0f );

                                // The -300 offset shifts the vertical velocity range of each
                                // particle by 300 compared with the horizontal one.
                                t.location.velocity.setXY( 
                                        Geometry.random()*500.0f,
                                        Geometry.random()*500.0f - 300.0f
                                );
                                t.shrinkChildren = false;
                                Engine.scene.addObject( t );
                        }
                        SoundPlayer.play2( SoundPlayer.create( "explosion", 
                                Asset.load( "snd/sfx/explosion1" )
                        ));
                }

                // Dispatched before the base death handling runs.
                Event.dispatch( new Event( this, EventType.GAME, "object_die" ));
                super.onDeath();
        }
        
        @Override
        public void handleEvent( Event e ) {
                if( e.type == EventType.GAME ) {
                        if( e.name.equals( "grabbed" ) ) {
                                // Adjust the look of the mocopter
                                ((Mocopter)e.source).lookOffset = 100.0f;
                                magnetCbb.enable();
                        } else if( e.name.equals( "released" ) ) {
                                magnetCbb.disable();
                        }
                        // Collisions are handled only for events with a source, not yet consumed,
                        // and while needsUpdate is set.
                        if( e.source != null && !e.isConsumed() &&
                            e.name.equals( "collision" ) && needsUpdate )
                        {
                                ContactPair col = (ContactPair)e.data;
                                if( col.colliderA == magnetCbb ) {
                                        // Pull factor grows as the bodies get closer: at distance
                                        // 100, i = 0.0375 + (1000/100)*0.005 = 0.0875, so body B
                                        // moves 8.75% of the gap toward the magnet for this event;
                                        // at distance 1000 it is 0.0425.
                                        float i = 0.0375f + (1000.0f/Geometry.distance( 
                                                location.getX(), location.getY(), 
                                                col.bodyB.location.getX(), col.bodyB.location.getY() 
                                        ))*0.005f;
                                        col.bodyB.location.addXY( 
                                                (location.getX()-col.bodyB.location.getX())*i,
                                                (location.getY()-col.bodyB.location.getY())*i 
                                        );
                                }
                                        
                                // Terrain contact keeps 90% of horizontal velocity per collision
                                // event and leaves vertical velocity unchanged.
                                if( col.colliderB.name.equals( "terrain_cbb" ) ) {
                                        location.velocity.setXY( location.velocity.x*0.9f, location.velocity.y );
                                }
                                
                                if( e.source.hasTag( "pusher" ) ) {
                                        if( col.colliderB.name.equals( "actor_cbb" ) ) {
                                                // Other Actor, shove
                                                Vector2 fix = col.contactNormal;
                                                fix.normalize();
                                                location.addXY( fix.getX(), 0.0f );
                                                e.consume();
                                        }
                                }
                        }
                }
                // Consumed events never reach the base Actor handler.
                if( !e.isConsumed() ) {
                        super.handleEvent( e );
                }
        }
        
        @Override
        public void tick( float gameSpeed ) {
                super.tick( gameSpeed );
                // Adds 500 per unit of game speed to vertical velocity after the base tick, giving
                // constant acceleration.
                location.velocity.addXY( 
                        0.0f,
                        500.0f*gameSpeed
                );
        }
        
        // -- Deserialization data -------------------------------------------
        
        private static Magnet deserializeNew( String fileData ) {
                // Passing null makes deserialize build a fresh Magnet.
                return deserialize( fileData, null );
        }
        
        public static Magnet deserialize( String fileData, Magnet obj ) {
                DataReader sr = new DataReader( fileData );
                
                String filetype = sr.readHeader();
                
                // A wrong header is reported through an error event, but parsing still continues
                // into the object.
                if( !filetype.equals( "<Magnet>" ) ) {
                        ErrorReport report = ErrorReport.create( "data_cast_fail" );
                        report.addDetail( sr.readHeader() + " =/= <Magnet>" );
                        Event.send( null, EventType.ERROR, "data_cast_fail", report );
                }

                if( obj == null ) {
                        // A new instance gets the name "obj" until base Actor data changes it.
                        obj = new Magnet( "obj" );
                }
                
                // -- Deserialization Loop ---------------------------------------

                while( sr.hasNext() ) {
                        // Only "base" and "deserialize_action" read a following value; any other
                        // header is read on its own and skipped.
                        String header = sr.next();               
                        
                        // Base Actor data
                        if( header.equals( "base" ) ) {
                                String data = sr.next();
                                Actor.deserialize( data, obj );
                        
                        } else if( header.equals( "deserialize_action" ) ) {
                                String act = sr.next();
                                obj.deserializeAction( "<Magnet>", act );
                        }
                }

                // -- End Loop ---------------------------------------------------

                return obj;
        }
        
        @Override
        public Copyable copy() {
                // Makes a new Magnet with the same name and copies Actor state into it.
                return this.copyInto( new Magnet( name ));
        }

        @Override
        public Copyable copyInto( Copyable c ) {
                if( c == null ) {
                        // A null target gets a new Magnet with its own String copy of the name.
                        c = new Magnet( new String( name ));
                }
                Magnet obj = (Magnet)c;
                // Only Actor state is copied; magnetCbb is looked up again when the copy first
                // updates.
                super.copyInto( c );
                
                return obj;
        }

        @Override
        public Object clone() {
                // Clone delegates to copy, so it produces the same kind of copy that copy() makes.
                return copy();
        }
}
