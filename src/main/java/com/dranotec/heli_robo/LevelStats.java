/*
 * Gathers one level's play statistics and writes them as an Analytics record. recordDeath counts a
 * death, keeps its position and stores the time lived since the last setSpawnTime; the setters and
 * addPath fill in the rest. writeAnalytics raises GlobalState.writingAnalytics for the length of
 * the write. It emits the level name, counts, an optional quit point, life durations, death points
 * and each path.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.DataWriter;
import com.dranotec.engine.Engine;
import com.dranotec.engine.GlobalState;
import com.dranotec.engine.Path;
import com.dranotec.engine.PathNode;
import com.dranotec.engine.Point;

import java.util.ArrayList;
import java.util.Iterator;

public final class LevelStats {
  private String levelName;
  private float spawnTime;
  private int nutsCollected;
  private int totalNuts;
  private int totalBolts;
  private int boltsCollected;
  private int deathCount;
  private ArrayList deathLocations;
  private ArrayList lifeDurations;
  private float[] quitLocation;
  private ArrayList paths;
  public boolean completed = false;

  public LevelStats(String levelName_) {
    this.levelName = levelName_;
    this.deathCount = 0;
    this.deathLocations = new ArrayList();
    this.lifeDurations = new ArrayList();
    this.paths = new ArrayList();
    this.quitLocation = null;
  }

  /**
   * Sums the stored durations: with none it returns 0, and durations 2.5 and 4.0 give 6.5.
   */
  public final float totalLifeDuration() {
    float totalLifeDuration = 0;
    final Iterator iterator = lifeDurations.iterator();
    while (iterator.hasNext()) {
      totalLifeDuration += (Float) iterator.next();
    }
    return totalLifeDuration;
  }

  public final int getDeathCount() {
    return deathCount;
  }

  /**
   * The array is stored by reference. The duration is Engine.time minus the last spawn time, e.g.
   * 42.0 - 30.5 = 11.5; without a setSpawnTime call, spawnTime is 0.
   */
  public final void recordDeath(final float[] xy) {
    ++deathCount;
    deathLocations.add(xy);
    lifeDurations.add(Engine.time - spawnTime);
  }

  public final void setNutsCollected(final int nutsCollected) {
    this.nutsCollected = nutsCollected;
  }

  public final void setTotalNuts(final int totalNuts) {
    this.totalNuts = totalNuts;
  }

  public final void setTotalBolts(final int totalBolts) {
  }

  public final void setBoltsCollected(final int boltsCollected) {
    this.boltsCollected = boltsCollected;
  }

  private void resetDeaths(int deathsI) {
  }

  public final void setSpawnTime(final float spawnTime) {
    this.spawnTime = spawnTime;
  }

  /**
   * Each element must be a float[] point, since writeAnalytics turns each one into a PathNode.
   */
  public final void addPath(final ArrayList as) {
    paths.add(as);
  }

  public final void setQuitLocation(final float[] xy) {
    this.quitLocation = xy;
  }

  public final void writeAnalytics(final DataWriter w) {
    GlobalState.writingAnalytics = true;
    w.begin("Analytics");
    w.write("level_name", this.levelName);
    w.write("total_nuts", this.totalNuts);
    w.write("nuts_collected", this.nutsCollected);
    w.write("death_count", this.deathCount);
    // quit_location is written only after setQuitLocation has given a non-null point.
    if (quitLocation != null) {
      w.writeKey("quit_location");
      Point.of(this.quitLocation[0], this.quitLocation[1]).serialize(w);
    }

    for (int lifeDurationsI = 0; lifeDurationsI < lifeDurations.size(); ++lifeDurationsI) {
      w.write("life_duration", ((Float) lifeDurations.get(lifeDurationsI)).floatValue());
    }

    for (int deathLocationsI = 0; deathLocationsI < deathLocations.size(); ++deathLocationsI) {
      w.writeKey("death_location");
      Point.of(((float[]) deathLocations.get(deathLocationsI))[0],
              ((float[]) deathLocations.get(deathLocationsI))[1]).serialize(w);
    }

    // Each stored list becomes its own Path, with its points added as nodes in list order.
    for (int pathsI = 0; pathsI < paths.size(); ++pathsI) {
      w.writeKey("path");
      final Path path = new Path();
      for (int pathII = 0; pathII < ((ArrayList) paths.get(pathsI)).size(); ++pathII) {
        final PathNode nod = new PathNode((float[]) (((ArrayList) paths.get(pathsI))).get(pathII));
        path.addNode(nod);
      }

      path.serialize(w);
    }

    w.end();
    GlobalState.writingAnalytics = false;
  }
}
