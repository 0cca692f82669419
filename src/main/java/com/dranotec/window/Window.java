/*
 * Builds GUI windows on top of DrawableObject. A window can hold a grid of nested Window cells and
 * an ordered list of layout children, and it lays both out from relative, pixel or auto sizes.
 * splitIntoPanels turns a window into a framed one: a 3x3 grid whose edge and corner cells are
 * drag handles for moving and resizing, whose top middle cell holds the title and buttons, and
 * whose centre cell receives the earlier content. handleEvent reacts to GUI and SYSTEM events such
 * as drags, rollovers, presses and display resizes, and tick keeps the cursor and snap state
 * current. draw clips the window to its bounds with a scissor rectangle, and createDialog composes
 * these pieces into message and input dialogs.
 */
package com.dranotec.window;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Camera;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Font;
import com.dranotec.engine.HandlePolicy;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.InputManager;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Point;
import com.dranotec.engine.Scope;
import com.dranotec.engine.Segment;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.Text;
import com.dranotec.engine.Trigger;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.VerticalAlign;
import com.dranotec.engine.Units;
import com.dranotec.engine.ConvexHull;
import com.dranotec.a.util.Tokenizer;
import com.dranotec.engine.Color2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A window is itself a DrawableObject, and its grid cells and layout children are added as
 * ordinary children, so drawing and unconsumed events go through the base class.
 */
public final class Window extends DrawableObject {

  /**
   * Alignment of the layout children inside the available area. layoutChildren reads these fields,
   * and setAlignment sets them without re-running the layout.
   */
  private HorizontalAlign horizontalAlign;
  private VerticalAlign verticalAlign;
  /**
   * Pins a top-level window to a camera edge when the display resolution changes. NONE on both
   * axes makes the window scale its position with the screen instead.
   */
  private HorizontalAlign screenHAlign;
  private VerticalAlign screenVAlign;
  /**
   * Skin handed to each new grid cell. applySkin strips textures and the outline box only when the
   * skin is non-null.
   */
  private Skin skin;
  /**
   * Size in pixels of the frame's border cells and the height of a minimized window. The outline,
   * the clip rectangle and right/bottom snapping also add this much space.
   */
  private float padding = 24f;
  /**
   * True for grid cells and for windows added as layout children. Only a window with this false
   * reacts to display resolution changes, and without a pixel flag it reports its own
   * getWidth/getHeight as its resolved size.
   */
  private boolean isSubpanel;
  /**
   * With an auto size, makes size resolution climb to the parent instead of sharing space with
   * grid neighbours.
   */
  private boolean inheritsSize = false;
  /**
   * gridColumn holds the cell's first grid index and gridRow its second. Size resolution uses them
   * to find the cells that share its line.
   */
  private int gridColumn;
  private int gridRow;
  /**
   * Grid cells indexed [first][second], rows by columns in size, and null until createSubpanels
   * runs. In a framed window the first index runs left to right and the second top to bottom.
   */
  private Window[][] subpanels;
  private int rows;
  private int columns;
  /**
   * A fraction of the parent's resolved size (1 fills it), -1 for auto, or a pixel size when the
   * matching hasLocal flag is set.
   */
  private float localWidth;
  private float localHeight;
  /**
   * Set by px tokens and by splitIntoPanels. Once true, the local value is returned as pixels;
   * this code only ever sets these flags and never clears them.
   */
  private boolean hasLocalWidth = false;
  private boolean hasLocalHeight = false;
  private boolean isLocked;
  /**
   * Flow direction for cells and layout children: left, right, up, down or none. Any other text
   * behaves like right.
   */
  private String layoutDirection = "right";

  /**
   * Set by splitIntoPanels. Code guarded by this flag indexes the 3x3 frame grid directly.
   */
  private boolean isFramed = false;
  /**
   * Marks the nine frame cells. applySkin on anything below one of them only resets the
   * background.
   */
  private boolean isPanelPart = false;
  /**
   * Set by rollover on the title bar cell. isMoveHover decides between moving and resizing when
   * that cell is dragged, and it keeps its value after rollout.
   */
  private boolean isResizeHover = false;
  private boolean isMoveHover = false;
  /**
   * While either flag is set, draw leaves the location fractional. isDragEnding also keeps
   * location.dirty false after a resize drag until the next mouseup.
   */
  private boolean isDragging = false;
  private boolean isDragEnding;
  /**
   * savedWidth and savedHeight hold the size from before minimizing and are restored on the second
   * minimize press.
   */
  private boolean isMinimized = false;
  private float savedWidth;
  private float savedHeight;
  /**
   * Accumulated by drag_middle events on the inner panel and added to every layout child's
   * position, which scrolls the content.
   */
  private float dragOffsetX = 0f;
  private float dragOffsetY = 0f;
  /**
   * Black outline created by splitIntoPanels. setSize sizes it, and draw widens the clip rectangle
   * to include it.
   */
  private ConvexHull shadowBox;
  /**
   * Windows this one came within 10 units of during its last title drag. snapToNeighbors places
   * this window against them, and a window_move from one of them drops it.
   */
  private Window snapLeftTarget;
  private Window snapRightTarget;
  private Window snapTopTarget;
  private Window snapBottomTarget;
  /**
   * Set by a display resolution change so that the next tick re-applies snapping.
   */
  private boolean relayoutPending = false;
  /**
   * scalesWithDisplay gates the whole reaction to a resolution change, and the other two choose
   * which axes of the size scale.
   */
  public boolean scalesWithDisplay = true;
  private boolean scaleWidthWithScreen = true;
  private boolean scaleHeightWithScreen = true;
  /**
   * Read by splitIntoPanels when it builds the title bar, so they must be set before it runs, as
   * createDialog does.
   */
  private boolean allowResize = true;
  private boolean hasCloseButton = true;
  private boolean hasMinimizeButton = true;
  private boolean hasMaximizeButton = true;
  /**
   * Set by splitIntoPanels and activateFrame. A title-bar drag moves the window only when this is
   * true.
   */
  private boolean framePending = false;

  private boolean isHovered;
  private boolean isPressed;
  private boolean isSelected;
  /**
   * Marks the centre cell that holds the window's content. Drags on it do not move the window,
   * drag_middle scrolls it, and its shadow is built without a background.
   */
  private boolean isInnerPanel = false;
  private String title;
  /**
   * Layout children in the order they are placed. layoutChildren sorts this list in place.
   */
  private ArrayList children2;
  /**
   * Sprite at z -1 behind the other children, scaled in setSize to cover the window.
   */
  private DrawableObject background;
  private DrawableObject overlay;
  private Color2 backgroundColor;
  /**
   * Created once by ensureFrame and attached under the background.
   */
  private ShadowEffect shadowEffect;
  /**
   * Reused by every draw call: clipBounds is the window's area in world units, and scissorArea is
   * the screen rectangle computed from it.
   */
  private Rectangle scissorArea;
  private Rectangle clipBounds;
  /** Carries the drawing camera's matrix to ScissorStack, which takes a libGDX camera. */
  private static final OrthographicCamera scissorCamera = new OrthographicCamera();

  /**
   * Create a new dialog window containing only static text.
   * @param title The text to display in the title bar of this dialog
   * @param message The message to display in the body of this dialog
   * @param buttons Which buttons, if any, to include with this dialog
   * @return The new dialog window.
   */
  private static Window createDialog(String title, String message, DialogButtons buttons) {
    // Passes null inputs and events, so only the message row and the button row are built.
    return createDialog(title, message, buttons, null, null, null);
  }

  /**
   * Create a new dialog window containing the provided text labels and inputs.
   * Labels and inputs appear in a single column.
   * @param title The text to display in the title bar of this dialog
   * @param message The message to display in the body of this dialog
   * @param buttons Which buttons, if any, to include with this dialog
   * @param inputs The text input labels to display. An entry may take the form label|value|number:
   * the value becomes the initial text of the input, and a trailing "number" marks it as numeric.
   * @return The new dialog window.
   */
  private static Window createDialog(String title, String message, DialogButtons buttons, String[] inputs) {
    return createDialog(title, message, buttons, inputs, null, null);
  }

  /**
   * Create a new dialog window containing the provided text labels and inputs.
   * Labels and inputs appear in a single column.
   * @param title The text to display in the title bar of this dialog
   * @param message The message to display in the body of this dialog
   * @param buttons Which buttons, if any, to include with this dialog
   * @param inputs The text input labels to display. An entry may take the form label|value|number:
   * the value becomes the initial text of the input, and a trailing "number" marks it as numeric.
   * @param okEvent The event whose type and name are submitted when the OK button is pressed.
   * Only used when both buttons are shown and inputs are given.
   * @return The new dialog window.
   */
  private static Window createDialog(String title, String message, DialogButtons buttons, String[] inputs, Event okEvent) {
    return createDialog(title, message, buttons, inputs, okEvent, null);
  }

