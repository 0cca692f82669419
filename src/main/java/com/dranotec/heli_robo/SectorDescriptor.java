/*
 * Holds one sector read from tagged data: an id, a display name and an ordered list of level
 * descriptors, each pointed back at this sector. parseSector fills the fields from a DataReader
 * stream. buildNode then turns the levels into a LevelSelect map whose hexes are laid out on a
 * grid, joined as neighbours and drawn with connecting lines. Copies carry the same level objects,
 * which are repointed at the copy.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

import java.util.ArrayList;
import java.util.HashMap;

public final class SectorDescriptor extends GameObject {

  // builds out a LevelSelect grid for this sector.
  public final LevelSelect buildNode() {
    LevelSelect output = new LevelSelect("sector_" + sectorId);

    HashMap<Integer, LevelSelectHex> hexes = new HashMap<Integer, LevelSelectHex>();
    ArrayList<LevelSelectHex> selectHexes = new ArrayList<LevelSelectHex>();
    // The list is attached before it is filled, so the grid holds every hex added below.
    output.levels = selectHexes;

    // Grid spacing: each main-path level sits one 400-unit column right of the last, and secret
    // levels sit one 275-unit row above or below it.
    float width = 400;
    float height = 275;
    int secretIndex = 0;
    // Starting at -width puts the first non-secret level at x = 0.
    float xOffset = -width;
    float yOffset = 0;

    for (int i = 0; i < levels.size(); ++i) {
      LevelDescriptor level = (LevelDescriptor)levels.get(i);
      LevelSelectHex lsh = new LevelSelectHex("level_" + sectorId + "_" + level.getId());
      lsh.levelNumber = sectorId;
      // The first level in the list is always unlocked.
      if (i == 0) lsh.forceUnlocked = true;
      lsh.levelData = level;
      // Keyed by level id because map links hold ids; the linking pass below finds its hexes here.
      hexes.put(level.getId(), lsh);

      selectHexes.add(lsh);

      if (LevelManager.currentLevel.equals(level.getAsset()) ) {
        output.current = lsh;
      }

      // Secret levels keep the current column and alternate rows: for levels normal, secret,
      // normal, secret the hexes land at (0,0), (0,-275), (400,0), (400,275).
      if (!level.isSecret()) {
        xOffset += width;
        yOffset = 0;
      } else {
        ++secretIndex;
        if (secretIndex % 2 == 0) yOffset = height;
        else yOffset = -height;
      }

      lsh.location.set(xOffset, yOffset);

      output.addChild(lsh);
    }

    // hook 'em up!
    for (LevelSelectHex fromLvl : selectHexes) {

      // Second pass, run after every hex exists so links can point forward as well as back.
      ArrayList<Integer> mapLinks = fromLvl.levelData.getMapLinks();

      if (fromLvl.levelData.isSecret()) {
        // shift myself right
        int id = fromLvl.levelData.getId();

        // A secret hex moves one column right of the first other hex whose links include it; only
        // x changes, so the y sign tested below to pick up or down is already set.
        for (LevelSelectHex sHex : selectHexes) {
          if (sHex == fromLvl) continue;
          ArrayList<Integer> links = sHex.levelData.getMapLinks();
          if (links.size() > 0) {
            if (links.contains(id)) {
              fromLvl.location.set(sHex.location.getX() + width, fromLvl.location.getY());
              break;
            }
          }
        }
      }

      for (Integer i : mapLinks) {
        // Links are resolved only among this sector's levels, through the id map built above.
        LevelSelectHex toLvl = hexes.get(i);

        if (!toLvl.levelData.isSecret()) {

          // A link to a main-path level makes a horizontal neighbour pair; its 400x16 line is
          // centred halfway to the next column at z -1, behind the hexes.
          fromLvl.rightNeighbor = toLvl;
          toLvl.leftNeighbor = fromLvl;

          DrawableObject tracer = DrawableObject.create("line");
          tracer.graphics.setImage(Asset.load("gfx/pixel"));
          tracer.color.set(82.0f / 255.0f, 187.0f / 255.0f, 209.0f / 255.0f, 1.0f);
          tracer.scale.set(width, 16);
          tracer.location.set(fromLvl.location.getX() + width / 2.0f, fromLvl.location.getY(), -1);
          output.addChild(tracer);
        }
        else {
          // figure out which way toLvl links
          DrawableObject tracer = DrawableObject.create("line");
          tracer.graphics.setImage(Asset.load("gfx/pixel"));
          tracer.color.set(82.0f / 255.0f, 187.0f / 255.0f, 209.0f / 255.0f, 1.0f);
          // For a secret target, a 16x275 vertical line spans from row 0 to the secret's row,
          // centred at y -137.5 or 137.5, and a negative y makes the secret the down neighbour.
          tracer.scale.set(16, height);
          if (toLvl.location.getY() < 0) {
            fromLvl.downNeighbor = toLvl;
            toLvl.upNeighbor = fromLvl;
            tracer.location.set(fromLvl.location.getX(), -height / 2.0f, -1);
          }
          else {
            fromLvl.upNeighbor = toLvl;
            toLvl.downNeighbor = fromLvl;
            tracer.location.set(fromLvl.location.getX(), height / 2.0f, -1);
          }
          toLvl.leftNeighbor = fromLvl;
          output.addChild(tracer);


          tracer = DrawableObject.create("line");
          tracer.graphics.setImage(Asset.load("gfx/pixel"));
          tracer.color.set(82.0f / 255.0f, 187.0f / 255.0f, 209.0f / 255.0f, 1.0f);
          // A 416-wide horizontal line then runs along the secret's row from the source's column.
          tracer.scale.set(width + 16, 16);
          tracer.location.set(fromLvl.location.getX() + width / 2.0f, toLvl.location.getY(), -1);
          output.addChild(tracer);

        }
      }
    }


    return output;
  }


  private ArrayList levels = new ArrayList();
  private int sectorId = -1;
  private String sectorName = "Sector";

  private LevelSelectHex parentSector;

  protected SectorDescriptor() {
    super("SectorDescriptor");
  }

  // getters
  private int getId() { return sectorId; }
  public String getName() { return sectorName; }
  public final ArrayList getLevelList() {
    // Returns a new list, so callers can change it without touching this sector's levels.
    return new ArrayList(levels);
  }

  public final LevelDescriptor findLevelById(int id) {
    for (Object o : levels) {
      LevelDescriptor level = (LevelDescriptor)o;
      // Returns the first level with a matching id, or null when none matches.
      if (level.getId() == id ) return level;
    }
    return null;
  }

  // data reader
  public static SectorDescriptor fromData(String data) { return SectorDescriptor.parseSector(data, (SectorDescriptor)null); }

  // generates the sector described by the data stream
  // Generates default sector if none passed in.
  public static SectorDescriptor parseSector(String data, SectorDescriptor sectorDesc) {
    DataReader reader = new DataReader(data);

    // check header
    if (!reader.readHeader().equals("<SectorDescriptor>")) {
      // A wrong header only fires a data_cast_fail error event; parsing still runs on the same
      // reader.
      ErrorReport e = ErrorReport.create("data_cast_fail");
      e.addDetail(reader.readHeader() + " =/= <SectorDescriptor>" );
      Event.fire(null, EventType.ERROR, "data_cast_fail", e);
    }

    // set up
    SectorDescriptor sd = sectorDesc == null ? new SectorDescriptor() : sectorDesc;

    // populate
    while (reader.hasNext()) {
      // Reads key tokens until the stream ends; a token other than id, name or level is dropped
      // without reading a value after it.
      String token = reader.readString();
      if (token.equals("id")) {
        sd.sectorId = reader.readInt();
      }

      else if (token.equals("name")) {
        sd.sectorName = reader.readString();
      }

      else if (token.equals("level")) {
        // hand off to levelDescriptor
        LevelDescriptor descriptor = LevelDescriptor.load(reader.readString());
        // Each parsed level is told its owning sector before being stored.
        descriptor.setSector(sd);
        sd.levels.add(descriptor);
      }
    }

    return sd;
  }

  // copy support

  @Override
  public final Copyable createCopy() { return copyInto(new SectorDescriptor()); }

  @Override
  public final Copyable copyInto(Copyable target) {
    // A null target gets a fresh SectorDescriptor; any other target must be a SectorDescriptor or
    // the cast below fails.
    if (target == null) target = new SectorDescriptor();

    SectorDescriptor sectorTarget = (SectorDescriptor)target;
    super.copyInto(target);

    // copy fields
    sectorTarget.sectorId = sectorId;
    sectorTarget.sectorName = sectorName;

    sectorTarget.levels.clear();
    // The target list gets the same LevelDescriptor objects, not new ones, and the loop below
    // repoints each of them at the target via setSector.
    sectorTarget.levels.addAll(levels);

    for (Object o : sectorTarget.levels) {
      LevelDescriptor level = (LevelDescriptor)o;
      level.setSector(sectorTarget);
    }

    return sectorTarget;
  }

  @Override
  public final Object clone() {
    return createCopy();
  }

}
