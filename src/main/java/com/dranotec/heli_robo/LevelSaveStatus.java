/*
 * Holds one level's saved progress and converts it to and from a tagged DataWriter record named
 * SaveDataLevelStatus. serialize writes each field under a fixed key, and each collected nut or
 * bolt position as an "x:y" string. parseSaveData reads the same keys back in any order, into a
 * fresh object or into one passed in. copyInto copies every field, with new lists, onto another
 * instance.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;

import java.util.ArrayList;

// Saved progress of a single level.
public final class LevelSaveStatus extends GameObject {
	public String levelId;
	public boolean locked;
	public boolean cleared;
	public int nutsCollected;
	public int totalNuts;
	public int boltsCollected;
	public int totalBolts;
    /**
     * Written and read under the time key; nothing else in this class sets it.
     */
    private float time;
    public ArrayList collectedNuts;
    public ArrayList collectedBolts;

    /**
     * Both position lists start empty so parseSaveData can append to them directly.
     */
    protected LevelSaveStatus() {
    	super("SaveDataLevelStatus");
    	this.totalBolts = 0;
      this.totalNuts = 0;
      this.collectedNuts = new ArrayList();
      this.collectedBolts = new ArrayList();
    }

    @Override
    public final void serialize(final DataWriter w) {
      w.begin("SaveDataLevelStatus");
      w.write("level_id", this.levelId);
      w.write("is_locked", this.locked);
      w.write("is_clear", this.cleared);
      w.write("nuts_collected", this.nutsCollected);
      w.write("total_nuts", this.totalNuts);
      w.write("bolts_collected", this.boltsCollected);
      w.write("total_bolts", this.totalBolts);
      w.write("time", this.time);
      // Each entry is a float[2]. For example, {3.5f, 12.0f} is written as "3.5:12.0", with one
      // collected_nut key per position.
      for (int collectedNutsI = 0; collectedNutsI < this.collectedNuts.size(); ++collectedNutsI) {
        w.write("collected_nut", new StringBuilder(String.valueOf(((float[]) collectedNuts.get(collectedNutsI))[0])).append(":").append(((float[]) collectedNuts.get(collectedNutsI))[1]).toString());
      }

      for (int collectedBoltsI = 0; collectedBoltsI < this.collectedBolts.size(); ++collectedBoltsI) {
        w.write("collected_bolt", new StringBuilder(String.valueOf(((float[]) collectedBolts.get(collectedBoltsI))[0])).append(":").append(((float[]) collectedBolts.get(collectedBoltsI))[1]).toString());
      }
      w.end();
    }

    private static LevelSaveStatus parseNewSaveData(final String StringData) {
      // Passing null makes parseSaveData build a new instance.
      return parseSaveData(StringData, (LevelSaveStatus) null);
    }

    /**
     * When ixLvl is given, its scalar fields are overwritten only for keys present in the data.
     * Parsed positions are appended to its existing lists rather than replacing them.
     */
    public static LevelSaveStatus parseSaveData(final String StringData, LevelSaveStatus ixLvl) {
      DataReader reader;
      // A header other than <SaveDataLevelStatus> broadcasts a data_cast_fail error, but parsing
      // then goes on with the same reader.
      if (!(reader = new DataReader(StringData)).getHeader().equals("<SaveDataLevelStatus>")) {
    	  final ErrorReport report;
         (report = ErrorReport.create("data_cast_fail")).setMessage(reader.getHeader() + " =/= <SaveDataLevelStatus>");
         Event.broadcast(null, EventType.ERROR, "data_cast_fail", report);
      }
      System.err.println(StringData);
      LevelSaveStatus ilvl;
      if (ixLvl == null) {
        ilvl = new LevelSaveStatus();
      } else {
        ilvl = ixLvl;
      }

      while (reader.hasNext()) {
    	  String tag;
         if ((tag = reader.nextString()).equals("level_id")) {
            ilvl.levelId = reader.nextString();
         } else if (tag.equals("is_locked")) {
            ilvl.locked = reader.nextBoolean();
         } else if (tag.equals("is_clear")) {
            ilvl.cleared = reader.nextBoolean();
         } else if (tag.equals("nuts_collected")) {
            ilvl.nutsCollected = reader.nextInt();
         } else if (tag.equals("total_nuts")) {
            ilvl.totalNuts = reader.nextInt();
         } else if (tag.equals("bolts_collected")) {
        	 ilvl.boltsCollected = reader.nextInt();
         } else if (tag.equals("total_bolts")) {
        	 ilvl.totalBolts = reader.nextInt();
         } else if (tag.equals("time")) {
        	 ilvl.time = reader.nextFloat();
         } else if (tag.equals("collected_nut")) {
        	 final float[] pos = new float[]{0.0F, 0.0F};
        	 final String value = reader.nextString();
        	 // Splits at the first colon: in "3.5:12.0" it is at index 3, giving 3.5 and 12.0. A
        	 // value with no colon makes substring throw, and a non-numeric part makes parseFloat
        	 // throw NumberFormatException.
        	 pos[0] = Float.parseFloat(value.substring(0, value.indexOf(":")));
        	 pos[1] = Float.parseFloat(value.substring(value.indexOf(":") + 1));
        	 ilvl.collectedNuts.add(pos);
         } else if (tag.equals("collected_bolt")) {
        	 final float[] pos = new float[]{0.0F, 0.0F};
        	 final String value = reader.nextString();
        	 pos[0] = Float.parseFloat(value.substring(0, value.indexOf(":")));
        	 pos[1] = Float.parseFloat(value.substring(value.indexOf(":") + 1));
        	 ilvl.collectedBolts.add(pos);
         }
      }

      return ilvl;
    }

    @Override
    public final Copyable copy() {
      return copyInto(new LevelSaveStatus());
    }

    @Override
    public final Copyable copyInto(Copyable c) {
      // A null target gets a fresh instance, so a copy is always returned.
      if (c == null) {
        c = new LevelSaveStatus();
      }
      final LevelSaveStatus to = (LevelSaveStatus) c;
      // The GameObject part is copied before the level fields.
      super.copyInto(c);
      to.levelId = this.levelId;
      to.locked = this.locked;
      to.cleared = this.cleared;
      to.nutsCollected = this.nutsCollected;
      to.totalNuts = this.totalNuts;
      to.boltsCollected = this.boltsCollected;
      to.totalBolts = this.totalBolts;
      to.time = this.time;
      // The lists are duplicated, so an add through either object does not show in the other.
      to.collectedNuts = new ArrayList(this.collectedNuts);
      // The float[] entries in both lists are the same arrays in source and copy, so changing an
      // array's values shows in both objects.
      to.collectedBolts = new ArrayList(this.collectedBolts);
      return to;
    }

    @Override
	public final Object clone() {
        // Delegates to copy, so the clone is a LevelSaveStatus filled through copyInto.
        return copy();
    }
}
