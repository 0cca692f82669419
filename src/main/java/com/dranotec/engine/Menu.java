/*
 * Turns its parent drawable into a clickable, hoverable and optionally draggable control. Each
 * update registers it for GUI and MOUSE events, points eventTarget at the parent unless already
 * set, and finds or creates the parent's body named button_bounding_box used for hit tests.
 * handleEvent turns raw mouse events into hover, press and drag state and sends GUI events such as
 * rollover, press, mouseup, drag and hover to eventTarget, and also globally when
 * throwGlobalEvents is set. Focus is shared through InputManager.scene, which a control takes on
 * rollover and drops on rollout; tick drives the hold timer and releases stale focus.
 */
package com.dranotec.engine;

public final class Menu extends GameObject {

    private static final boolean DEBUG = false;
    private static ObjectPool pool = null;

    /**
     * Holds "left", "right" or "middle" after a visible mouse event; while it is still empty the
     * event helpers add no suffix, so they send the plain names.
     */
    private String mouseButton;
    /**
     * Set when a down lands on the control and cleared when an up on the control fires press, so
     * press needs the down to have started here.
     */
    private boolean mouseDownHeld;
    private int controllerIndex;
    private boolean enabled = true;
    private boolean hovered;
    private boolean wasHovered;
    private boolean pressed;
    private boolean wasPressed;
    /**
     * Set by any _hold mouse event and cleared by _up; while set, tick fires mousehold each time
     * holdTimer reaches holdIntervalMax.
     */
    private boolean holding;
    private boolean dragging;
    /**
     * Accumulates tick deltas while holding and resets to zero on each mousehold, on down and on
     * up.
     */
    private float holdTimer;
    private float holdIntervalMax;

    //per mouse button switches
    private boolean leftEnabled;
    /**
     * When a button's switch is off, handleEvent calls event.redirect(this) for that button's
     * events and returns before any state changes or the base handler.
     */
    private boolean rightEnabled;
    public boolean middleEnabled;

    //drag/drop properties
    public boolean isDraggable;
    /**
     * When on, a left drag also pulls the parent toward the mouse position after applying the
     * mouse delta.
     */
    private boolean useDragMouseAttach;
    public boolean useDefaultDragAction; //default true
    /**
     * Fraction of the remaining gap to the mouse covered per drag step once the parent is 10 or
     * more units away.
     */
    private float dragFloat;

    //settings
    private boolean captureFocusWhenInvisible;
    /**
     * When true, each GUI event sent to eventTarget is also passed to Event.throwGlobal.
     */
    public boolean throwGlobalEvents;

    /**
     * Receives every GUI event this control sends; update fills it with the parent only while it
     * is null.
     */
    public GameObject eventTarget;

    /**
     * Hit-test body found on or added to the parent in update; null before the first update, after
     * dispose and in fresh copies.
     */
    private Body boundingBox;

    public static Menu create() {
        return new Menu();
    }

    @Override
    public final void dispose() {
        boundingBox = null;
        super.dispose();
    }

    protected Menu() {
        super("CButton");

        mouseDownHeld = false;
        holding = false;
        wasPressed = false;
        pressed = false;
        wasHovered = false;
        hovered = false;
        rightEnabled = true;
        middleEnabled = true;
        leftEnabled = true;
        holdIntervalMax = 1f;
        holdTimer = 0;
        dragging = false;
        isDraggable = false;
        useDragMouseAttach = true;
        useDefaultDragAction = true;
        dragFloat = 1.0f; //additional float to the mouse attach
        controllerIndex = -1;
        captureFocusWhenInvisible = false;
        throwGlobalEvents = false;
        // Empty until the first visible mouse event sets a button name.
        mouseButton = "";
    }