  /**
   * Create a new dialog window containing the provided text labels and inputs.
   * Labels and inputs appear in a single column.
   * @param title Text to display in title bar of dialog.
   * @param message Text to display in main body of dialog.
   * @param buttons Which buttons, if any, to display with this dialog.
   * @param inputs The text input labels to display. An entry may take the form label|value|number:
   * the value becomes the initial text of the input, and a trailing "number" marks it as numeric.
   * @param okEvent The event whose type and name are submitted when the OK button is pressed.
   * Only used when both buttons are shown and inputs are given.
   * @param cancelEvent Not used.
   * @return The new dialog window.
   */
  private static Window createDialog(String title, String message, DialogButtons buttons, String[] inputs, Event okEvent, Event cancelEvent) {
    // Builds a window with one cell along the first index and one row per section along the
    // second: message, then inputs, then buttons. It then frames the result with splitIntoPanels.
    DrawableObject spacer;
    Trigger t;
    Trigger t2;
    String internal;
    // Running width of the widest row, starting from the title's width in the title font. The
    // final window width is 1.1 times this value.
    float textOffset = ((Font) Asset.load("fnt/terminal_8_2x").get(0)).getWidth(title);
    int inputNum = 1;
    TextInput inputField;
    Button cancelButton;
    Button okButton;
    String inputLabel;
    Text inputText;
    Tokenizer tk;


    // The window's name comes from the title, lower-cased with spaces turned into underscores, so
    // "Save File" becomes save_file.
    Window w = new Window(title.toLowerCase().replace(" ", "_"));

    // inputNum counts rows: one for the buttons, plus one each for a message and for inputs. A
    // message with inputs gives 3.
    if (message != null) {
      inputNum++;
    }
    if (inputs != null) {
      inputNum++;
    }

    // One cell along the first index and inputNum cells along the second, each 1/inputNum of the
    // height by default.
    w.createSubpanels(1, inputNum);

    // index is the next free row; after the sections below it points at the button row.
    int index = 0;
    
    if (message != null) {
      Text dialogText = new Text("text", Asset.load("fnt/terminal_8_2x"), message);
      w.getSubpanel(0, index).addLayoutChild(dialogText);
      if (dialogText.getWidth() > textOffset) {
        textOffset = dialogText.getWidth();
      }
      index++;
    }

    if (inputs != null) {
      String value;
      boolean number;

      // Maps each input's name to its initial value. Only entries containing | are stored.
      w.setProperty("inputs", new HashMap());
      // Two cells across (labels, then fields) and one row per input.
      w.getSubpanel(0, index).createSubpanels(2, inputs.length);

      for (int i = 0; i < inputs.length; i++) {
        inputLabel = inputs[i];
        number = false;
        value = "";
        // An entry such as "Age|30|number" gives label Age, initial text 30 and a numeric field.
        // An entry without | uses the whole text as the label and an empty value.
        if (inputs[i].indexOf("|") != -1) {
          tk = new Tokenizer(inputs[i], "|");
          inputLabel = tk.next();
          value = tk.next();
          if (tk.hasMore()) {
            internal = tk.next();
            // a trailing "number" marks a numeric input
            if (internal.equals("number")) {
              number = true;
            }
          }
          ((HashMap) w.getProperty("inputs")).put(inputLabel.toLowerCase().replace(" ", "_"), value);
        }
        inputText = new Text("text", Asset.load("fnt/terminal_8_2x"), inputLabel);
        w.getSubpanel(0, index).getSubpanel(0, i).addLayoutChild(inputText);
        // The field is named like the label, lower-cased with underscores, which is the same key
        // used in the inputs map.
        inputField = new TextInput(inputLabel.toLowerCase().replace(" ", "_"), Asset.load("fnt/pixfont16"));
        inputField.setText(value);
        if (number) {
          inputField.useAutosize = false;
          inputField.anyCharacter = false;
        }
        // When the field fires finalize, this trigger relays a GAME event named after the field to
        // the window.
        t2 = new Trigger("t_finalize",
          new Event(inputField, EventType.GUI, "finalize"),
          new Relay(w, EventType.GAME, inputField.name),
          Scope.TARGET
        );
        t2.repeatCount = -1;
        t2.dataPassthrough = true;
        inputField.addTrigger(t2);
        w.getSubpanel(0, index).getSubpanel(1, i).addLayoutChild(inputField);
        // A row is as wide as its label plus its field.
        if (inputField.getWidth() + inputText.getWidth() > textOffset) {
          textOffset = inputField.getWidth() + inputText.getWidth();
        }
      }
      index++;
    }

    // The button row is centred. setAlignment does not re-run the layout itself, so layoutChildren
    // follows.
    w.getSubpanel(0, index).setAlignment("center", "center");
    w.getSubpanel(0, index).layoutChildren();

    ArrayList buttonRow = new ArrayList<DrawableObject>();

    // With OK or CANCEL alone, the button is only added. ALL also wires cancel to a kill event on
    // the window and, when inputs and okEvent are both given, wires OK to a Submit of okEvent's
    // type and name.
    if (buttons == DialogButtons.OK) {
      okButton = new Button("ok_btn", Asset.load("fnt/pixfont16"), "OK");
      w.getSubpanel(0, index).addLayoutChild(okButton);
    }
    else if (buttons == DialogButtons.CANCEL) {
      cancelButton = new Button("cancel_btn", Asset.load("fnt/pixfont16"), "CANCEL");
      w.getSubpanel(0, index).addLayoutChild(cancelButton);
    }
    else if (buttons == DialogButtons.ALL) {
      cancelButton = new Button("cancel_btn", Asset.load("fnt/pixfont16"), "CANCEL");
      t = new Trigger("t_press",
        new Event(cancelButton, EventType.GUI, "press"),
        new Event(w, EventType.GAME, "kill"), Scope.TARGET
      );
      cancelButton.addTrigger(t);
      w.getSubpanel(0, index).addLayoutChild(cancelButton);
      // A 20-wide spacer separates the two buttons.
      spacer = DrawableObject.create("spacer");
      spacer.setSize(20f, 0f);
      w.getSubpanel(0, index).addLayoutChild(spacer);
      okButton = new Button("ok_btn", Asset.load("fnt/pixfont16"), "OK");
      // This position is replaced when addLayoutChild below runs layoutChildren, which sets every
      // child's location.
      okButton.location.setPosition(cancelButton.getWidth(), cancelButton.getHeight());
      if (inputs != null) {
        if (okEvent != null) {
          t2 = new Trigger("t_press",
            new Event(okButton, EventType.GUI, "press"), 
            new Submit(w, okEvent.type, okEvent.name), 
            Scope.TARGET
          );
          okButton.addTrigger(t2);          
        }
      }
      w.getSubpanel(0, index).addLayoutChild(okButton);
      if (cancelButton.getWidth() + spacer.getWidth() + okButton.getWidth() > textOffset) {
        textOffset = cancelButton.getWidth() + spacer.getWidth() + okButton.getWidth();
      }      
    }    

    // dialogs get no minimize or maximize button and cannot be resized
    w.hasMinimizeButton = false;
    w.hasMaximizeButton = false;
    w.allowResize = false;

    // Must come after the flags above, since splitIntoPanels reads them to build the title bar,
    // and after the content, which it moves into the centre cell.
    w.splitIntoPanels();
    w.setTitle(title);
    // Width becomes 110% of the widest row, so 200 gives 220; the height is kept.
    if (textOffset != -1f) {
      w.setSize(textOffset * 1.1f, w.getHeight());
    }

    return w;
  }

  /**
   * Creates the background and its trigger before calling setSize, because setSize scales the
   * background.
   */
  public Window(String name) {
    super(name);
    location.dirty = true;
    alwaysDrawAtInt = true;

    background = DrawableObject.create("bg");
    background.location.setXYZ(0f, 0f, -1f);
    background.graphics.setTexture(Asset.load("gfx/pixel"));
    background.color.set(45f, 45f, 45f, 1f);
    addChild(background);
    // Ties the background's events to this window. handleEvent tests e.source == background for
    // drags on a subpanel.
    Trigger t = new Trigger("t_event",
      new Event(background, EventType.NONE, ""),
      new Event(this, EventType.NONE, ""),
      Scope.GLOBAL
    );
    t.handlePolicy = HandlePolicy.CATCH;
    t.anyCondition = true;
    t.mirrorInput = true;
    t.repeatCount = -1;
    background.addTrigger(t);

    backgroundColor = new Color2(0.15f, 0.15f, 0.15f, 1f);
    // Defaults: children flow from the top-left, there is no screen pinning, the local size fills
    // the parent, and the window starts at 100 by 100.
    horizontalAlign = HorizontalAlign.LEFT;
    verticalAlign = VerticalAlign.TOP;
    screenHAlign = HorizontalAlign.NONE;
    screenVAlign = VerticalAlign.NONE;
    isSubpanel = false;
    subpanels = null;
    localHeight = 1;
    localWidth = 1;
    children2 = new ArrayList<DrawableObject>();
    setSize(100f, 100f);
    scissorArea = new Rectangle();
    clipBounds = new Rectangle();
  }

  @Override
  public final void update() {
    if (disposed) {
      return;
    }
    // After the base update, this cast assumes a parent exists. The parent and every descendant
    // are then forced to whole-unit drawing, and each descendant's location is marked dirty on
    // every frame.
    super.update();
    ((DrawableObject) parent).alwaysDrawAtInt = true;
    Iterator iterator = getAllDescendants().iterator();
    while (iterator.hasNext()) {
      DrawableObject d = (DrawableObject) iterator.next();
      d.alwaysDrawAtInt = true;
      d.location.dirty = true;
    }

    // A framed window whose z is 0 or lower is raised above its siblings.
    if (isFramed && location.getZ() <= 0f) {
      bringToFront();
    }

    // Registration runs on every update, so handleEvent keeps receiving SYSTEM and GUI events.
    Event.register(this, EventType.SYSTEM);
    Event.register(this, EventType.GUI);
  }

