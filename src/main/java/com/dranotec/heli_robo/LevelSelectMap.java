package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;

import java.util.ArrayList;
import java.util.Collections;

///////////////////////////////////////////////////////////////////////////////////////////////////
// A level select map
///////////////////////////////////////////////////////////////////////////////////////////////////
public final class LevelSelectMap extends DrawableObject
{
    // Sound player
    private SoundPlayer bgm;
    
    // The gradient background
    private DrawableObject gradientBg;    
    // The various different audio meters and lines
    private DrawableObject audio1, audio2, outline, brackets, inputCoordinates, radar;
    // The sector number and name
    private DrawableObject sectorNumber, sectorName;
    // The gray scanlines
    private DrawableObject scanlines;
    // The world map pin
    private WorldMap worldMapPin;
    
    // If the player is selecting
    private boolean selecting;
    // If the player just selected, and the map is fading out
    private boolean fadingOut;
    // If the map is pausing in the middle
    private boolean waitingOnTween = false;
    // If this was played by the finishing of a level, and the level was selected
    private boolean finishing      = false;
    // If this was loaded from the middle of the level, and so doesn't need to be played
    private boolean autoSkip       = false;
    
    // If we're counting up the number of nuts
    private boolean countingNuts = false;
    // If we're counting up the number of bolts
    private boolean countingBolts = false;
    // If we've done counting the nuts
    private boolean nutsDone = false;
    // If we've done counting the bolts
    private boolean boltsDone = false;
    // How many nuts have been counted
    private int nutsShown = 0;
    // How many bolts have been counted
    private int boltsShown = 0;
    // Timer for counting ticks
    private float tickTimer;
    // Interval between counting ticks
    private float tickInterval = 0.05f;
    
    // nut number text display
    private Text nutsText;
    // bolt mubmer text display
    private Text boltsText;
    
    // A list tracking the items our freshly-loaded structure contains
    private ArrayList sequenceItems;
    // Items in the sequence, in the order they will play
    private ArrayList items;
    