    @Override
    public final void update() {
        if (disposed) return;

        super.update();

        // Registration runs on every update, not once.
        Event.register(this, EventType.GUI);
        Event.register(this, EventType.MOUSE);

        // The parent is cast to DrawableObject here and throughout, so the control must be
        // attached to one.
        DrawableObject parent = (DrawableObject) this.parent;

        //button takes its parent as the default target object, but if we already have
        //an event target set, lets not clobber it.
        if (eventTarget == null) {
            eventTarget = parent;
        }

        // An existing body with this name on the parent is reused instead of adding a second one.
        if (!(parent).hasChild("button_bounding_box")) {
            // A new body is flagged non-solid, sized to its owner and invisible, and is kept in
            // boundingBox for the hit tests.
            Body boundingBox = new Body("button_bounding_box");
            boundingBox.shape = Shape.create(ShapeType.BOX, 0.5f);
            boundingBox.solid = false;
            boundingBox.sizeToOwner = true;
            (parent).addChild(boundingBox);
            this.boundingBox = boundingBox;
            boundingBox.shape.isInvisible = true;
        } else {
            this.boundingBox = (Body)(parent).getChild("button_bounding_box");
        }

        // Outside Android, a hovered, enabled and shown control re-tests the current mouse state
        // as a cbutton_refresh event, so a control that moved under a still mouse can get its
        // rollout. throwGlobalEvents is forced on for that one call and then restored.
        if (Engine.platform != Platform.ANDROID) {
            if (isHovered()) {
                if (enabled) {
                    if ((parent).isVisible() || captureFocusWhenInvisible) {
                        //refresh the hover state with the current mouse position
                        boolean w = throwGlobalEvents;
                        throwGlobalEvents = true;
                        handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                        throwGlobalEvents = w;
                    }
                }
            }
        }
    }