  /**
   * Both colours get alpha 1, whatever a is.
   */
  private void setBackgroundColor(float r, float g, float b, float a) {
    backgroundColor.set(r, g, b, 1f);
    background.color.set(r, g, b, 1f);
  }

  /**
   * Creates the shadow effect once, under the background. The inner panel passes null in place of
   * the background, and only other panels set fixedInPlace false. Every call refreshes the effect.
   */
  private void ensureFrame(boolean hasBg) {
    if (shadowEffect == null) {
      shadowEffect = new ShadowEffect((isInnerPanel ? null : background), null, null, null);
      background.addChild(shadowEffect);
      if (!isInnerPanel) {
        shadowEffect.switches.fixedInPlace = false;
      }
    }
    shadowEffect.refresh();
  }

  /**
   * Only a true argument does anything.
   */
  private void showFrame(boolean isMaximized) {
    if (isMaximized == true) {
      ensureFrame(true);
    }
  }

  /**
   * framePending is always set, but the shadow is only switched on while the window is not yet
   * framed.
   */
  private void activateFrame(boolean hasBg) {
    framePending = true;
    if (!isFramed) {
      ensureFrame(true);
      shadowEffect.switches.enabled = true;
      shadowEffect.switches.inFront = false;
    }
  }

  private boolean isShadowEnabled() {
    if (shadowEffect != null) {
      return shadowEffect.switches.isEnabled();
    }
    return false;
  }

  private float getDragOffsetX() {
    return dragOffsetX;
  }

  private float getDragOffsetY() {
    return dragOffsetY;
  }

