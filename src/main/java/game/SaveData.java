/*
 * Keeps the game's saved progress in static tables sized from Flow, and reads and writes each part
 * as its own record store through Layout. Each load and save pair streams fields through
 * DataInputStream and DataOutputStream in a fixed order, so a load must read exactly what its save
 * wrote. initArrays must build the tables before any level call; the singleton constructor does
 * this. Stage and level arguments of the public accessors are 1-based. Failures are printed and
 * swallowed, so in-memory values stay as they were or are only partly read.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import engine.core.Layout;

//存档数据的读写

public class SaveData {
    /**
     * Open flags per stage and per level, with 0-based indexes. Row lengths come from
     * Flow.getLevelCount, so rows can differ in size.
     */
    private static boolean[][] levelOpen;
    /**
     * Per-level records with the same shape as levelOpen, streamed in row order to the levelOver
     * store.
     */
    private static Contract[][] levelRecords;
    private static Contract[] gameRecords;
    public short playerData;
    private static SaveData instance;
    public static boolean musicOn;
    /**
     * True when a last-stage save exists. loadLastStage clears it when that store is missing.
     */
    private boolean hasRecord;
    public static boolean vibrationOn;
    /**
     * Defaults to 60 in loadOptions and is saved as a single byte.
     */
    public static byte optionLevel;

    private SaveData() {
        initArrays();
    }

    /**
     * Rebuilds every table with new Contract objects and discards any progress held in memory.
     * Flow.getLevelCount takes 1-based stage numbers, so with 3 stages it is asked for stages 1, 2
     * and 3.
     */
    public static void initArrays() {
        int stageCount = Flow.getStageCount();
        levelOpen = new boolean[stageCount][];
        levelRecords = new Contract[stageCount][];

        int n;
        int i;
        for(i = 0; i < stageCount; ++i) {
            n = Flow.getLevelCount(i + 1);
            levelOpen[i] = new boolean[n];
            levelRecords[i] = new Contract[n];
            
            for(int j = 0; j < n; ++j) {
                levelRecords[i][j] = new Contract();
            }
        }

        // The game record count is fixed at six and does not depend on the stage layout.
        gameRecords = new Contract[6];
        
        // n is reused here as the loop index over the six game records.
        for(n = 0; n < gameRecords.length; ++n) {
            gameRecords[n] = new Contract();
        }

    }

    public void syncPlayerData() {
        // Needs Flow's actors array to hold at least one actor. The first actor's points become
        // the value kept here.
        playerData = Flow.getInstance().actors[0].points;
    }

    /**
     * The first call builds the instance, and its constructor rebuilds the static tables.
     */
    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }

        return instance;
    }

    public static void loadOptions() {
        // Defaults are set before reading. A missing store, or a read that fails part way, keeps
        // the defaults for the fields not yet read. For example, a one-byte record sets
        // optionLevel and leaves both flags true.
        optionLevel = 60;
        musicOn = true;
        vibrationOn = true;

        try {
            byte[] data = Layout.readRecord("option");
            if (data == null) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // The order must match saveOptions: one byte and then two booleans, three bytes in
            // all.
            optionLevel = in.readByte();
            musicOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(optionLevel);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            // The bytes are taken before close. DataOutputStream writes straight through to the
            // byte array stream, so the array is already complete.
            Layout.writeRecord("option", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadLevelOpen() {
        try {
            byte[] data = Layout.readRecord("levelOpen");
            if (data == null) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);

            DataInputStream in = new DataInputStream(bytes);
            // Reads one boolean per level in stage-major order. A record that is too short throws
            // at its end, and the levels after that point keep their current flags.
            for(int i = 0; i < levelOpen.length; ++i) {
                for(int j = 0; j < levelOpen[i].length; ++j) {
                    levelOpen[i][j] = in.readBoolean();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveLevelOpen() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < levelOpen.length; ++i) {
                for(int j = 0; j < levelOpen[i].length; ++j) {
                    out.writeBoolean(levelOpen[i][j]);
                }
            }
            Layout.writeRecord("levelOpen", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls unlockLevel, and so writes the store, only when the level is still closed.
     */
    public void unlockLevelIfLocked(int stage, int level) {
        if (!isLevelOpen(stage, level)) {
            unlockLevel(stage, level);
        }

    }

    public boolean isLevelOpen(int stage, int level) {
        // Both arguments are 1-based. isLevelOpen(2, 3) reads levelOpen[1][2].
        return levelOpen[stage - 1][level - 1];
    }

    /**
     * Returns true only when every level of the 1-based stage is open. A stage with no levels
     * counts as open.
     */
    public boolean isStageOpen(int stage) {
        // Turns the 1-based argument into a row index, so isStageOpen(1) checks levelOpen[0].
        --stage;
        int count = levelOpen[stage].length;

        for(int level = 0; level < count; ++level) {
            if (!levelOpen[stage][level]) {
                return false;
            }
        }

        return true;
    }

    public void openStage(int stage) {
        // Converts the 1-based stage to the 0-based row that unlockStage expects, then saves once
        // for the whole stage.
        int index = stage - 1;
        unlockStage(index);
        saveLevelOpen();
    }

    /**
     * Takes a 0-based row index and changes memory only. Callers save afterwards.
     */
    private void unlockStage(int stage) {
        int count = levelOpen[stage].length;

        for(int level = 0; level < count; ++level) {
            unlockCell(stage, level);
        }

    }

    private void unlockCell(int stage, int level) {
        levelOpen[stage][level] = true;
    }

    /**
     * Opens every level of every stage in memory, then writes the store once instead of once per
     * level.
     */
    public void unlockAll() {
        int count = levelOpen.length;

        for(int stage = 0; stage < count; ++stage) {
            unlockStage(stage);
        }

        saveLevelOpen();
    }

    public void unlockLevel(int stage, int level) {
        // Both arguments become 0-based, so unlockLevel(1, 1) opens levelOpen[0][0] and saves at
        // once.
        --stage;
        --level;
        unlockCell(stage, level);
        saveLevelOpen();
    }

    public void loadLevelOver() {
        try {
            byte[] data = Layout.readRecord("levelOver");
            if (data == null) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Each Contract reads its own fields in the same stage-major order that saveLevelOver
            // writes them.
            for(int i = 0; i < levelRecords.length; ++i) {
                for(int j = 0; j < levelRecords[i].length; ++j) {
                    levelRecords[i][j].readLevelRecord(in);
                }
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveLevelOver() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < levelRecords.length; ++i) {
                for(int j = 0; j < levelRecords[i].length; ++j) {
                    levelRecords[i][j].writeLevelRecord(out);
                }
            }

            Layout.writeRecord("levelOver", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored Contract itself. Changes made to it are written on the next
     * saveLevelOver.
     */
    public Contract getLevelRecord(int stage, int level) {
        return levelRecords[stage - 1][level - 1];
    }

    public void loadGameRecord() {
        try {
            byte[] data = Layout.readRecord("gameRecord");
            if (data == null) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            // The six records are read in index order, matching saveGameRecord.
            for(int i = 0; i < gameRecords.length; ++i) {
                gameRecords[i].readGameRecord(in);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveGameRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int i = 0; i < gameRecords.length; ++i) {
                gameRecords[i].writeGameRecord(out);
            }

            Layout.writeRecord("gameRecord", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The index here is 0-based, from 0 to 5, unlike the 1-based level accessors.
     */
    public Contract getGameRecord(int index) {
        return gameRecords[index];
    }

    public int getGameRecordCount() {
        return gameRecords.length;
    }

    public void loadPlayerData() {
        try {
            byte[] data = Layout.readRecord("playerData");
            if (data == null) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Reads a two-byte short. When the store is missing, playerData keeps its current
            // value.
            playerData = in.readShort();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadLastStage() {
        try {
            byte[] data = Layout.readRecord("lastStageRecord");
            // With no store, Flow resets its stage state and hasRecord is cleared in memory only.
            if (data == null) {
                //没有存档时重置关卡状态
                Flow.getInstance().resetStageState();
                hasRecord = false;
            } else {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                // Flow reads its own fields from the stream, so the record's format is set by
                // readStageState and writeStageState.
                Flow.getInstance().readStageState(in);
                in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLastStage() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Flow.getInstance().writeStageState(out);
            Layout.writeRecord("lastStageRecord", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes memory only. saveHasRecord must follow for the value to be kept in storage.
     */
    public void setHasRecord(boolean value) {
        hasRecord = value;
    }

    public boolean hasRecord() {
        return hasRecord;
    }

    public void loadHasRecord() {
        try {
            byte[] data = Layout.readRecord("hasRecord");
            if (data == null) {
                // A missing store means no record. A read that fails instead keeps the previous
                // value.
                hasRecord = false;
                return;
            }
            
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            hasRecord = in.readBoolean();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public void saveHasRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(hasRecord);
            Layout.writeRecord("hasRecord", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * The option and levelOpen names are not in this list. A store that is absent is skipped, so
     * the others are still deleted.
     */
    public static void deleteAllRecords() {
        // These names must match the store names used by the save methods above.
        String[] names = {"playerData", "lastStageRecord", "hasRecord", "levelOver", "gameRecord"};
        for(int i = 0; i < names.length; ++i) {
            try {
                // deleteRecordStore throws if the store is still open. That exception is printed,
                // and the loop goes on with the next name.
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This clears the in-memory level tables. The playerData and hasRecord fields keep
        // their current values. The levels open are read back, as their store is kept.
        initArrays();
        getInstance().loadLevelOpen();
    }
}