    // Duration of fade in/out
    private float fadeDuration = 0.5f;
    // Fade ease
    private EaseType fadeEase = EaseType.CONSTANT;
    // Duration of pop in/out
    private float popDuration = 1.5f;
    // Pop ease
    private EaseType popEase = EaseType.ELASTICOUT;
    // Slide duration
    private float slideDuration = 0.3f;
    // Slide ease
    private EaseType slideEase = EaseType.ELASTICOUT;
    // Slide distance
    private float slideDistance = 20.0f;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Ctor/Dtor
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public LevelSelectMap()
    {
        // Starts in the selecting state. Layout, music, save updates and event listening are all
        // set up in update, not here.
        super( "LevelSelectMap" ); 
        
        selecting    = true; 
        fadingOut    = false;
        items        = new ArrayList();
        
        active = true;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////////////////////////
        
    @Override
    public final void update()
    {
        // With skipIntro set, nothing below runs: no music, no save update, no layout.
        if ( initialized ) 
        {
            return;
        }
        
        super.update(); 
        
        // We want our object children to be sorted
        sortEmbedded = true;
        
        // The music starts silent and fadeTo then raises it to 0.6, so it does not cut in at full
        // volume.
        bgm = SoundPlayer.create( "menu_bgm", 
                                  Asset.load( "snd/music/menu" ) );
        bgm.setVolume2( 0.0f );
        bgm.fadeTo( 0.6f, 1.0f, EaseType.EASEIN );
        
        SoundPlayer.play2( bgm );
        
        // if we're finishing a level, update the save state accordingly
        if ( LevelManager.getCurrentLevel().indexOf( "title_" ) == -1 
            && !LevelManager.levelStarted )
        {
            // find our level save state
            GameObject       parent    = Engine.getSaveData();
            LevelSaveStatus  s         = null;
            // create stays true until an existing status for this level is found, so the status is
            // attached to the save data at most once.
            boolean          create    = true;
            for ( GameObject go : (ArrayList<GameObject>)parent.getChildren() )
            {
                if ( !( go instanceof LevelSaveStatus ) ) { continue; }
                LevelSaveStatus test = (LevelSaveStatus)go;
                
                if ( LevelManager.getCurrentLevel().equals( test.levelId ) )
                {
                    s = test;
                    create = false;
                    break;
                }
            }
            
            // no save state already, create one
            if ( s == null )
            {
                s = new LevelSaveStatus();
            }
            
            // set our level and store the save state
            s.levelId = LevelManager.getCurrentLevel();
            s.locked  = false;
            s.cleared = true;
            
            // compile a complete list of currently collected nuts and bolts, union of current and
            // previous play
            s.nutsCollected = LevelManager.getNutCount();
            if ( s.collectedNuts != null )
            {
                ArrayList liveNuts = LevelManager.getNutPositions();
                for ( int p = 0; p < liveNuts.size(); ++p )
                {
                    float[] point = (float[])liveNuts.get( p );
                    boolean duplicate = false;
                    for ( int k = 0; k < s.collectedNuts.size(); ++k )
                    {
                        float[] existing = (float[])s.collectedNuts.get( k );
                        if ( point[ 0 ] == existing[ 0 ] && point[ 1 ] == existing[ 1 ] )
                        {
                            duplicate = true;
                            break;
                        }
                    }
                    
                    if ( !duplicate )
                    {
                        s.collectedNuts.add( point );
                    }
                }
            }
            s.totalNuts = LevelManager.getNutTotal();
            
            s.boltsCollected = LevelManager.getBoltCount();
            if ( s.collectedBolts != null )
            {
                ArrayList liveBolts = LevelManager.getBoltPositions();
                for ( int p = 0; p < liveBolts.size(); ++p )
                {
                    float[] point = (float[])liveBolts.get( p );
                    boolean duplicate = false;
                    for ( int k = 0; k < s.collectedBolts.size(); ++k )
                    {
                        float[] existing = (float[])s.collectedBolts.get( k );
                        if ( point[ 0 ] == existing[ 0 ] && point[ 1 ] == existing[ 1 ] )
                        {
                            duplicate = true;
                            break;
                        }
                    }
                    
                    if ( !duplicate )
                    {
                        s.collectedBolts.add( point );
                    }
                }
            }
            s.totalBolts = LevelManager.getBoltTotal();
            
            // A found status is already a child of the save data, so only a new one is added.
            if ( create )
            {
                parent.addChild( s );        
            }
            
            // unlock the sectors our sector connects to
            WorldMapDescriptor w = (WorldMapDescriptor)Asset.load( "dat/worldmap" ).get( 0 );
            LevelDescriptor    l = w.findLevel( s.levelId );
            // A level the world map does not list (one started with -map) has no links to unlock.
            SectorDescriptor   c = l == null ? null : (SectorDescriptor)l.getParent();
            // Map links are level IDs, looked up in the same sector as the cleared level.
            for ( Integer link : l == null ? new ArrayList<Integer>() : (ArrayList<Integer>)l.getMapLinks() )
            {
                LevelDescriptor linkedLevel      = c.findLevelById( link.intValue() );
                LevelSaveStatus linkedSaveStatus = LevelManager.findLevelState( 
                                                       linkedLevel.getAsset() );
                
                // Only locked levels are touched. An already unlocked level keeps its save state
                // as it is.
                if ( linkedSaveStatus.locked )
                {
                    linkedSaveStatus.locked = false;
                    // A status with no parent is not yet part of the save data, so it is attached
                    // there to be saved.
                    if ( linkedSaveStatus.getParent() == null )
                    {
                        parent.addChild( linkedSaveStatus );
                    }
                }
            }
            
            // Now store everything!
            Engine.save();
        }
        
        // Load the structure
        inheritFrom( Asset.load( "dat/level_select_map" ) );
        sortChildren();

        // Now load the completion display and figure out which items are new, so we know what to
        // fade in/out
        ArrayList temp = new ArrayList( children );
        // temp holds the children from before the completion display was merged in. The difference
        // is exactly the newly added sequence items, which are then sorted top to bottom and left
        // to right. Inheriting is once only, so the flag is cleared for this second one.
        inheritedAlready = false;
        inheritFrom( Asset.load( "dat/level_complete" ) );
        sequenceItems = new ArrayList( children );
        sequenceItems.removeAll( temp );
        
        // Sort them back down
        sequenceItems.sort( new SectorOrderComparator( this ) );
                
        // GET THOSE CHILDREN!        
        gradientBg = getChildByName( "gradient_bg" );
        // items is the play order: each finished tween starts the next entry. The fixed frame
        // elements take indices 0 to 6 (gradient_bg to radar). The sequence items come next, then
        // the world map elements, with the pin last.
        items.add( gradientBg );
        // Background and scanlines fade in at once. Every later item starts at alpha 0 with paused
        // tweens and waits for its turn in items.
        gradientBg.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        gradientBg.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.95f, fadeDuration, fadeEase );
        
        scanlines = getChildByName( "scanlines" );
        items.add( scanlines );
        scanlines.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        scanlines.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.5f, fadeDuration, fadeEase );
        