  /**
   * Positions the subpanel grid inside this panel, then lays out this panel's children.
   */
  private void updateLayout() {
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        subpanels[i][j].updateLayout();
      }
    }
    // A top-level window resolves to its own size, so this call only changes the size of cells and
    // nested windows.
    setSize(getResolvedWidth(), getResolvedHeight());
    float xMod = 1f;
    float yMod = 0f;
    // cursorX starts at the left edge because locations are relative to the centre. A left flow
    // starts at the right edge instead.
    float cursorX = -getResolvedWidth() / 2f;
    if (layoutDirection.equals("left")) {
      xMod = -1f;
      yMod = 0f;
      cursorX = -cursorX;
    }
    else if (layoutDirection.equals("right")) {
      xMod = 1f;
      yMod = 0f;
    }
    else if (layoutDirection.equals("up")) {
      xMod = 0f;
      yMod = -1f;
    }
    else if (layoutDirection.equals("down")) {
      xMod = 0f;
      yMod = 1f;
    }
    if (layoutDirection.equals("none")) {
      xMod = 0f;
      yMod = 0f;
    }

    // For left, right and none, the first index advances in x by each column's width times xMod,
    // and cells along the second index stack in y. Example: a 300-wide window with three 100-wide
    // columns starts cursorX at -150, and the centres land at -100, 0 and 100. With none, xMod is
    // 0, so every cell starts at the same top-left position.
    if (yMod == 0f) {
      for (int i = 0; i < rows; i++) {
        float cursorY = -getResolvedHeight() / 2f;
        for (int j = 0; j < columns; j++) {
          Window panel = subpanels[i][j];
          float panelWidth = panel.getResolvedWidth();
          float panelHeight = panel.getResolvedHeight();
          panel.location.setXY(cursorX + panelWidth / 2f, cursorY + panelHeight / 2f);
          if (xMod != 0f) {
            cursorY += panelHeight;
          }
        }
        cursorX += subpanels[i][0].getResolvedWidth() * xMod;
      }
    }
    else {
      // For up and down, cells along the second index advance in x by their own widths, and
      // cursorY stays at the top edge. xMod is 0 here, so the step after the inner loop adds
      // nothing.
      for (int i = 0; i < rows; i++) {
        float cursorY = -getResolvedHeight() / 2f;
        for (int j = 0; j < columns; j++) {
          Window panel = subpanels[i][j];
          float panelWidth = panel.getResolvedWidth();
          float panelHeight = panel.getResolvedHeight();
          panel.location.setXY(cursorX + panelWidth / 2f, cursorY + panelHeight / 2f);
          if (yMod != 0f) {
            cursorX += panelWidth;
          }
        }
        cursorX += subpanels[i][0].getResolvedWidth() * xMod;
      }
    }
    // This window's own layout children are placed after the grid.
    layoutChildren();
    // The cells are laid out once more, after this window's size and children are set.
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        subpanels[i][j].updateLayout();
      }
    }
  }

  /**
   * Replaces the subpanel grid of this panel with a new one of the given size.
   *
   * @param rows The number of subpanels along the first grid index.
   * @param columns The number of subpanels along the second grid index.
   */
  private void createSubpanels(int rows, int columns) {
    this.rows = rows;
    this.columns = columns;
    // Cells of an earlier grid stay attached as children. splitIntoPanels moves them to the inner
    // panel before calling this.
    subpanels = new Window[rows][columns];
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        Window panel = new Window("subpanel");
        // gridColumn takes the first index and gridRow the second, matching how size resolution
        // scans lines.
        panel.gridColumn = i;
        panel.gridRow = j;
        panel.isSubpanel = true;
        // The defaults split the parent evenly: in a 3x3 grid each cell is a third of each
        // dimension.
        panel.localWidth = 1f / rows;
        panel.localHeight = 1f / columns;
        subpanels[i][j] = panel;
        // The cell is attached before applySkin runs, because applySkin walks getParent to find
        // frame cells.
        addChild(panel);
        panel.applySkin(skin);
        panel.updateLayout();
      }
    }
    updateLayout();
  }

  /**
   * x is the first index and y the second. There is no range check, and a window without a grid
   * throws.
   */
  private Window getSubpanel(int x, int y) {
    return subpanels[x][y];
  }

  @Override
  public final void setSize(float width, float height) {
    float t1;
    float t2;

    super.setSize(width, height);
    // The background scale is the size divided by the texture size, plus 0.05, so it slightly
    // overlaps the edges. With a 1-pixel texture, width 200 gives scale 200.05.
    background.scale.setXY(
      (width / background.graphics.getWidth()) + 0.05f,
      (height / background.graphics.getHeight()) + 0.05f
    );

    if (shadowBox != null) {
      shadowBox.alwaysDrawAtInt = true;
      if (isFramed) {
        t1 = height + (padding * 2f);
        t2 = padding;
        if (isMinimized) {
          // a minimized window only keeps its title bar
          t1 = padding;
          t2 = 0f;
        }
        shadowBox.scale.setXY(
          width + (padding * 2f) + (shadowBox.getLineThickness()),
          t1 + (shadowBox.getLineThickness())
        );
        shadowBox.location.setXY(padding, t2);
        return;
      }
      // An unframed window's outline matches its size plus the line thickness.
      shadowBox.scale.setXY(
        width + (shadowBox.getLineThickness()),
        height + (shadowBox.getLineThickness())
      );
    }
  }

  /**
   * Set the pre-constraints size of this panel
   *
   * @param width The local width of this panel.
   * @param height The local height of this panel.
   */
  private void setLocalSize(float width, float height) {
    localWidth = width;
    localHeight = height;
  }

  /**
   * Loads this panel with values contained in a string. Used to set up size attributes.
   * @param fromString The string to load.
   */
  private void parseLocalSize(String fromString) {
    Tokenizer tokbo = new Tokenizer(fromString);
    String component;

    // The string holds width then height, separated by |. Each part is "Npx" for pixels, "auto"
    // for -1, or a fraction, so "200px|0.5" gives 200 pixels wide and half the parent's height. A
    // px token sets the matching hasLocal flag; other tokens leave it as it was.
    tokbo.setDelimiter("|");
    component = tokbo.next();
    if (component.indexOf("px") != -1) {
      localWidth = Float.parseFloat(component.replace("px", ""));
      hasLocalWidth = true;
    }
    else if (component.equals("auto")) {
      localWidth = -1;
    }
    else {
      localWidth = Float.parseFloat(component);
    }
    
    component = tokbo.next();
    if (component.indexOf("px") != -1) { 
      localHeight = Float.parseFloat(component.replace("px", ""));
      hasLocalHeight = true;
    }
    else if (component.equals("auto")) {
      localHeight = -1;
    }
    else {
      localHeight = Float.parseFloat(component);
    }
    
    updateLayout();
  }

  /**
   * Set the pre-constraints height of these panels by row.
   *
   * @param column The column to set height for.
   * @param heights A combination of float heights or auto, one per subpanel in the column.
   * Subtokens in this string are separated by | separators.
   */
  private void setCellHeights(int column, String heights) {
    Tokenizer tokbo = new Tokenizer(heights);
    String component;

    tokbo.setDelimiter("|");
    // column is the first grid index, and each token sets the next cell along the second index, so
    // there may be at most as many tokens as cells. A plain number is a fraction unless the cell's
    // hasLocalHeight flag is already set, in which case it counts as pixels.
    int index = 0;
    while (tokbo.hasMore()) {
      component = tokbo.next();
      if (component.indexOf("px") != -1) {
        component = component.replace("px", "");
        subpanels[column][index].localHeight = Float.parseFloat(component);
        subpanels[column][index].hasLocalHeight = true;
      }
      else if (component.equals("auto")) {
        subpanels[column][index].localHeight = -1f;
      }
      else {
        subpanels[column][index].localHeight = Float.parseFloat(component);
      }
      index++;
    }
    updateLayout();
  }

  /**
   * Set the pre-constraints width of these panels by column.
   *
   * @param row The row to set width for.
   * @param widths A combination of float widths or auto, one per subpanel in the row.
   * Subtokens in this string are separated by | separators.
   */
  private void setCellWidths(int row, String widths) {
    Tokenizer tokbo = new Tokenizer(widths);
    String component;

    tokbo.setDelimiter("|");
    // row is the second grid index, and each token sets the next cell along the first index, so
    // there may be at most as many tokens as cells. A plain number counts as pixels when the
    // cell's hasLocalWidth flag is already set.
    int index = 0;
    while (tokbo.hasMore()) {
      component = tokbo.next();
      if (component.indexOf("px") != -1) {
        component = component.replace("px", "");
        subpanels[index][row].localWidth = Float.parseFloat(component);
        subpanels[index][row].hasLocalWidth = true;
      }
      else if (component.equals("auto")) {
        subpanels[index][row].localWidth = -1f;
      }
      else {
        subpanels[index][row].localWidth = Float.parseFloat(component);
      }
      index++;
    }
    updateLayout();
  }

  /**
   * Unlike setAlignment, this re-runs the layout.
   */
  private void applyAlignment(HorizontalAlign h, VerticalAlign v) {
    horizontalAlign = h;
    verticalAlign = v;

    layoutChildren();
  }

  /**
   * Set the horizontal and vertical alignment of this panel.
   *
   * @param h The horizontal alignment for this panel, a string of one of the following: left,
   * center, right.
   * @param v The vertical alignment for this panel, a string of one of the following: top,
   * center, bottom.
   */
  public final void setAlignment(String h, String v) {
    // Names are upper-cased before valueOf, so "Center" works, and an unknown name throws
    // IllegalArgumentException. The layout is not redone here.
    horizontalAlign = HorizontalAlign.valueOf(h.toUpperCase());
    verticalAlign = VerticalAlign.valueOf(v.toUpperCase());
  }

  private void setLayoutDirection(String d) {
    layoutDirection = d;
  }

  private void closeSelf() {
    removeFromParent();
  }

  private Window peekSubpanel(int x, int y) {
    return subpanels[x][y];
  }

  /**
   * Adds a child to this Window's layout. If this Window has subpanels, the child goes to the
   * first subpanel instead.
   *
   * @param child The object to add.
   */
  public final void addLayoutChild(DrawableObject child) {
    // The redirect repeats down the [0][0] chain until a window without a grid takes the child.
    if (subpanels != null) {
      subpanels[0][0].addLayoutChild(child);
      return;
    }

    child.alwaysDrawAtInt = true;
    children2.add(child);
    addChild(child);
    // A Window child becomes a subpanel that inherits size, so an auto size resolves against this
    // window.
    if (child instanceof Window) {
      ((Window) child).isSubpanel = true;
      ((Window) child).inheritsSize = true;
    }
    // Every child is repositioned, not just the new one.
    layoutChildren();
  }

  private void removeChildWindow(DrawableObject child) {
    if (subpanels != null) {
      subpanels[0][0].removeChildWindow(child);
      return;
    }

    // A child that is not in the layout list is left alone.
    if (children2.contains(child)) {
      children2.remove(child);
      removeChild(child);
      layoutChildren();
    }
  }

  private void clearLayout() {
    if (subpanels != null) {
      subpanels[0][0].clearLayout();
      return;
    }

    // Removes each layout child from the scene as well as from the list. The layout then re-runs
    // and returns at once on the empty list.
    for (DrawableObject child : (ArrayList<DrawableObject>) children2) {
      removeChild(child);
    }

    children2.clear();
    layoutChildren();
  }

  /**
   * Works like addLayoutChild but always adds to this window, even when it has a grid.
   */
  private void addWindowChild(DrawableObject child) {
    child.alwaysDrawAtInt = true;
    children2.add(child);
    addChild(child);
    if (child instanceof Window) {
      ((Window) child).isSubpanel = true;
      ((Window) child).inheritsSize = true;
    }
    layoutChildren();
  }

  /**
   * Resolves this window's width by walking upward. A pixel flag returns localWidth, and a
   * top-level window returns getWidth. An auto cell shares its parent's width with the other auto
   * cells on the same gridRow, after pixel cells are subtracted. An inheriting auto window repeats
   * the test on its parent, and otherwise localWidth is a fraction of the parent's resolved width.
   * Example: a parent 300 wide whose row holds 50px, auto and auto gives each auto cell 125.
   */
  private float getResolvedWidth() {
    Window parentRef;

    Window thisRef = this;
    while (true) {
      if (thisRef.hasLocalWidth == true) {
        return thisRef.localWidth;
      }
      else if (thisRef.isSubpanel == false) {
        return thisRef.getWidth();
      }
      else if (thisRef.localWidth == -1 && thisRef.inheritsSize == false) {
        parentRef = (Window) thisRef.parent;
        float totalAvailableWidth = parentRef.getResolvedWidth();
        int sharedNum = 0;
        for (int i = 0; i < parentRef.rows; i++) {
          // The cell counts itself as auto, so sharedNum is at least 1 when it sits in the
          // parent's grid. Fraction cells are neither counted nor subtracted.
          if (parentRef.subpanels[i][thisRef.gridRow].localWidth == -1) {
            sharedNum++;
          }
          else if (parentRef.subpanels[i][thisRef.gridRow].hasLocalWidth) {
            totalAvailableWidth -= parentRef.subpanels[i][thisRef.gridRow].localWidth;
          }
        }
        return (totalAvailableWidth / sharedNum);
      }
      else if (thisRef.localWidth == -1 && thisRef.inheritsSize == true) {
        thisRef = (Window) thisRef.parent;
      }
      else {
        break;
      }
    }

    // Fraction case: 0.5 under a parent that resolves to 300 gives 150.
    return thisRef.localWidth * ((Window) thisRef.parent).getResolvedWidth();
  }

  /**
   * Height counterpart of getResolvedWidth. An auto height shares the parent's height with the other
   * auto cells in the same gridColumn, after px-sized cells are subtracted.
   */
  private float getResolvedHeight() {
    Window parentRef;
    Window thisRef = this;
    while (true) {
      if (thisRef.hasLocalHeight == true) {
        return thisRef.localHeight;
      }
      else if (thisRef.isSubpanel == false) {
        return thisRef.getHeight();
      }
      else if (thisRef.localHeight == -1 && thisRef.inheritsSize == false) {
        parentRef = (Window) thisRef.parent;
        float totalAvailableHeight = parentRef.getResolvedHeight();
        int sharedNum = 0;
        // Scans along the second index at this cell's gridColumn, the counterpart of the width
        // scan.
        for (int i = 0; i < parentRef.columns; i++) {
          if (parentRef.subpanels[thisRef.gridColumn][i].localHeight == -1) {
            sharedNum++;
          }
          else if (parentRef.subpanels[thisRef.gridColumn][i].hasLocalHeight) {
            totalAvailableHeight -= parentRef.subpanels[thisRef.gridColumn][i].localHeight;
          }
        }
        return (totalAvailableHeight / sharedNum);
      }
      else if (thisRef.localHeight == -1 && thisRef.inheritsSize == true) {
        thisRef = (Window) thisRef.parent;
      }
      else {
        break;
      }
    }

    return thisRef.localHeight * ((Window) thisRef.parent).getResolvedHeight();
  }

  /**
   * Places the layout children in a wrapping flow from a top-left cursor, then shifts them all for
   * alignment, drag offset and reversed directions. Nested windows are laid out first so their
   * sizes are current when they are measured.
   */
  private void layoutChildren() {

    DrawableObject child;
    float cursorX = 0f;
    float cursorY = 0f;
    ArrayList orderCopy;

    // With no children there is nothing to place or align.
    if (children2.size() == 0) {
      return;
    }

    // The list is sorted in place, so its elements must be mutually comparable. If sorting changed
    // the order, an order_changed event carrying a copy of the new order goes to each child until
    // one consumes it.
    orderCopy = new ArrayList(children2);

    Collections.sort(children2);
    for (int i = 0; i < children2.size(); i++) {
      if (orderCopy.get(i) != children2.get(i)) {
        orderCopy.clear();
        orderCopy.addAll(children2);
        Event e = new Event(this, EventType.GUI, "order_changed", orderCopy);
        for (DrawableObject c : (ArrayList<DrawableObject>) children2) {
          if (!e.isConsumed()) {
            c.handleEvent(e);
          }
        }
        break;
      }
    }

    float totalAvailableWidth = getResolvedWidth();
    float totalAvailableHeight = getResolvedHeight();
    // lineHeight is -1 until a child sets it, and then tracks the tallest child on the current
    // line. runningMaxX and runningMaxY record how far the content reaches, for use in alignment.
    float lineHeight = -1f;
    float xMod = 1f;
    float yMod = 0f;
    float runningMaxX = 0f;
    float runningMaxY = 0f;

    if (layoutDirection.equals("left")) {
      xMod = -1f;
      yMod = 0f;
    }
    else if (layoutDirection.equals("right")) {
      xMod = 1f;
      yMod = 0f;
    }
    else if (layoutDirection.equals("up")) {
      xMod = 0f;
      yMod = -1f;
    }
    else if (layoutDirection.equals("down")) {
      xMod = 0f;
      yMod = 1f;
    }
    if (layoutDirection.equals("none")) {
      xMod = 0f;
      yMod = 0f;
    }

    // Horizontal flow wraps when the next child would pass the available width. Example: width 100
    // and two 60 by 20 children. The first is centred at (30, 10), and the second wraps to (30,
    // 30), leaving runningMaxX 60 and runningMaxY 40.
    if (yMod == 0) {
      for (int i = 0; i < children2.size(); i++) {

        child = (DrawableObject) children2.get(i);
        // try to reflow if this is a Window
        if (child instanceof Window) {
          ((Window) child).updateLayout();
        }

        float cw = child.getWidth();
        float ch = child.getHeight();
        if (cursorX + cw > totalAvailableWidth) {
          cursorX = 0f;
          cursorY += lineHeight * xMod;
          lineHeight = -1f;
        }
        child.location.setXY(cursorX + (cw / 2f), cursorY + (ch / 2f));
        if (ch > lineHeight) {
          lineHeight = ch;
        }
        cursorX += cw * xMod;
        if (Math.abs(cursorX) > Math.abs(runningMaxX)) {
          runningMaxX = cursorX;
        }
        if (Math.abs(cursorY + lineHeight * xMod) > Math.abs(runningMaxY)) {
          runningMaxY = cursorY + lineHeight * xMod;
        }

        if (cw > runningMaxX) {
          runningMaxX = cw * xMod;
        }
        if (ch > runningMaxY) {
          runningMaxY = ch;
        }
      }
    }
    else {
      // Vertical flow is the transpose: it wraps on height, lineHeight tracks the widest child in
      // the column, and the next column starts lineHeight further along in x.
      for (int i = 0; i < children2.size(); i++) {
        child = (DrawableObject) children2.get(i);
        // try to reflow if this is a Window
        if (child instanceof Window) {
          ((Window) child).updateLayout();
        }

        float cw = child.getWidth();
        float ch = child.getHeight();

        if (cursorY + ch > totalAvailableHeight) {
          cursorY = 0f;
          cursorX += lineHeight * yMod;
          lineHeight = -1f;
        }
        child.location.setXY(cursorX + (cw / 2f), cursorY + (ch / 2f));
        if (cw > lineHeight) {
          lineHeight = cw;
        }
        cursorY += ch * yMod;

        if (Math.abs(cursorX) > Math.abs(runningMaxX)) {
          runningMaxX = cursorX;
        }
        if (Math.abs(cursorY) > Math.abs(runningMaxY)) {
          runningMaxY = cursorY;
        }

        if (cw > runningMaxX) {
          runningMaxX = cw;
        }
        if (ch > runningMaxY) {
          runningMaxY = ch * yMod;
        }
      }
    }

    // Positions so far are measured from the content's top-left corner; these shifts move that
    // corner into the window, whose location is its centre. Example: width 300, content 60 wide
    // and a child at x 30. LEFT gives -120, CENTER gives 0, and RIGHT gives 120, which puts the
    // content's right edge at 150.
    for (DrawableObject child2 : (ArrayList<DrawableObject>) children2) {
      // apply the alignment settings of this panel to all children
      if (horizontalAlign == HorizontalAlign.LEFT) {
        child2.location.translate(-totalAvailableWidth / 2f, 0);
      }
      else if (horizontalAlign == HorizontalAlign.RIGHT) {
        child2.location.translate(totalAvailableWidth / 2f - runningMaxX, 0);
      }
      else if (horizontalAlign == HorizontalAlign.CENTER) {
        child2.location.translate(-runningMaxX / 2f, 0);
      }
      if (verticalAlign == VerticalAlign.TOP) {
        child2.location.translate(0, -totalAvailableHeight / 2f);
      }
      else if (verticalAlign == VerticalAlign.BOTTOM) {
        child2.location.translate(0, totalAvailableHeight / 2f - runningMaxY);
      }
      else if (verticalAlign == VerticalAlign.CENTER) {
        child2.location.translate(0, -runningMaxY / 2f);
      }
      // The drag offset scrolls all content together.
      child2.location.translate(dragOffsetX, dragOffsetY);
      // Left and up flows also shift by runningMaxX or runningMaxY, the extent their cursors
      // reached.
      if (xMod == -1f) {
        child2.location.translate(runningMaxX, 0f);
      }
      if (yMod == -1f) {
        child2.location.translate(0f, runningMaxY);
      }
    }
  }

  /**
   * Set the title of this window.
   *
   * @param t The string to set as the title of this window.
   */
  private void setTitle(String t) {
    // The title Text is the first layout child of the title bar's first cell, as splitIntoPanels
    // creates it. An unframed window ignores the call.
    if (isFramed) {
      ((Text) subpanels[1][0].subpanels[0][0].children2.get(0)).setText(t);
      subpanels[1][0].subpanels[0][0].layoutChildren();
    }
  }

  private void applySkin(Skin s) {
    DrawableObject ancestor;
    boolean fromPanel = false;
    skin = s;

    // Checks the Window ancestors for a frame cell. Below one, only the background is reset.
    ancestor = (DrawableObject) getParent();
    while (ancestor != null && ancestor instanceof Window) {
      if (((Window) ancestor).isPanelPart) {
        fromPanel = true;
        break;
      }
      else {
        ancestor = (DrawableObject) ancestor.getParent();
      }
    }

    background.graphics.reset();
    if (fromPanel) {
      background.graphics.reset();
    }
    else {
      // Elsewhere the background turns white and every cell receives the skin recursively. When a
      // skin is set, each cell is also reset to white first.
      setBackgroundColor(1f, 1f, 1f, 1f);
      if (subpanels != null) {
        for (int i = 0; i < rows; i++) {
          for (int j = 0; j < columns; j++) {
            if (skin != null) {
              subpanels[i][j].setBackgroundColor(1f, 1f, 1f, 1f);
              subpanels[i][j].background.graphics.reset();
            }
            subpanels[i][j].applySkin(s);
          }
        }
      }
      // With a skin, the outline box is removed. A framed window also clears the textures of all
      // nine frame cells, a top-level unframed window clears its own texture, and a cell of an
      // unframed parent clears its background texture.
      if (skin != null) {
        if (isFramed) {
          subpanels[0][0].background.graphics.setTexture((Asset) null);
          subpanels[1][0].background.graphics.setTexture((Asset) null);
          subpanels[2][0].background.graphics.setTexture((Asset) null);
          subpanels[0][1].background.graphics.setTexture((Asset) null);
          subpanels[1][1].background.graphics.setTexture((Asset) null);
          subpanels[2][1].background.graphics.setTexture((Asset) null);
          subpanels[0][2].background.graphics.setTexture((Asset) null);
          subpanels[1][2].background.graphics.setTexture((Asset) null);
          subpanels[2][2].background.graphics.setTexture((Asset) null);
        }
        else if (!isSubpanel) {
          background.graphics.reset();
          background.graphics.setTexture((Asset) null);
        }


        if (shadowBox != null) {
          removeChild(shadowBox);
          shadowBox = null;
        }

        if (isSubpanel && !((Window) parent).isFramed) {
          background.graphics.reset();
          background.graphics.setTexture((Asset) null);
        }
      }

    }
    updateLayout();
  }

  /**
   * Internally splits this panel into a 3x3 frame of corner, edge and center panels for GUI
   * functionality. The existing content moves into the center panel.
   */
  private void splitIntoPanels() {
    isFramed = true;
    framePending = true;
    // tv becomes the centre cell and takes this window's grid array and layout list themselves,
    // not copies.
    Window tv = new Window("panel");
    tv.isSubpanel = true;
    tv.rows = this.rows;
    tv.columns = this.columns;
    tv.subpanels = this.subpanels;
    tv.children2 = this.children2;

    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        // Each cell and child moves from this window to tv. throwSuppressed is raised only for the
        // duration of that move.
        subpanels[i][j].throwSuppressed = true;
        removeChild(subpanels[i][j]);
        tv.addChild(subpanels[i][j]);
        subpanels[i][j].throwSuppressed = false;
      }
    }
    for (DrawableObject child : (ArrayList<DrawableObject>) children2) {
      child.throwSuppressed = true;
      removeChild(child);
      tv.addChild(child);
      child.throwSuppressed = false;
    }
    // This window starts a fresh layout list, so it no longer shares the list now held by tv.
    children2 = new ArrayList<DrawableObject>();

    // The new 3x3 grid is indexed [x][y]: the first index runs left to right and the second top to
    // bottom, as the names below show.
    createSubpanels(3, 3);
    // Corners are pixel-sized both ways, the top and bottom middles in height, and the left and
    // right middles in width. The plain padding numbers passed below therefore count as pixels,
    // while the middle "1" stays a fraction.
    this.subpanels[0][0].hasLocalHeight = true;
    this.subpanels[0][0].hasLocalWidth = true;
    this.subpanels[1][0].hasLocalHeight = true;
    this.subpanels[2][0].hasLocalHeight = true;
    this.subpanels[2][0].hasLocalWidth = true;
    this.subpanels[0][1].hasLocalWidth = true;
    this.subpanels[2][1].hasLocalWidth = true;
    this.subpanels[0][2].hasLocalHeight = true;
    this.subpanels[0][2].hasLocalWidth = true;
    this.subpanels[1][2].hasLocalHeight = true;
    this.subpanels[2][2].hasLocalHeight = true;
    this.subpanels[2][2].hasLocalWidth = true;

    // The generated centre cell is detached and replaced by tv.
    removeChild(subpanels[1][1]);
    subpanels[1][1] = tv;
    subpanels[1][1].isInnerPanel = true;
    subpanels[1][1].framePending = true;
    if (!subpanels[1][1].isFramed) {
      subpanels[1][1].ensureFrame(true);
      subpanels[1][1].shadowEffect.switches.enabled = true;
      subpanels[1][1].shadowEffect.switches.inFront = false;
    }

    addChild(subpanels[1][1]);

    subpanels[0][0].isPanelPart = true;
    subpanels[1][0].isPanelPart = true;
    subpanels[2][0].isPanelPart = true;
    subpanels[0][1].isPanelPart = true;
    subpanels[1][1].isPanelPart = true;
    subpanels[2][1].isPanelPart = true;
    subpanels[0][2].isPanelPart = true;
    subpanels[1][2].isPanelPart = true;
    subpanels[2][2].isPanelPart = true;

    subpanels[0][0].name = "top_left_panel";
    subpanels[1][0].name = "top_center_panel";
    subpanels[2][0].name = "top_right_panel";
    subpanels[0][1].name = "center_left_panel";
    subpanels[1][1].name = "center_panel";
    subpanels[2][1].name = "center_right_panel";
    subpanels[0][2].name = "bottom_left_panel";
    subpanels[1][2].name = "bottom_center_panel";
    subpanels[2][2].name = "bottom_right_panel";

    // Each line gets padding, 1, padding. With padding 24 and a 200 by 100 window, the columns are
    // 24, 200 and 24 wide and the rows 24, 100 and 24 high. Laid out from the window's top-left
    // corner, the frame reaches 2*padding beyond the right and bottom, which the outline, clip
    // rectangle and snapping allow for.
    setCellWidths(0, padding + "|" + "1" + "|" + padding);
    setCellWidths(1, padding + "|" + "1" + "|" + padding);
    setCellWidths(2, padding + "|" + "1" + "|" + padding);
    setCellHeights(0, padding + "|" + "1" + "|" + padding);
    setCellHeights(1, padding + "|" + "1" + "|" + padding);
    setCellHeights(2, padding + "|" + "1" + "|" + padding);

    // The title bar cell splits into a title cell and a pixel-wide button cell.
    subpanels[1][0].createSubpanels(2, 1);
    subpanels[1][0].subpanels[1][0].hasLocalWidth = true;

    if (hasMinimizeButton && hasCloseButton) {
      // The title cell's -1 acts as auto and takes whatever the button cell leaves: a 200-wide bar
      // with 50 for the buttons leaves 150. The button cell is 50 wide when both minimize and
      // close are present and 16 otherwise.
      subpanels[1][0].setCellWidths(0, "-1|50");
    }
    else {
      subpanels[1][0].setCellWidths(0, "-1|16");
    }

    // The title Text must be the first layout child here, because setTitle reads index 0.
    subpanels[1][0].subpanels[0][0].addLayoutChild(new Text("window_title", Asset.load("fnt/terminal_8_2x"), "Window Title"));
    subpanels[1][0].subpanels[0][0].setAlignment("left", "center");

    // handleEvent matches presses by these button names.
    if (hasMinimizeButton) {
      subpanels[1][0].subpanels[1][0].addLayoutChild(new Button("minimize_btn", Asset.load("fnt/pixfont16"), "-"));
    }
    if (hasMaximizeButton) {
      subpanels[1][0].subpanels[1][0].addLayoutChild(new Button("maximize_btn", Asset.load("fnt/pixfont16"), "+"));
    }
    if (hasCloseButton) {
      subpanels[1][0].subpanels[1][0].addLayoutChild(new Button("close_btn", Asset.load("fnt/pixfont16"), "X"));
    }

    subpanels[1][1].setBackgroundColor(0.1f, 0.1f, 0.1f, 1f);
    // Outline box placed far behind everything at z -9999 and sized later in setSize.
    shadowBox = (ConvexHull) Shape.create(ShapeType.BOX, 0.5f);
    shadowBox.location.setXYZ(0, 0, -9999);
    shadowBox.setLineStyle(4f, true);
    shadowBox.color.set(0.0f, 0.0f, 0.0f, 1.0f);
    addChild(shadowBox);
    updateLayout();
    tv.updateLayout();

    // Prints every cell's resolved and local size to standard error.
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        System.err.println("Subpanel " + i + ", " + j + " dimensions: " + subpanels[i][j].getResolvedWidth() + ", " + subpanels[i][j].getResolvedHeight() + ". Local: " + subpanels[i][j].localWidth + ", " + subpanels[i][j].localHeight);
      }
    }

    // Each edge and corner cell gets a draggable Menu, found by the name CButton, with the default
    // drag action turned off; the centre gets one without these settings. tick reads the title
    // bar's Menu to tell whether a drag is under way.
    subpanels[2][2].addChild(Menu.create());
    ((Menu) subpanels[2][2].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[2][2].findChild("CButton")).useDefaultDragAction = false;
    subpanels[0][0].addChild(Menu.create());
    ((Menu) subpanels[0][0].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[0][0].findChild("CButton")).useDefaultDragAction = false;
    subpanels[2][0].addChild(Menu.create());
    ((Menu) subpanels[2][0].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[2][0].findChild("CButton")).useDefaultDragAction = false;
    subpanels[0][2].addChild(Menu.create());
    ((Menu) subpanels[0][2].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[0][2].findChild("CButton")).useDefaultDragAction = false;
    subpanels[0][1].addChild(Menu.create());
    ((Menu) subpanels[0][1].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[0][1].findChild("CButton")).useDefaultDragAction = false;
    subpanels[1][0].addChild(Menu.create());
    ((Menu) subpanels[1][0].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[1][0].findChild("CButton")).useDefaultDragAction = false;
    subpanels[2][1].addChild(Menu.create());
    ((Menu) subpanels[2][1].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[2][1].findChild("CButton")).useDefaultDragAction = false;
    subpanels[1][2].addChild(Menu.create());
    ((Menu) subpanels[1][2].findChild("CButton")).isDraggable = true;
    ((Menu) subpanels[1][2].findChild("CButton")).useDefaultDragAction = false;

    subpanels[1][1].addChild(Menu.create());
  }

  /**
   * Moves this window in front of its siblings and announces that it gained focus.
   */
  private void bringToFront() {
    // Only z values above 0 are counted. This window's own z is skipped, so it ends 10 above the
    // highest sibling.
    float maxZ = 0f;
    for (DrawableObject sibling : ((DrawableObject) parent).getChildren()) {
      if (sibling != this && sibling.location.getZ() > maxZ) {
        maxZ = sibling.location.getZ();
      }
    }
    location.setXYZ(location.getX(), location.getY(), maxZ + 10f);
    // A GUI gained_focus event announces the change.
    Event.fire(this, EventType.GUI, "gained_focus");
  }

  private void snapToNeighbors() {
    // Drops the preview offset the drag stored in origin and moves the window flush against each
    // target. Right and bottom targets also subtract 2*padding for the frame's overhang: target
    // minX 500, width 200 and padding 24 give x = 500 - 100 - 48 = 352. When both targets on one
    // axis are set, the later one wins.
    origin.setXY(0f, 0f);
    if (snapLeftTarget != null) {
      location.setXY(
        snapLeftTarget.getMaxX() + (getWidth() / 2f),
        location.getY()
      );
    }
    if (snapRightTarget != null) {
      location.setXY(
        snapRightTarget.getMinX() - (getWidth() / 2f) - (padding * 2f),
        location.getY()
      );
    }
    if (snapTopTarget != null) {
      location.setXY(
        location.getX(),
        snapTopTarget.getMaxY() + (getHeight() / 2f)
      );
    }
    if (snapBottomTarget != null) {
      location.setXY(
        location.getX(),
        snapBottomTarget.getMinY() - (getHeight() / 2f) - (padding * 2f)
      );
    }
  }

  @Override
  public final void handleEvent(Event e) {
    float oldWidth;
    float newWidth;
    float oldHeight;
    float newHeight;
    float newRatio;
    float horizRatio;
    float vertRatio;
    Object[] values;
    Camera camera;

    // data is an array holding the new width and height at indices 0 and 1 and the old ones at 3
    // and 4. Example: going from 1280 to 1920 wide gives horizRatio 1.5, so a 200-wide window
    // becomes 300 and, if unpinned, x 100 becomes 150.
    if (e.type == EventType.SYSTEM && e.name.equals("display_resolution_set")
      && !isSubpanel && scalesWithDisplay) {
      values = (Object[]) e.data;
      newWidth = (Integer) values[0];
      newHeight = (Integer) values[1];
      oldWidth = (Integer) values[3];
      oldHeight = (Integer) values[4];

      horizRatio = newWidth / oldWidth;
      vertRatio = newHeight / oldHeight;
      if (scaleWidthWithScreen) {
        newRatio = horizRatio * getWidth();
      }
      else {
        newRatio = getWidth();

      }
      if (scaleHeightWithScreen) {
        setSize(newRatio, vertRatio * getHeight());
      }
      else {
        setSize(newRatio, getHeight());

      }
      if (screenHAlign == HorizontalAlign.NONE && screenVAlign == VerticalAlign.NONE) {
        location.setXY(horizRatio * location.getX(), vertRatio * location.getY());
      }
      else {
        // A window pinned to a screen side is placed against that camera edge. Horizontal CENTER
        // resets both coordinates to 0; vertical CENTER resets only y.
        camera = Engine.getCamera(((DrawableObject) getOwner()).layerIndex);
        // Left and right pinning put the window's edge against the camera edge, offset by half a
        // unit. Top pinning uses the camera's minY.
        if (screenHAlign == HorizontalAlign.LEFT) {
          location.setXY(camera.getMinX() + (getWidth() / 2) - 0.5f, location.getY());
        }
        else if (screenHAlign == HorizontalAlign.RIGHT) {
          location.setXY(camera.getMaxX() - (getWidth() / 2) + 0.5f, location.getY());
        }
        else if (screenHAlign == HorizontalAlign.CENTER) {
          location.setXY(0, 0);
        }

        if (screenVAlign == VerticalAlign.TOP) {
          location.setXY(location.getX(), camera.getMinY() + (getHeight() / 2));
        }
        else if (screenVAlign == VerticalAlign.BOTTOM) {
          location.setXY(location.getX(), camera.getMaxY() - (getHeight() / 2) + 0.5f);
        }
        else if (screenVAlign == VerticalAlign.CENTER) {
          location.setXY(location.getX(), 0);
        }
      }
      updateLayout();
      relayoutPending = true;
    }

    // A neighbour that moved is forgotten as a snap target.
    if (e.type == EventType.GUI && e.name.equals("window_move")) {
      if (e.source == snapLeftTarget) {
        snapLeftTarget = null;
      }
      if (e.source == snapRightTarget) {
        snapRightTarget = null;
      }
      if (e.source == snapTopTarget) {
        snapTopTarget = null;
      }
      if (e.source == snapBottomTarget) {
        snapBottomTarget = null;
      }
    }

    // Cancelled events and events of other types skip this block but still reach the base class
    // unless they were consumed.
    if (e.type == EventType.GUI && !e.isCancelled()) {

      // Any drag raises the window first.
      if (e.name.equals("drag")) {
        bringToFront();
        if (isInnerPanel) {
          // inner panels never move; their alignment is fixed
          e.consume();
          return;
        }
        Vector2 delta = (Vector2) e.data;
        float dx = delta.getX();
        float dy = delta.getY();
        // A subpanel dragged through its own background shifts its origin, resets the x part, and
        // consumes the event, so the framed handling below does not see it.
        if (e.source == background && isSubpanel) {
          origin.tweenTo(-dx, -dy, 0f, 0f, EaseType.CONSTANT);
          origin.setX(0f);
          e.consume();
        }
        if (isFramed && !e.isConsumed()) {
          // Moving requires the drag to be on the title bar cell while the pointer is in its move
          // zone and a frame is active.
          if (e.source == subpanels[1][0] && isMoveHover && framePending) {
            location.translate(dx, dy);
            isDragging = true;
            boolean snapX = false;
            boolean snapY = false;
            snapBottomTarget = null;
            snapTopTarget = null;
            snapRightTarget = null;
            snapLeftTarget = null;
            // Each Window among the owner's children, other than this one, is tested. For each one
            // the first side within 10 units wins, in the order left, right, top, bottom, and its
            // distance goes into origin as a snap preview that mouseup turns into a location.
            // Example: this window's left edge at 305 and a neighbour's maxX of 300 give leftDist
            // 5.
            for (DrawableObject panel : ((DrawableObject) getOwner()).getChildren()) {
              if (panel != this && panel instanceof Window) {
                float leftDist = (location.getX() - (getWidth() / 2f)) - panel.getMaxX();
                float rightDist = (location.getX() + (getWidth() / 2f)) - ((panel.location.getX() - (panel.getWidth() / 2f)) - (padding * 2f));
                float upDist = (location.getY() - (getHeight() / 2f)) - panel.getMaxY();
                float downDist = (location.getY() + (getHeight() / 2f)) - ((panel.location.getY() - (panel.getHeight() / 2f)) - (padding * 2f));
                if (Math.abs(leftDist) < 10f) {
                  origin.setXY(leftDist, origin.getY());
                  snapX = true;
                  snapLeftTarget = (Window) panel;
                }
                else if (Math.abs(rightDist) < 10f) {
                  origin.setXY(rightDist, origin.getY());
                  snapX = true;
                  snapRightTarget = (Window) panel;
                }
                else if (Math.abs(upDist) < 10f) {
                  origin.setXY(origin.getX(), upDist);
                  snapY = true;
                  snapTopTarget = (Window) panel;
                }
                else if (Math.abs(downDist) < 10f) {
                  origin.setXY(origin.getX(), downDist);
                  snapY = true;
                  snapBottomTarget = (Window) panel;
                }
              }
            }

            // An axis with no snap clears its preview offset.
            if (!snapX) {
              origin.setXY(0f, origin.getY());
            }
            if (!snapY) {
              origin.setXY(origin.getX(), 0f);
            }

            updateLayout();
            updateLayout();
            // Tells other windows to drop this one as a snap target.
            Event.fire(new Event(this, EventType.GUI, "window_move"));
          }
          else if (allowResize && !isMinimized) {
            isDragging = false;
            isDragEnding = true;
            // location.dirty stays false until mouseup clears isDragEnding.
            location.dirty = false;
            // adjust all move delta values based on which handle is being dragged
            if (e.source == subpanels[0][0]) {
              dx = -dx;
              dy = -dy;
            }
            else if (e.source == subpanels[2][0]) {
              dy = -dy;
            }
            else if (e.source == subpanels[0][2]) {
              dx = -dx;
            }
            else if (e.source == subpanels[1][0]) {
              dx = 0f;
              dy = -dy;
            }
            else if (e.source == subpanels[1][2]) {
              dx = 0f;
            }
            else if (e.source == subpanels[0][1]) {
              dx = -dx;
              dy = 0f;
            }
            else if (e.source == subpanels[2][1]) {
              dy = 0f;
            }
            // resize panels based on the delta values
            setSize(getResolvedWidth() + dx, getResolvedHeight() + dy);
            if (e.source == subpanels[0][0]) {
              dx = -dx;
              dy = -dy;
            }
            else if (e.source == subpanels[2][0]) {
              dy = -dy;
            }
            else if (e.source == subpanels[0][2]) {
              dx = -dx;
            }
            else if (e.source == subpanels[1][0]) {
              dx = 0f;
              dy = -dy;
            }
            else if (e.source == subpanels[1][2]) {
              dx = 0f;
            }
            else if (e.source == subpanels[0][1]) {
              dx = -dx;
              dy = 0f;
            }
            else if (e.source == subpanels[2][1]) {
              dy = 0f;
            }
            // shift by half the size change so the opposite edges stay in place
            location.translate(dx / 2f, dy / 2f);
            updateLayout();
            updateLayout();
          }
          // A framed window consumes every drag it receives, even when neither branch applied.
          e.consume();

        }
      }

      else if (e.name.equals("rollover")) {
        // Each handle cell sets a cursor for its direction when resizing is allowed, and consumes
        // the rollover either way.
        if (isFramed) {
          if (e.source == subpanels[0][0]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_northwest_southeast"),
                true);
            }
            e.consume();
          }
          else if (e.source == subpanels[2][0]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_northeast_southwest"),
                true);
            }
            e.consume();
          }
          else if (e.source == subpanels[2][2]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_northwest_southeast"),
                true);
            }
            e.consume();
          }
          else if (e.source == subpanels[0][2]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_northeast_southwest"),
                true);
            }
            e.consume();
          }
          else if (e.source == subpanels[0][1]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_east_west"), true);
            }
            e.consume();
          }
          else if (e.source == subpanels[1][0]) {
            // The title bar is split by pointer height: a pointer y smaller than the cell's y
            // minus 5 gives the resize cursor, and anything else gives the move cursor. With cell
            // y 100, y 94 resizes and y 96 moves. Pointers on a layer other than 0 are converted
            // with that layer's camera.
            Point pos;
            Segment seg;
            if (allowResize && !isMinimized) {
              seg = InputManager.getMouseState();
              pos = seg.first;
              DrawableObject owner = (DrawableObject) getOwner();
              if (owner.layerIndex != 0) {
                pos = InputManager.screenToWorld(seg.second.getX(), seg.second.getY(),
                  Engine.getCamera(owner.layerIndex));
              }
              isResizeHover = true;
              float realUp = subpanels[1][0].location.toArray()[1];
              if (pos.getY() < realUp - 5) {
                Units.setCursor(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
                isMoveHover = false;
              }
              else {
                Units.setCursor(Asset.load("bolt/gfx/cursor/move"), true);
                isMoveHover = true;
              }
            }
            else {
              // With resizing off, or while minimized, the whole bar moves the window.
              Units.setCursor(Asset.load("bolt/gfx/cursor/move"), true);
              isMoveHover = true;
              isResizeHover = true;
            }
            e.consume();
          }
          else if (e.source == subpanels[2][1]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_east_west"), true);
            }
            e.consume();
          }
          else if (e.source == subpanels[1][2]) {
            if (allowResize) {
              Units.setCursor(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
            }
            e.consume();
          }
        }
      }

      else if (e.name.equals("rollout")) {
        // isMoveHover is not cleared here.
        if (isFramed) {
          Units.setCursor(Asset.load("bolt/gfx/cursor/default"));
          isResizeHover = false;
          e.consume();
        }
      }

      else if (e.name.equals("press")) {
        // Any press raises the window, framed or not.
        bringToFront();
        if (isFramed) {
          if (e.source.name.equals("minimize_btn")) {
            float minX;
            float minY;
            // Minimizing hides the layout children that were visible and tags them, so that
            // restoring shows only those. It also hides all but the top row of the frame, saves
            // the size, and shrinks to the title width plus 50 by padding. Moving the centre by
            // half the change keeps the left and top edges fixed: shrinking from 200 wide to 130
            // moves x by -35.
            if (!isMinimized) {
              ((Button) e.source).setText("+");
              isMinimized = true;
              for (DrawableObject p : (ArrayList<DrawableObject>) children2) {
                if (p.isInvisible == false) {
                  p.addTag("minimized");
                }
                p.isInvisible = true;
                p.active = false;
              }
              subpanels[0][1].isInvisible = true;
              subpanels[0][2].isInvisible = true;
              subpanels[1][1].isInvisible = true;
              subpanels[1][2].isInvisible = true;
              subpanels[2][1].isInvisible = true;
              subpanels[2][2].isInvisible = true;
              subpanels[0][0].allowResize = false;
              subpanels[2][0].allowResize = false;
              background.isInvisible = true;
              savedWidth = getWidth();
              savedHeight = getHeight();

              minX = 50f + ((DrawableObject) subpanels[1][0].subpanels[0][0].children2.get(0)).getWidth();
              minY = padding;

              location.translate((minX - getWidth()) / 2f, (minY - getHeight()) / 2f);
              setSize(minX, minY);
              updateLayout();
              updateLayout();
            }
            else {
              ((Button) e.source).setText("-");
              // Restoring reverses each step and returns to the saved size, again keeping the left
              // and top edges in place.
              isMinimized = false;
              for (DrawableObject p : (ArrayList<DrawableObject>) children2) {
                if (p.hasTag("minimized")) {
                  p.isInvisible = false;
                  p.active = true;
                  p.removeTag("minimized");
                }
              }
              subpanels[0][1].isInvisible = false;
              subpanels[0][2].isInvisible = false;
              subpanels[1][1].isInvisible = false;
              subpanels[1][2].isInvisible = false;
              subpanels[2][1].isInvisible = false;
              subpanels[2][2].isInvisible = false;
              subpanels[0][0].allowResize = true;
              subpanels[2][0].allowResize = true;
              background.isInvisible = false;
              location.translate((savedWidth - getWidth()) / 2f, (savedHeight - getHeight()) / 2f);
              setSize(savedWidth, savedHeight);
              updateLayout();
              updateLayout();
            }
            e.consume();
          }
          else if (e.source.name.equals("maximize_btn")) {
            System.err.println("Maximize: Not implemented yet!");
            e.consume();
          }
          else if (e.source.name.equals("close_btn")) {
            // The close button detaches the window from its parent.
            removeFromParent();
            e.consume();
          }
        }
      }
      else if (e.name.equals("finalize") || e.name.equals("change")) {
        // Unlike consume, markHandled still lets the base class see the event.
        updateLayout();
        e.markHandled();
      }
      else if (e.name.equals("drag_middle")) {
        // Only the inner panel scrolls; on other windows drag_middle falls through to the base
        // class.
        if (isInnerPanel) {
          Vector2 delta = (Vector2) e.data;
          dragOffsetX += delta.getX();
          dragOffsetY += delta.getY();
          layoutChildren();
          bringToFront();
          e.consume();
        }
      }
      else if (e.name.equals("mouseup")) {
        // A drag that ended with a snap preview settles into place.
        if (isFramed && isMoveHover && (origin.getX() != 0f || origin.getY() != 0f)) {
          // settle onto the windows found while dragging
          snapToNeighbors();
          e.consume();
        }
        if (isDragEnding) {
          isDragEnding = false;
          location.dirty = true;
        }
      }
      else if (e.name.equals("set_title")) {
        // A subpanel passes the title up until it reaches a top-level window.
        if (!isSubpanel) {
          setTitle((String) e.data);
        }
        else {
          ((Window) parent).handleEvent(e);
        }
      }
    }

    if (!e.isConsumed()) {
      super.handleEvent(e);
    }
  }

  @Override
  public final void tick(float delta) {
    Point pos;
    Segment seg;

    super.tick(delta);

    if (isFramed) {
      // Each tick overwrites isDragging with the drag state of the title bar's Menu.
      isDragging = ((Menu) subpanels[1][0].findChild("CButton")).isDragging();
    }

    if (isFramed && allowResize && !isMinimized) {

      // While the pointer hovers the title bar and no drag is under way, the move or resize zone
      // is re-checked every tick, using the same rule as rollover.
      if (isResizeHover && !isDragging) {
        seg = InputManager.getMouseState();
        pos = seg.first;
        DrawableObject owner = (DrawableObject) getOwner();
        if (owner.layerIndex != 0) {
          pos = InputManager.screenToWorld(seg.second.getX(), seg.second.getY(),
            Engine.getCamera(owner.layerIndex));
        }

        float realUp = subpanels[1][0].location.toArray()[1];
        if (pos.getY() < realUp - 5) {
          Units.setCursor(Asset.load("bolt/gfx/cursor/resize_north_south"), true);
          isMoveHover = false;
        }
        else {
          Units.setCursor(Asset.load("bolt/gfx/cursor/move"), true);
          isMoveHover = true;
        }
      }
    }
    // After a display resize, snapping is re-applied once.
    if (relayoutPending) {
      snapToNeighbors();
      relayoutPending = false;
    }
  }

  @Override
  public final void draw(Camera c) {
    float left;
    float top;
    float checkWidth = 0;
    float checkX = 0;
    float checkY = 0;

    // Outside drags, the location is truncated to whole units, so 12.7 becomes 12 and -3.7 becomes
    // -3.
    if (!isDragging && !isDragEnding) {
      location.setXY((int) location.getX(), (int) location.getY());
    }

    // Without a grid or layout children there is nothing to clip.
    if (subpanels == null && children2.isEmpty()) {
      super.draw(c);
      return;
    }

    // flush the main buffer before starting to clip against renderer state
    Engine.batch.flush();

    // The clip grows by twice the padding for the frame and by two line widths for the outline,
    // starting one line width further left and up. checkWidth is added to the height as well.
    if (isFramed) {
      checkWidth += padding * 2;
    }
    if (shadowBox != null) {
      checkWidth += shadowBox.getLineThickness() * 2;
      checkX = -shadowBox.getLineThickness();
      checkY = -shadowBox.getLineThickness();
    }

    float[] world = location.toArray();
    // origin is subtracted so that the clip follows a snap preview.
    left = world[0] - (getWidth() / 2f) - origin.getX();
    top = world[1] - (getHeight() / 2f) - origin.getY();

    clipBounds.x = (float) Math.floor(left + checkX - 1);
    clipBounds.y = -(float) Math.floor(top + checkY - 1);
    clipBounds.width = (float) Math.ceil(getWidth() + checkWidth + 2);
    clipBounds.height = -(float) Math.ceil(getHeight() + checkWidth + 2);

    boolean rendered = false;

    // calculateScissors converts the world rectangle into screen pixels using the camera's
    // combined matrix and the batch transform.
    scissorCamera.combined.set(c.getCombinedMatrix());
    ScissorStack.calculateScissors(
      scissorCamera,
      0.0f,
      0.0f,
      Gdx.graphics.getWidth(),
      Gdx.graphics.getHeight(),
      Engine.batch.getTransformMatrix(),
      clipBounds,
      scissorArea);

    // pushScissors intersects with any scissor already pushed and returns false when the result is
    // empty. In that case the window is not drawn and nothing is popped.
    rendered = ScissorStack.pushScissors(scissorArea);

    if (rendered) {
      // draw self normally, paying attention to set scissors
      super.draw(c);
    }

    // Flushing the window's queued sprites before the pop keeps them inside the scissor.
    Engine.batch.flush();
    // restore the previous scissor area
    if (rendered) {
      ScissorStack.popScissors();
    }
  }
}
