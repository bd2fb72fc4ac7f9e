/*
 * Lists the music scenarios, each tied to the subfolder name holding its tracks and config.json.
 */
package mod.fishydish.MusicalTimes;

public enum MusicType {
    MENU("menu"),
    DAY("day"),
    NIGHT("night"),
    BOSS("boss"),
    NETHER("nether"),
    END("end");

    private final String folderName;

    MusicType(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }
}