        audio1 = getChildByName( "audio_1" );
        items.add( audio1 );
        
        audio1.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        audio1.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.12f, popDuration, popEase );
        audio1.color.tween.pause();
        audio1.rotation.set( -30 );
        
        // Each item starts offset by slideDistance (20) on y and slides back to an origin of 0
        // when its turn plays.
        audio1.origin.set( 0, slideDistance );
        audio1.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        audio1.origin.tween.pause();
        
        audio2 = getChildByName( "audio_2" );
        items.add( audio2 );
        
        audio2.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        audio2.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.12f, popDuration, popEase );
        audio2.color.tween.pause();
        audio2.rotation.set( -30 );
        
        audio2.origin.set( 0, slideDistance );
        audio2.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        audio2.origin.tween.pause();
        
        outline = getChildByName( "outline" );
        items.add( outline );
        
        outline.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        outline.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.4f, popDuration, popEase );
        outline.color.tween.pause();
        
        outline.origin.set( 0, slideDistance );
        outline.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        outline.origin.tween.pause();

        brackets = getChildByName( "brackets" );
        items.add( brackets );
        
        brackets.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        brackets.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.25f, popDuration, popEase );
        brackets.color.tween.pause();
        
        brackets.origin.set( 0, slideDistance );
        brackets.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        brackets.origin.tween.pause();
        
        radar = getChildByName( "radar" );
        items.add( radar );
        
        radar.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        radar.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
        radar.color.tween.pause();
        
        radar.origin.set( 0, slideDistance );
        radar.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        radar.origin.tween.pause();
        
        items.addAll( sequenceItems );
        
        // Replace the level name placeholder with a title card
        float spawnX = getChildByName( "level_name_dummy" ).location.getX();
        // The title card appears 50 units above the placeholder's position.
        float spawnY = getChildByName( "level_name_dummy" ).location.getY() - 50;
        int shiftIndex = items.indexOf( getChildByName( "level_name_dummy" ) );
        // The placeholder is removed from both lists and the card is inserted at the same indices,
        // so the card takes the placeholder's turn in the sequence.
        items.remove( shiftIndex );
        int sShiftIndex = sequenceItems.indexOf( getChildByName( "level_name_dummy" ) );
        sequenceItems.remove( sShiftIndex );
        TitleCard titleCard = new TitleCard( LevelManager.getLevelTitle(), LevelManager.getLevelSubtitle(), true );
        titleCard.location.set( spawnX, spawnY );
        items.add( shiftIndex, titleCard );
        sequenceItems.add( sShiftIndex, titleCard );
        addChild( titleCard );
        
        // This runs after the swap, so the title card gets the same hidden, paused start as the
        // other sequence items.
        for ( DrawableObject item : (ArrayList<DrawableObject>)sequenceItems )
        {
            item.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
            item.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
            item.color.tween.pause();
            
            item.origin.set( 0, slideDistance );
            item.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
            item.origin.tween.pause();
        }
        
        // Coming from the title scene or from the middle of a level, so hide the completion
        // display
        if ( ( Engine.getCurrentScene() instanceof TitleScene ) || ( LevelManager.levelStarted ) )
        {
            // With autoSkip the completion display is never played. Its items are hidden and
            // dropped from items, so the chain goes from the frame straight to the world map
            // elements. autoSkip also turns off counting and the stop at resume_text.
            autoSkip = true;
            for ( DrawableObject item : (ArrayList<DrawableObject>)sequenceItems )
            {
                item.isInvisible = true;
                items.remove( item );
            }
        }
        
        // Reset the nut and bolt count text
        nutsText  = (Text)getChildByName( "nuts_text" );
        // Starts from 0 so tick can count up to the collected total.
        nutsText.setText( "0 / " + LevelManager.getNutTotal() );
        
        boltsText = (Text)getChildByName( "bolts_text" );
        boltsText.setText( "0 / " + LevelManager.getBoltTotal() );
        
        //////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////
        // WORLD MAP INTEGRATION!
        //////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////
                
        inputCoordinates = getChildByName( "input_coordinates" );
        items.add( inputCoordinates );
        
        inputCoordinates.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        inputCoordinates.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
        inputCoordinates.color.tween.pause();
        
        inputCoordinates.origin.set( 0, slideDistance );
        inputCoordinates.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        inputCoordinates.origin.tween.pause();

        sectorNumber = getChildByName( "sector_number" );
        items.add( sectorNumber );
        
        sectorNumber.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        sectorNumber.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
        sectorNumber.color.tween.pause();
        
        sectorNumber.origin.set( 0, slideDistance );
        sectorNumber.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        sectorNumber.origin.tween.pause();
        
        sectorName = getChildByName( "sector_name" );
        items.add( sectorName );
        
        sectorName.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        sectorName.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
        sectorName.color.tween.pause();
        
        sectorName.origin.set( 0, slideDistance );
        sectorName.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        sectorName.origin.tween.pause();
        
        // Insert the world map pin
        worldMapPin = new WorldMap();
        // Don't listen for input until the pin's turn in the sequence comes
        worldMapPin.handlingEvents = false;
        // Added last, so the pin is the final entry in items and the final one started.
        items.add( worldMapPin );
        
        worldMapPin.color.set    ( 1.0f, 1.0f, 1.0f, 0.0f );
        worldMapPin.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, popDuration, popEase );
        worldMapPin.color.tween.pause();
        
        worldMapPin.origin.set( 0, slideDistance );
        worldMapPin.origin.tweenTo( 0, 0, 0, slideDuration, slideEase );
        worldMapPin.origin.tween.pause();
        
        addChild( worldMapPin );
        
        // Listen
        Event.listen( this, EventType.KEYBOARD   );
        Event.listen( this, EventType.CONTROLLER );
        Event.listen( this, EventType.GAME       );
    }
    
    // Destroy
    @Override
    public final void destroy() 
    { 
        SoundPlayer.stop2( bgm );
        super.destroy();
    }
    
    /**
     * Confirm works in two stages. On the first press it jumps the completion display to its end
     * state and halts the chain. On the second press (finishing) it fades the display out and
     * resumes the chain after it.
     */
    private void onConfirm( Event e )
    {
        if ( finishing )
        {
            // Stops any counting in progress so tick cannot overwrite the final numbers.
            countingNuts  = false;
            countingBolts = false;
            nutsDone      = true;
            boltsDone     = true;
            
            // Don't need to wait anymore
            waitingOnTween = false;
            finishing      = false;
            // autoSkip now keeps the chain from halting again at the counters or resume_text.
            autoSkip       = true;
            worldMapPin.handlingEvents = true;
            worldMapPin.refreshNodes();
            // Fade the sequence items out
            for ( int i = 0; i < sequenceItems.size(); ++i )
            {
                DrawableObject item = (DrawableObject)sequenceItems.get( i );
                item.color.tweenTo( 1.0f, 1.0f, 1.0f, 0.0f, 0.5f, EaseType.CONSTANT );
                // Only the last item carries the trigger. When its fade reaches the target color,
                // a tween_next event carrying its index restarts the chain. The handler then plays
                // the item after it.
                if ( i == sequenceItems.size() - 1 )
                {
                    item.addTrigger( new Trigger(
                                             "continue",
                                             new Event( item, 
                                                        EventType.GAME, 
                                                        "reached_target_color" ),
                                             new Event( this, 
                                                        EventType.GAME, 
                                                        "tween_next", 
                                                        new Integer( items.indexOf( item ) ) ),
                                             Scope.TARGET ) );
                }
            }
            
            e.consume();
        }
        // let the player snap that ish
        else if ( selecting && !autoSkip )
        {
            // All items in full
            for ( DrawableObject item : (ArrayList<DrawableObject>)sequenceItems )
            {
                // A duration of 0 shows all sequence items at full alpha at once.
                item.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, EaseType.CONSTANT );
            }
            
            // Update numbers
            nutsText.setText(  LevelManager.getNutCount()  + " / " 
                                    + LevelManager.getNutTotal() );
            // The text turns green only when every nut was collected. Bolts below use the same
            // rule.
            if ( LevelManager.getNutCount() == LevelManager.getNutTotal() )
            {
                nutsText.color.set( 0.5f, 1.0f, 0.5f, 1.0f );
            }
            nutsText.updateBounds();
            
            boltsText.setText(  LevelManager.getBoltCount()  + " / " 
                                     + LevelManager.getBoltTotal() );
            boltsText.updateBounds();

            if ( LevelManager.getBoltCount() == LevelManager.getBoltTotal() )
            {
                boltsText.color.set( 0.5f, 1.0f, 0.5f, 1.0f );
            }
            
            countingNuts  = false;
            countingBolts = false;
            nutsDone      = true;
            boltsDone     = true;
            // finishing sends the next confirm to the fade-out branch. waitingOnTween keeps the
            // chain halted until then.
            finishing     = true;
            waitingOnTween = true;
            
            e.consume();
        }
    }
        
    @Override
    public final void handleEvent( Event e )
    {
        // Only releases ("_up") confirm, so each press counts once. The controller branch below
        // follows the same rule.
        if      ( e.type == EventType.KEYBOARD   )
        {
            if ( e.name.equals( "enter_up" ) || e.name.equals( "space_up" ) )
            {
                onConfirm( e );
            }            
        }
        else if ( e.type == EventType.CONTROLLER )
        {
            if (    e.name.equals( "north_up" ) || e.name.equals( "east_up" )
                 || e.name.equals( "west_up"  ) || e.name.equals( "south_up" )
                 || e.name.equals( "start_up" ) )
            {
                onConfirm( e );
            }
        }
        
        if      ( e.type == EventType.GAME ) 
        {
            // if the selection is made, start fading out and shifting down
            if ( e.name.equals( "level_select_map_disappear" ) ) 
            {
                selecting = false;
                fadingOut = true;
                
                // Sequence items are left out, so only the frame and world map elements fade out.
                items.removeAll( sequenceItems );
                
                // reverse the list
                Collections.reverse( items );
                
                // s t a g g e r 
                for ( int i = 0; i < items.size(); ++i )
                {
                    // Each fade lasts fadeDuration * 0.5 = 0.25 and starts paused. Playing item 0
                    // below sets off the chain, which then walks the reversed list one item at a
                    // time.
                    DrawableObject item = (DrawableObject)items.get( i );
                    item.color.tweenTo(  1, 1, 1, 0, fadeDuration * 0.5f, EaseType.HERMITE );
                    item.color.tween.pause();
                }
                
                // Remember! The last item is the grad_bg so wait on it until it fades, then
                // store everything and hit the level
                ( (DrawableObject)items.get( 0 ) ).color.tween.play();
                
                // The music fades to 0 while the map fades out.
                bgm.fadeTo( 0.0f, 2.25f, EaseType.EASEIN );
            }
            
            // Only these three tween events drive the chain, and only while selecting or fading
            // out.
            if ( ( selecting || fadingOut ) 
                 && ( e.name.equals( "reached_target_color"  ) 
                      || e.name.equals( "reached_target_origin" ) 
                      || e.name.equals( "tween_next"          ) ) )
            {
                // special case, we only start counting numbers if none of the origin types are
                // active, and we just got to the top of the text WHICH MEANS:
                DrawableObject reached;
                // A counter starts only once its text has faded in to full alpha (its slide ends
                // sooner). waitingOnTween then halts the chain until tick has finished counting
                // and resumes it.
                if (  e.name.equals( "reached_target_color" )
                   && ( reached = (DrawableObject)e.source ).color.alpha == 1.0f
                   && (    reached.name.equals( "nuts_text" ) 
                        || reached.name.equals( "bolts_text" ) )
                   && !autoSkip )
                {
                    waitingOnTween = true;
                    if ( reached.name.equals( "nuts_text" ) )
                    {
                        countingNuts  = true;
                    }
                    else
                    {
                        countingBolts = true;
                    }
                }
                
                // While waiting or finishing, finished tweens start no further items.
                if ( !waitingOnTween && !finishing )
                {
                    // This is -1 when the event target is not in items.
                    int index = items.indexOf( e.source );
                    
                    // Cheesy workaround of letting tweens cue up other tweens even if they aren't
                    // the first item in their list (as the nuget_text example demonstrates).
                    // Esentially, we override the event to take index but carry new target data
                    // instead (index + 1 in this case)
                    if ( e.name.equals( "tween_next" ) && e.data != null )
                    {
                        // tween_next carries its own index, so the chain can resume from a point
                        // other than the sender's place in items.
                        index = ( (Integer)e.data ).intValue();
                    }
                                        
                    // if we're at the end, no more
                    // Be careful of off-by-ones yo!
                    if ( !( index == -1 ) && !( index >= items.size() - 1 ) )
                    {
                        // With 12 items, index 10 starts the last item (11). Index 11 or -1 starts
                        // nothing.
                        DrawableObject item = (DrawableObject)items.get( index + 1 );
                        
                        // el cheapo! If we hit the resume text, and we're not loading from the end
                        // of the level, then we have to wait on this screen
                        if ( item.name.equals( "resume_text" ) && !autoSkip )
                        {
                            // Halts the chain at resume_text and makes the next confirm take the
                            // fade-out branch.
                            waitingOnTween = true;
                            finishing = true;
                        }
                        
                        item.color.tween.play();
                        if ( item.origin.tween != null ) { item.origin.tween.play(); }
                        
                        // this vertically groups the items, so if we tween during the middle, 
                        // set any item on the same location as this one waiting as well
                        float verticalGroup = item.location.getY();
                        // From here index points at the item just started.
                        ++index;
                        
                        // If this is the world map, and we're selecting, turn on the listening flag
                        if ( selecting && item instanceof WorldMap )
                        {
                            // This runs only once. A later turn leaves an already listening pin
                            // alone.
                            if ( !item.handlingEvents )
                            {
                                item.handlingEvents = true;
                                System.err.println( "TURNED ON WORLD MAP LISTENER" );
                                // Also have the world map jump to position:
                                WorldMap m = (WorldMap)item;
                                m.refreshNodes();
                            }
                        }
                        
                        // from the sixth item on, also start the later items on the same row
                        if ( index >= 6 && selecting )
                        {
                            // Plays every later item whose y exactly equals the started item's, so
                            // a row appears together. Index 6 is radar, the last frame element. A
                            // nut or bolt counter in that row that has not been counted yet halts
                            // the chain.
                            while ( index < items.size() - 1 )
                            {
                                item = (DrawableObject)items.get( index + 1 );
                                
                                if ( item.location.getY() == verticalGroup )
                                {
                                    if (    ( item.name.equals( "nuts_text" ) && !nutsDone )
                                         || ( item.name.equals( "bolts_text"  ) && !boltsDone ) )
                                    {
                                        waitingOnTween = true;
                                    }
                                    item.color.tween.play();
                                    if ( item.origin.tween != null ) { item.origin.tween.play(); }
                                }
                                
                                ++index;
                            }
                        }
                    }
                    
                    // If we were fading out, then once the bg finishes, boot us up
                    if (    fadingOut 
                         && e.source.name.equals( "gradient_bg" ) )
                    {                    
                        // When gradient_bg, the last item of the reversed list, finishes fading,
                        // do_midpoint is posted and the map removes itself.
                        Event.post( new Event( this, 
                                                   EventType.GAME, 
                                                   "do_midpoint" ) );
                        removeFromParent();
                    }
                }
            }
        }
    }
    
    @Override
    public final void tick( float step )
    {
        super.tick( step );
        
        // If the timer is up, then entire our next counting stage
        if ( countingNuts || countingBolts )
        {
            // One counting step runs every tickInterval (0.05), at most 20 per second, so 30 nuts
            // take about 1.5. tickTimer starts at 0, so the first step is immediate.
            tickTimer -= step;
            if ( tickTimer <= 0 )
            {
                tickTimer = tickInterval;
                
                // Nuts and bolts count in separate stages. Bolts count only while nuts are not
                // counting.
                if ( countingNuts )
                {
                    // Count up a nut
                    if ( nutsShown != LevelManager.getNutCount() )
                    {
                        ++nutsShown;
                        nutsText.setText(  nutsShown + " / " 
                                                + LevelManager.getNutTotal() );
                        // Returns after each step, so the stage finishes on a later tick once the
                        // shown value matches the count.
                        return;
                    }
                    
                    // All nuts counted, finish this stage
                    if ( LevelManager.getNutCount() == LevelManager.getNutTotal() )
                    {
                        nutsText.color.set( 0.5f, 1.0f, 0.5f, 1.0f );
                    }
                    
                    // Cleared before the direct tween_next call below, otherwise the handler would
                    // not advance the chain.
                    waitingOnTween = false;
                    countingNuts = false;
                    nutsDone = true;
                    
                    // post the event to continue the sequence as if the tween had just finished
                    handleEvent( new Event( nutsText, 
                                            EventType.GAME, 
                                            "tween_next", 
                                            new Integer( items.indexOf( nutsText ) + 1 ) ) );
                }
                else if ( countingBolts )
                {
                    if ( boltsShown != LevelManager.getBoltCount() )
                    {
                        ++boltsShown;
                        boltsText.setText(  boltsShown + " / " 
                                                 + LevelManager.getBoltTotal() );
                        return;
                    }
                    
                    if ( LevelManager.getBoltCount() == LevelManager.getBoltTotal() )
                    {
                        boltsText.color.set( 0.5f, 1.0f, 0.5f, 1.0f );
                    }
                    
                    // Cleared before the call below for the same reason as with the nuts.
                    waitingOnTween = false;
                    countingBolts = false;
                    boltsDone = true;
                 
                    handleEvent( new Event( boltsText, 
                                            EventType.GAME, 
                                            "tween_next", 
                                            new Integer( items.indexOf( boltsText ) + 1 ) ) );
                }
            }
        }
    }
}
