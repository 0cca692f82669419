/*
 * Runs a scripted sequence of actions read from a level object's cutscene_action_N properties. The
 * sequence starts from a collision with an area body, or from a Trigger keyed to another object's
 * event. runNextAction runs one action, moves actionIndex forward and arranges for the next step.
 * It does so through a next_action event or a next_action timer child, and handleEvent sends both
 * back into runNextAction. Outside preview, the player copter at Mocopter.instances index 0 is
 * frozen while actions run and handed back once the list is done.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Body;
import com.dranotec.a.collision.CollisionSystem;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FinishPolicy2;
import com.dranotec.engine.Follow;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Scope;
import com.dranotec.engine.SourceMatch;
import com.dranotec.engine.Text;
import com.dranotec.engine.Timer;
import com.dranotec.engine.Trigger;
import com.dranotec.a.util.Tokenizer;

import java.util.ArrayList;

public final class Cutscene extends DrawableObject {
    private ArrayList actions;
    private int actionIndex;
    private boolean preview;

    protected Cutscene(DrawableObject tx, boolean p) {
        super(tx.name);
        this.preview = p;
        // Only the z of the source object is copied; the cutscene itself sits at x 0, y 0.
        this.location.set(0, 0, tx.location.getZ());
        String prop = (String) tx.getProperty("cutscene_trigger");
        if(prop != null) {
            // For enter_area, the source object's own hull becomes a static body in the area
            // group; its collision events reach handleEvent and start the sequence.
            if(prop.equals("enter_area")) {
                if(tx instanceof ConvexHull) {
                    Body body = new Body("cutscene_cbb");
                    body.isStatic = true;
                    this.addChild(body);
                    body.setShape((ConvexHull) tx);
                    CollisionSystem.put("area", body);
                }
            } else {
                /*********************** TRIGGER SPEC: ******************************************
                 *      cutscene_trigger <------> event:objectName or event:OBJTYPE-Type|Parts   *
                 *      ('|' in a type becomes ':')                                              *
                 *********************************************************************************/
                Tokenizer tok = new Tokenizer(prop, ":");
                // For destroyed:OBJTYPE-enemy|drone, input is destroyed and target becomes
                // enemy:drone with type matching, because ':' cannot appear inside a token.
                String input = tok.next();
                String target = tok.next();
                boolean isType = false;
                if(target.indexOf("OBJTYPE-") != -1) {
                    target = target.replace("OBJTYPE-", "");
                    target = target.replace("|", ":");
                    isType = true;
                }
                // With type matching, a fresh object that carries only the type name serves as the
                // event pattern; otherwise the named scene object is used.
                GameObject object = isType ? new GameObject(target) : Engine.scene.find(target);
                if(isType) object.typeName = target;

                {
                    // When the watched object's event fires, this cutscene receives next_action,
                    // which runs the first action.
                    Trigger t1 = new Trigger("t_activate",
                            new Event(object, EventType.GAME, input),
                            new Event(this, EventType.GAME, "next_action"),
                            Scope.LOCAL);
                    if(!isType) t1.source = SourceMatch.NAME;
                    else t1.source = SourceMatch.TYPE;
                    this.addTrigger(t1);
                }
            }
        }

        this.actions = new ArrayList();
        this.actionIndex = 0;
        int i = 0;
        // Index 0 is always read, whatever getProperty returns for it, and reading stops at the
        // first missing index: properties 0, 1 and 2 give three actions.
        do {
            String s = (String) tx.getProperty("cutscene_action_" + i);
            this.actions.add(s);
            i++;
        } while(tx.hasProperty("cutscene_action_" + i));
    }

    @Override
    public final void update() {
        if(this.disposed) return;
        super.update();

        // Registration happens on each update while the cutscene is not disposed.
        Event.register(this, EventType.GAME);
    }

    /**
     * Runs the current action and advances to the next one; once all actions
     * are done, control is handed back to the player unless previewing.
     */
    private void runNextAction() {
        // Past the last action, control goes back to the player copter outside preview: it is
        // unfrozen, any z tween restarts from 0, height lock is turned on and a boost is queued.
        if(this.actionIndex >= this.actions.size()) {
            if(!this.preview) {
                Mocopter.instances.get(0).isControllable = true;
                Mocopter.instances.get(0).isFrozen = false;
                if(Mocopter.instances.get(0).location.zTween != null) {
                    Mocopter.instances.get(0).location.zTween.progress = 0;
                }
                Mocopter.instances.get(0).setHeightLock(true);
                Mocopter.instances.get(0).boostQueued = true;
            }
            System.err.println("CUTSCENE " + this.name + " END!");
            return;
        }

        System.err.println("CUTSCENE " + this.name + " EXECUTING ACTION " + this.actionIndex);

        // The copter is frozen for each action, not just the first, so control stays off until the
        // end branch above runs.
        if(!this.preview) {
            Mocopter.instances.get(0).isControllable = false;
            Mocopter.instances.get(0).isFrozen = true;
        }

        String a = (String) this.actions.get(this.actionIndex);

        /*********************** ACTION SYNTAX: ******************************************
         *      CUTSCENE_ACTION_0 <------> MyObjectName:myaction:myparam        *
         *********************************************************************************/
        Tokenizer tok = new Tokenizer(a, ":");
        String target = tok.next();
        if(target.equals("message")) {

            /*********************** SPECIAL MESSAGE SYNTAX: ******************************************
             *      CUTSCENE_ACTION_0 <------> message:text
             *      shows a dialog and continues once it ends
             *********************************************************************************/
            String msg = tok.next();
            TypewriterDialog td = new TypewriterDialog("msg", msg);
            // The dialog's message_end event drives the next action, so no timer is added for this
            // action.
            td.addTrigger(
                    new Trigger("t_next",
                            new Event(td, EventType.GAME, "message_end"),
                            new Event(this, EventType.GAME, "next_action"),
                            Scope.TARGET));
            if(this.preview) td.closeAfterTyping();
            Engine.scene.add(td);
        } else if(target.equals("atmocopter")) {
            String cmd = tok.next();
            if(cmd.equals("face")) {
                System.err.println("SUBCOMMAND ATMOCOTPER FACE DIR");
                String dir = tok.next();
                float xDir = -1f;
                // Any direction other than right makes the copter face left.
                if(dir.equals("right")) xDir = 1f;
                if(xDir == 1f) {
                    Mocopter.instances.get(0).moveRight(1f);
                } else {
                    Mocopter.instances.get(0).moveLeft(1f);
                }
                // Facing takes a fixed 0.25 before the next action starts.
                this.addChild(new Timer("next_action").start(0.25f));
            } else if(cmd.equals("move_x")) {
                System.err.println("SUBCOMMAND ATMOCOTPER MOVE X");
                Mocopter.instances.get(0).setFullThrottle();
                String dest = tok.next();
                DrawableObject obj = Engine.scene.find(dest);
                float destX = obj.location.getX();

                if(Mocopter.instances.get(0).location.getX() > destX) {
                    Mocopter.instances.get(0).moveLeft(1f);
                } else {
                    Mocopter.instances.get(0).moveRight(1f);
                }

                float d = Geometry.distance(
                        Mocopter.instances.get(0).location.getX(),
                        Mocopter.instances.get(0).location.getY(),
                        destX,
                        Mocopter.instances.get(0).location.getY());
                // Movement runs at 350 units per time unit: a destination 700 units away along x
                // gives a tween and timer of 2.
                float t = d / 350f;

                // The copter's velocity is zeroed, and the timer for the next action has the same
                // length as the position tween.
                Mocopter.instances.get(0).location.velocity.set(0, 0);
                Mocopter.instances.get(0).location.tweenTo(
                        destX,
                        Mocopter.instances.get(0).location.getY(),
                        Mocopter.instances.get(0).location.getZ(),
                        t,
                        EaseType.EASEOUT);
                this.addChild(new Timer("next_action").start(t));
            } else if(cmd.equals("move_y")) {
                System.err.println("SUBCOMMAND ATMOCOTPER MOVE Y");
                Mocopter.instances.get(0).setFullThrottle();
                String dest = tok.next();
                DrawableObject obj = Engine.scene.find(dest);
                float destY = obj.location.getY();
                float d = Geometry.distance(
                        Mocopter.instances.get(0).location.getX(),
                        Mocopter.instances.get(0).location.getY(),
                        Mocopter.instances.get(0).location.getX(),
                        destY);
                // The vertical move does not change the copter's facing, unlike move_x and move.
                float t = d / 350f;
                Mocopter.instances.get(0).location.velocity.set(0, 0);
                Mocopter.instances.get(0).location.tweenTo(
                        Mocopter.instances.get(0).location.getX(),
                        destY,
                        Mocopter.instances.get(0).location.getZ(),
                        t,
                        EaseType.EASEOUT);
                this.addChild(new Timer("next_action").start(t));
            } else if(cmd.equals("move")) {
                System.err.println("SUBCOMMAND ATMOCOTPER MOVE");
                Mocopter.instances.get(0).setFullThrottle();
                String dest = tok.next();
                DrawableObject obj = Engine.scene.find(dest);
                float destX = obj.location.getX();
                float destY = obj.location.getY();

                if(Mocopter.instances.get(0).location.getX() > destX) {
                    Mocopter.instances.get(0).moveLeft(1f);
                } else {
                    Mocopter.instances.get(0).moveRight(1f);
                }

                float d = Geometry.distance(
                        Mocopter.instances.get(0).location.getX(),
                        Mocopter.instances.get(0).location.getY(),
                        destX,
                        destY);
                // Moving by (300, 400) covers a straight-line distance of 500, about 1.43 at 350
                // units per time unit.
                float t = d / 350f;

                Mocopter.instances.get(0).location.velocity.set(0, 0);
                Mocopter.instances.get(0).location.tweenTo(
                        destX,
                        destY,
                        Mocopter.instances.get(0).location.getZ(),
                        t,
                        EaseType.EASEOUT);
                // An unknown atmocopter subcommand adds no timer, so nothing in this class runs
                // the next action after it.
                this.addChild(new Timer("next_action").start(t));
            }
        } else if(target.equals("player_message")) {
            Text text = (Text) Engine.scene.find("player_message");
            // The message text is created only once and then reused; it lives on layer 8000,
            // tagged no_glow, and follows the copter at offset (0, -80).
            if(text == null) {
                Engine.scene.getOrCreateLayer(8000f).setTag("no_glow");
                text = new Text("player_message", Asset.load("fnt/pixfont16"));
                text.location.set(0, 0, 8000);
                text.cullable = false;
                text.scale.tweenTo(1.2f, 1.2f, 0.5f, EaseType.HERMITE);
                // The scale tween to 1.2 is set to reverse when it finishes.
                text.scale.tween.finishPolicy = FinishPolicy2.REVERSE;
                Follow fc = new Follow("CFollow", (DrawableObject) Mocopter.instances.get(0), 0, -80);
                text.addChild(fc);
                Engine.scene.add(text);
            }
            String message = tok.next();
            // Control names in the message are substituted before it is shown.
            text.setText(LevelManager.replaceControlNames(message));
            this.addChild(new Timer("next_action").start(0.01f));
        } else if(target.equals("dismiss_player_message")) {
            Engine.scene.removeByName("player_message");
            this.addChild(new Timer("next_action").start(0.01f));
        } else {
            DrawableObject object = Engine.scene.find(target);
            if(object != null) {
                String param0 = tok.next();
                String param1 = null;
                Object typedParam1 = param1;
                // A second parameter is optional; without one the event carries a null payload.
                if(tok.hasMore()) {
                    param1 = tok.next();
                    typedParam1 = param1;

                    // autoparse
                    if(param1 != null) {
                        // Autoparse order: true or false gives a Boolean, text containing a dot
                        // gives a Float such as 1.5, and anything else goes to Integer.parseInt,
                        // which throws NumberFormatException for text such as on before
                        // actionIndex is advanced.
                        if(param1.equals("true") || param1.equals("false")) {
                            boolean boolVal = Boolean.parseBoolean(param1);
                            typedParam1 = boolVal;
                            System.err.println("TRIED TO PARSE AS BOOLEAN, GOT " + typedParam1 + " from " + param1);
                        } else if(param1.indexOf(".") != -1) {
                            float floatVal = Float.parseFloat(param1);
                            typedParam1 = floatVal;
                        } else {
                            int intVal = Integer.parseInt(param1);
                            typedParam1 = intVal;
                        }
                    }
                }
                System.err.println("SUBCOMMAND " + object + ", " + param0 + ", " + typedParam1);
                // The first parameter is the event name, sent straight to the object's handleEvent
                // with the object as source.
                object.handleEvent(new Event(object, EventType.GAME, param0, typedParam1));

                float delay = 0.01f;
                // A rise action waits 3 before the next action; every other object action waits
                // 0.01.
                if(param0.equals("rise")) delay = 3.0f;

                this.addChild(new Timer("next_action").start(delay));
            } else {
                System.err.println("NULL CUTSCENE TARGET: " + target);
                Logger.log("NULL CUTSCENE TARGET: " + target);
            }
        }

        // The index advances after the action is started, so the timer or dialog that finishes it
        // runs the following entry.
        this.actionIndex++;
    }

    @Override
    public final void handleEvent(Event event) {
        if(event.type == EventType.GAME) {
            if(event.name.equals("collision")) {
                // Only a collision before any action has run starts the sequence; every collision
                // event is consumed, including later ones.
                if(this.actionIndex == 0) this.runNextAction();
                event.consume();
            }

            if(event.name.equals("next_action_timer_finish")) {
                System.err.println("NEXT ACTION TIMER FINISH");
                // The finished next_action timer is removed first, so the action about to run can
                // add a new child under the same name.
                this.removeChild("next_action");
                this.runNextAction();
                event.consume();
            } else if(event.name.equals("next_action")) {
                this.runNextAction();
                event.consume();
            }
        }

        if(!event.isConsumed()) {
            super.handleEvent(event);
        }
    }

}
