package com.dranotec.heli_robo;

import com.dranotec.engine.DataWriter;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.TagSplitter;

import java.util.ArrayList;

/**
 * General analytics collector object. Maps a group of levels'
 * runtime statistics into an analytics report.
 */
public final class AnalyticsCollector {
    private ArrayList entries;
    /**
     * Constructs an AnalyticsCollector.
     */
    public AnalyticsCollector() {
        entries = new ArrayList();
    }
    /**
     * Adds an entry to this collector. Completed entries are skipped.
     * 
     * @param levelStats the stats for the current level
     */
    public final void addEntry(LevelStats levelStats) {
        if (!levelStats.completed) {
            entries.add(levelStats);
        }
            
    }
    /**
     * Writes an analytics report entry to the given datawriter.
     * 
     * @param db1 the SGML tree to append analytics information to
     */
    public final void writeAnalytics(DataWriter db1) {
        db1.begin("AnalyticsCollection");
        float totalPlayTime = 0;
        int totalDeathCount = 0;

        // Totals cover every stored entry; with no entries both are 0.
        for (int i = 0; i < entries.size(); ++i) {
            LevelStats e = (LevelStats) entries.get(i);
            totalPlayTime += e.totalLifeDuration();
            totalDeathCount += e.getDeathCount();
        }
        
        String playerId = ErrorReport.getUserId();
        // Only an MD5 of the id written twice is sent, never the id itself.
        db1.setAttribute("player_id", TagSplitter.md5(playerId + playerId));
        // Spaces become underscores, so the attribute value holds no spaces.
        db1.setAttribute("os", Engine.os.toString().replace(" ", "_"));
        db1.setAttribute("version", FileUtil.buildInfo.getVersion());
        db1.setAttribute("build", FileUtil.buildInfo.getBuildNumber());
        db1.setAttribute("total_play_time", totalPlayTime);
        db1.setAttribute("total_death_count", totalDeathCount);
        for (int i = 0; i < entries.size(); ++i) {
            LevelStats e = (LevelStats) entries.get(i);
            // Each stored level gets its own entry child, filled in by its LevelStats.
            db1.writeKey("entry");
            e.writeAnalytics(db1);
        }
        db1.end();
    }
}