    /**
     * Only acts when the control was disabled; if hover is still set it re-runs the hit test like
     * update does.
     */
    public final void enable() {
        if (!enabled) {
            enabled = true;
            if (!this.disposed) {
                if (isHovered()) {
                    if (((DrawableObject)parent).isVisible() || captureFocusWhenInvisible) {
                        // The refresh runs only when no control holds focus or this parent ranks
                        // above the holder by compareTo.
                        if (InputManager.scene == null || (InputManager.scene != null && parent.compareTo(InputManager.scene) > 0)) {

                            boolean w = throwGlobalEvents;
                            throwGlobalEvents = true;
                            handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                            throwGlobalEvents = w;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears hover, press, hold and drag state only when the control was hovered.
     */
    public final void disable() {
        if (enabled) {
            //this will kill the hover and the press if they are on
            if (hovered) {
                wasHovered = false;
                hovered = false;
                wasPressed = false;
                pressed = false;
                holding = false;
                dragging = false;

                // onRollout returns at once when disabled, so it is called here while enabled is
                // still true and the rollout event still goes out.
                onRollout();
            }

            enabled = false;
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    private boolean isHovered() {
        return hovered;
    }

    private boolean isHolding() {
        return holding;
    }

    public final boolean isDragging() {
        return dragging;
    }

    /**
     * Takes focus: the previous holder in InputManager.scene first gets a lose_focus GUI event,
     * then this parent becomes the holder and rollover is sent.
     */
    private void onRollover() {
        if (!enabled) return;

        if (InputManager.scene != null) {
            DrawableObject focus = InputManager.scene;
            boolean c = focus.throwSuppressed;
            boolean z = focus.isInvisible;
            // The holder's throwSuppressed and isInvisible flags are forced on only around its
            // lose_focus handling and then put back to their earlier values.
            focus.throwSuppressed = true;
            focus.isInvisible = true;
            (focus).handleEvent(new Event(this, EventType.GUI, "lose_focus"));
            focus.throwSuppressed = c;
            focus.isInvisible = z;
        }
        InputManager.scene = (DrawableObject) parent;

        Event event = new Event(parent, EventType.GUI, "rollover");
        eventTarget.handleEvent(event);
        if (throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    private void onRollout() {
        if (!enabled) return;

        // Rollout is sent before focus is released, and focus is cleared only when this parent is
        // the current holder.
        Event event = new Event(this.parent, EventType.GUI, "rollout");
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }

        if (InputManager.scene == parent) {
            InputManager.scene = null;
        }

    }

    private void onMouseDown() {
        if (!enabled) return;

        // Event names get a suffix by button: "mousedown" for left or an empty button,
        // "mousedown_right" for right, "mousedown_middle" for middle; the other event helpers
        // follow the same rule.
        String eventName = "mousedown";

        if (!mouseButton.equals("left")) {
            if (mouseButton.equals("right")) {
                eventName = eventName +"_right";
            } else if (mouseButton.equals("middle")) {
                eventName = eventName +"_middle";
            }
        }

        Event event = new Event(this.parent, EventType.GUI, eventName);
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    private void onMouseHold() {
        if (!enabled) return;

        String eventName = "mousehold";

        if (!mouseButton.equals("left")) {
            if (mouseButton.equals("right")) {
                eventName = eventName +"_right";
            } else if (mouseButton.equals("middle")) {
                eventName = eventName +"_middle";
            }
        }

        Event event = new Event(this.parent, EventType.GUI, eventName);
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    private void onMouseUp() {
        if (!enabled) return;
        // Any mouse up ends dragging, whether or not a drag step ran.
        this.dragging = false;
        String eventName = "mouseup";

        if (!mouseButton.equals("left")) {
            if (mouseButton.equals("right")) {
                eventName = eventName +"_right";
            } else if (mouseButton.equals("middle")) {
                eventName = eventName +"_middle";
            }
        }

        Event event = new Event(this.parent, EventType.GUI, eventName);
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    /**
     * Public way to send a press without any mouse input; neither method changes hover or press
     * state.
     */
    public final void press() { onPress(); }

    public final void onPress() {
        if (!enabled) return;

        String eventName = "press";

        if (!mouseButton.equals("left")) {
            if (mouseButton.equals("right")) {
                eventName = eventName +"_right";
            } else if (mouseButton.equals("middle")) {
                eventName = eventName +"_middle";
            }
        }

        Event event = new Event(this.parent, EventType.GUI, eventName);
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    /**
     * Applies one drag step and reports it as a drag event carrying the delta used.
     */
    private void onDrag() {
        if (!enabled) return;

        dragging = true;

        DrawableObject parent = (DrawableObject) this.parent;
        Segment mouse = InputManager.getMouseState();
        Segment mouseDelta = InputManager.getMouseDelta();
        Point mouseP = mouse.first;
        Point delta = mouseDelta.first;
        // The screen delta is divided by the camera zoom: a delta of (20, 10) at zoom 2 becomes
        // (10, 5).
        float dx = delta.getX() / Engine.camera.location.getZoom();
        float dy = delta.getY() / Engine.camera.location.getZoom();

        //for a child (of a DrawableObject) that is being dragged, we need to scale its drag
        //delta in relation to its parent
        if (parent.parent != null && parent.parent instanceof DrawableObject) {
            // Continuing the example, a grandparent scale of (2, 0.5) turns (10, 5) into (5, 10).
            float[] scale = (((DrawableObject)parent.parent).scale.getValues());
            //a parent with 0 scale gives infinity here
            dx = dx / scale[0];
            dy = dy / scale[1];
        }

        // The parent itself is moved only for the left button with the default drag action on;
        // other buttons still get their drag event.
        if (this.useDefaultDragAction && mouseButton.equals("left")) {
            parent.location.translate(dx, dy, 0.0f);
            if (this.useDragMouseAttach) {
                //pull the object towards the mouse
                parent.location.setX(1.0f);
                float[] values = parent.location.toArray();
                // Within 10 units the parent snaps onto the mouse; farther away it moves dragFloat
                // of the gap, so a gap of 40 with dragFloat 0.25 moves 10.
                if (Geometry.distance(values[0], values[1], mouseP.getX(), mouseP.getY()) < 10.0f) {
                    parent.location.translate(mouseP.getX() - values[0], mouseP.getY() - values[1], 0.0f);
                } else {
                    parent.location.translate((mouseP.getX() - values[0]) * this.dragFloat,
                                        (mouseP.getY() - values[1]) * this.dragFloat,
                                        0.0f);
                }
            }
        }

        String eventName = "drag";

        if (!mouseButton.equals("left")) {
            if (mouseButton.equals("right")) {
                eventName = eventName +"_right";
            } else if (mouseButton.equals("middle")) {
                eventName = eventName +"_middle";
            }
        }

        // The event carries the zoom- and scale-adjusted delta as a Vector2.
        Event event = new Event(parent, EventType.GUI, eventName, new Vector2(dx, dy));
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }


    /**
     * Unlike the other helpers, scroll and hover skip the enabled check; handleEvent only calls
     * them while hovered.
     */
    private void onScroll(float delta) {
        Event event = new Event(this.parent, EventType.GUI, "scroll", Float.valueOf(delta));
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }

    private void onHover() {
        Event event = new Event(this.parent, EventType.GUI, "hover");
        this.eventTarget.handleEvent(event);
        if (this.throwGlobalEvents) {
            Event.throwGlobal(event);
        }
    }


    @Override
    public final void handleEvent(Event event) {
        DrawableObject parent = (DrawableObject) this.parent;

        // A rollover from another source ends this control's hover and stops that event; a
        // lose_focus event from any source ends hover and press and is consumed.
        if (event.type == EventType.GUI) {
            if (this.hovered) {
                if (event.source != parent) {
                    if (event.name.equals("rollover")) {
                        this.hovered = false;
                        this.pressed = false;
                        onRollout();
                        event.stop();
                    }
                }
            }

            if (event.name.equals("lose_focus")) {
                this.hovered = false;
                this.pressed = false;
                onRollout();
                event.consume();
            }
        }

        if (event.type == EventType.MOUSE) {
            // Mouse event data is always read as a Segment; a non-Segment payload fails this cast.
            Segment s = (Segment) event.data;
            Point mouseP = s.first;
            DrawableObject d = (DrawableObject)this.getParent();

            // On any layer other than 0, the mouse point is recomputed from the segment's second
            // point through that layer's camera.
            if (d.layerIndex != 0) {
                mouseP = InputManager.screenToWorld(s.second.getX(), s.second.getY(), Engine.getCamera(d.layerIndex));
            }

            DrawableObject parentDrawableObject = (DrawableObject) this.parent;

            // A hidden parent only loses hover here; captureFocusWhenInvisible does not stop this.
            if (!parentDrawableObject.isVisible()) {
                hovered = false;
            } else {

                // Earlier hover and press are saved before this event changes them; the up, hold
                // and rollover checks compare against them.
                wasHovered = this.hovered;
                wasPressed = this.pressed;

                mouseButton = "left";
                //determine clicked button
                if (event.name.indexOf("_l_") != -1) {
                    mouseButton = "left";
                } else if (event.name.indexOf("_r_") != -1) {
                    mouseButton = "right";
                } else if (event.name.indexOf("_m_") != -1) {
                    mouseButton = "middle";
                } else {
                    if (s.looping) {
                        mouseButton = "middle";
                    }
                    if (s.reversed) {
                        mouseButton = "right";
                    }
                    if (s.enabled) {
                        mouseButton = "left";
                    }
                }

                if (mouseButton.equals("left")) {
                    if (!this.leftEnabled) {
                        event.redirect(this);
                        return;
                    }
                } else if (mouseButton.equals("right")) {
                    if (!this.rightEnabled) {
                        event.redirect(this);
                        return;
                    }
                } else if (mouseButton.equals("middle")) {
                    if (!middleEnabled) {
                        event.redirect(this);
                        return;
                    }
                }

                // On Android a down or up counts as over the control only by a direct hit test;
                // elsewhere it relies on hover set by earlier move events.
                boolean mouseDown = false;

                if (Engine.platform == Platform.ANDROID) {
                    mouseDown = boundingBox.shape.containsPoint(mouseP.getX(), mouseP.getY()) && (parentDrawableObject.isVisible() || this.captureFocusWhenInvisible);
                }

                if (DEBUG && parentDrawableObject.name.equals("star")) {
                    mouseDown = true;
                }

                // A down over the control sets pressed and mouseDownHeld and sends mousedown; the
                // event is consumed only while enabled.
                if (event.name.indexOf("_down") != -1) {

                    if (this.hovered || mouseDown) {
                        if (enabled) {
                            this.pressed = true;
                        }

                        holdTimer = 0;

                        //if we press down on this one, we will check to ensure that we up it later
                        mouseDownHeld = true;
                        onMouseDown();

                        if (enabled) {
                            event.consume();
                        }
                    }
                } else if (event.name.indexOf("_up") != -1) {
                    // An up clears press and hold; mouseup is sent only if the control was pressed
                    // before this event, and press only if the down started here and the up is
                    // still over the control.
                    if (enabled) {
                        this.pressed = false;
                    }
                    this.holding = false;
                    holdTimer = 0;

                    if (this.wasPressed) {
                        // Ends the drag lock set when a drag step runs.
                        InputManager.active = false;
                        onMouseUp();

                        if (enabled) {
                            event.consume();
                        }
                    }

                    if (this.mouseDownHeld && (this.hovered || mouseDown)) {
                        this.onPress();
                        this.mouseDownHeld = false;

                        if (enabled) {
                            event.consume();
                        }
                    }
                } else if (event.name.indexOf("_hold") != -1) {

                    // Holding starts on any hold event, but the event is consumed only when hover
                    // and press were already in place before it.
                    if (this.hovered && this.wasHovered && this.wasPressed) {
                        this.holding = true;
                        if (enabled) {
                            event.consume();
                        }
                    } else {
                        this.holding = true;
                    }

                } else if (event.name.equals("mouse_move") || event.name.equals("mouse_drag") || event.name.equals("mouse_scroll") || event.name.equals("cbutton_refresh")) {
                    // Decides whether this control may act on the event: when no control holds
                    // focus, when it holds it, when a drag is not in progress and it ranks above
                    // the holder by compareTo, or when the event targets the holder.
                    boolean eta = false;

                    if (!parentDrawableObject.isVisible() && !this.captureFocusWhenInvisible)   {
                        return;
                    }

                    if (InputManager.scene == null || InputManager.scene == parentDrawableObject) {
                        eta = true;
                    }
                    if (eta == false && InputManager.scene != null) {
                        if (!InputManager.active) {
                            if (parentDrawableObject.compareTo(InputManager.scene) > 0) {
                                eta = true;
                            }
                        }
                        if (event.targets(InputManager.scene)) {
                            eta = true;
                        }
                    }

                    if (eta) {
                        if (this.pressed) {
                            // A press is dropped once the segment shows none of its button flags.
                            if (!s.enabled && !(s.reversed || s.looping)) {
                                this.pressed = false;
                            }
                        }

                        if (this.boundingBox.shape.containsPoint(mouseP.getX(), mouseP.getY())) {

                            // Rollover fires only when the pointer enters, that is when hover was
                            // off both before and during this event.
                            if (!this.wasHovered) {
                                if (!this.hovered) {
                                    //if we're over and we weren't over the last update, trigger a rollover event
                                    onRollover();
                                }
                            }

                            if (enabled) {
                                this.hovered = true;
                            }

                        } else {

                            //is user dragging?
                            if (!this.isDraggable || !this.pressed) {

                                boolean etb = false;

                                if (this.wasHovered && this.hovered) {
                                    //if we were over and we're no longer over the last update, trigger a rollout event
                                    if (enabled) {
                                        this.onRollout();
                                    }
                                    etb = true;

                                }

                                if (enabled) {
                                    this.hovered = false;
                                }

                                if (this.pressed || this.wasPressed) {

                                    if (enabled) {
                                        this.pressed = false;
                                    }

                                    if (enabled) {
                                        this.onRollout();
                                    }
                                    etb = true;
                                }

                                // If hover or press was dropped, the event is consumed here and a
                                // fresh copy is thrown globally in its place.
                                if (etb) {
                                    event.consume();
                                    Event.throwGlobal(new Event(event.source, event.type, event.name, event.data));
                                }
                            }
                        }

                        if (!event.skipChildren && !event.name.equals("cbutton_refresh")) {
                            // The parent hands it to its components again; this one then does not forward it.
                            event.skipChildren = true;
                            parent.handleEvent(event);
                        }

                        if (this.isDraggable) {
                            if (this.enabled) {
                                // Each move while pressed sets InputManager.active, which stops
                                // other controls from taking events by rank until the next up over
                                // a pressed control.
                                if (pressed) {
                                    InputManager.active = true;
                                    onDrag();
                                    event.consume();
                                }
                            }
                        }

                        if (event.name.equals("mouse_scroll")) {
                            if (this.hovered) {
                                // The scroll amount comes from the weight of the current mouse
                                // delta, not from the event.
                                float scroll = InputManager.getMouseDelta().weight;
                                this.onScroll(scroll);
                                event.consume();
                            }
                        }

                        // Hover fires only if nothing earlier in this call or before it consumed
                        // the event.
                        if (this.hovered) {
                            if (this.enabled) {
                                if (!event.isConsumed()) {
                                    this.onHover();
                                    event.consume();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Except for the early returns above, every event ends in the base handler.
        super.handleEvent(event);
    }




    @Override
    public final void tick(float delta) {
        super.tick(delta);

        DrawableObject parent = (DrawableObject) this.parent;

        // On Android hover does not survive a tick without a press, so a touch release also gives
        // up focus.
        if (Engine.platform == Platform.ANDROID) {
            if (!this.pressed) {
                if (this.hovered) {
                    this.hovered = false;
                    this.onRollout();
                }
            }
        }

        if (enabled) {
            if ((parent).isVisible() || captureFocusWhenInvisible) {

                //apply holding timer
                if (holding) {
                    // With holdIntervalMax 1 and deltas of 0.4, the third tick reaches 1.2 and
                    // fires one mousehold; the extra 0.2 is dropped by the reset.
                    holdTimer += delta;
                    if (holdTimer >= holdIntervalMax) {
                        holdTimer = 0;
                        onMouseHold();
                    }
                }

                //trigger if this object is animating
                if (Engine.platform != Platform.ANDROID) {
                    if (isHovered()) {
                        boolean active = false;
                        // While the parent's location, rotation or scale is still changing, the
                        // hit test is repeated each tick under the same focus rule as enable.
                        if (!parent.location.isSettled()) active = true;
                        if (!parent.rotation.isSettled()) active = true;
                        if (!parent.scale.isSettled()) active = true;
                        if (active) {
                            if (InputManager.scene == null || (InputManager.scene != null && parent.compareTo(InputManager.scene) > 0)) {
                                boolean w = throwGlobalEvents;
                                throwGlobalEvents = true;
                                handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                                throwGlobalEvents = w;
                            }
                        }
                    }
                }
            }
        }

        // Focus is given up once the parent is hidden without captureFocusWhenInvisible or
        // isHovered() no longer holds.
        if (InputManager.scene == parent) {
            if (!((parent).isVisible() || captureFocusWhenInvisible) || !isHovered()) {
                onRollout();
            }
        }

    }

    @Override
    public final void serialize(DataWriter writer) {
        // Only settings are written, not hover, press, hold or drag state; the base object is
        // written under the key "base".
        writer.begin("CButton");
            writer.writeBoolean("is_enabled", enabled);

            writer.writeFloat("hold_interval_max", holdIntervalMax);

            writer.writeBoolean("is_draggable", isDraggable);
            writer.writeBoolean("use_drag_mouse_attach", useDragMouseAttach);
            writer.writeBoolean("use_default_drag_action", useDefaultDragAction);
            writer.writeFloat("drag_float", dragFloat);

            writer.writeBoolean("capture_focus_when_invisible", captureFocusWhenInvisible);
            writer.writeBoolean("throw_global_events", throwGlobalEvents);

            writer.writeKey("base");
                super.serialize(writer);
            writer.end();
    }

    private static Menu loadFromString(String string) {
        return deserialize(string, null);
    }

    public static Menu deserialize(String string, Menu menu) {
        DataReader reader = new DataReader(string);

        // A wrong type tag sends a data_cast_fail error event, but parsing still goes on.
        if (!reader.getType().equals("<CButton>")) {
            ErrorReport ef = ErrorReport.create("data_cast_fail");
            ef.addMessage(reader.getType()
                            +" =/= <CButton>");
            Event.send(null, EventType.ERROR, "data_cast_fail", ef);
        }


        Menu result = null;

        // Passing an existing Menu fills that object instead of a new one.
        if (menu == null) {
            result = new Menu();
        } else {
            result = menu;
        }

        while (reader.hasNext()) {
            String tagName = reader.nextKey();

            // Keys other than those listed are not read here.
            if (tagName.equals("is_enabled")) {
                result.enabled = reader.readBoolean();
            } else if (tagName.equals("hold_interval_max")) {
                result.holdIntervalMax = reader.readFloat();
            } else if (tagName.equals("is_draggable")) {
                result.isDraggable = reader.readBoolean();
            } else if (tagName.equals("use_drag_mouse_attach")) {
                result.useDragMouseAttach = reader.readBoolean();
            } else if (tagName.equals("use_default_drag_action")) {
                result.useDefaultDragAction = reader.readBoolean();
            } else if (tagName.equals("drag_float")) {
                result.dragFloat = reader.readFloat();
            } else if (tagName.equals("capture_focus_when_invisible")) {
                result.captureFocusWhenInvisible = reader.readBoolean();
            } else if (tagName.equals("throw_global_events")) {
                result.throwGlobalEvents = reader.readBoolean();
            } else if (tagName.equals("base")) {

                // The key that follows "base" is handed to GameObject.deserialize together with
                // result, so base fields land in the same object.
                String key = reader.nextKey();

                GameObject.deserialize(key, result);
            }
        }

        return result;
    }






    @Override
    public final Copyable copy() {
        return copyInto(new Menu());
    }

    @Override
    public final Copyable copyInto(Copyable object) {
        // A null target gets a new Menu, so copyInto always returns a filled Menu.
        if (object == null) {
            object = new Menu();
        }

        super.copyInto(object);
        // Runtime state such as hover, press and the hold timer is copied along with the settings.
        Menu result = (Menu)object;
        	 result.mouseButton = new String(this.mouseButton );
        	 result.mouseDownHeld = this.mouseDownHeld;
        	 result.controllerIndex = this.controllerIndex;
        	 result.enabled = this.enabled;
        	 result.hovered = this.hovered;
        	 result.wasHovered = this.wasHovered;
        	 result.pressed = this.pressed;
        	 result.wasPressed = this.wasPressed;
        	 result.holding = this.holding;
        	 result.holdTimer = this.holdTimer;
        	 result.holdIntervalMax = this.holdIntervalMax;
        	 result.dragging = this.dragging;
        	 result.isDraggable = this.isDraggable;
        	 result.useDragMouseAttach = this.useDragMouseAttach;
        	 result.useDefaultDragAction = this.useDefaultDragAction;
        	 result.dragFloat = this.dragFloat;
        	 result.captureFocusWhenInvisible = this.captureFocusWhenInvisible;
        	 result.throwGlobalEvents = this.throwGlobalEvents;
        	 // The copy has no bounding box until its own update finds or adds one on its own
        	 // parent.
        	 result.boundingBox = null;

        return result;
    }

    @Override
    public final Object clone() {
        return this.copy();
    }
}
