import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's settings, read from its JAD or manifest.
 */
public class SavedData {
    /**
     * The score board's address (the property ScoreBoard-URL), or null when the suite names none.
     */
    public String scoreBoardUrl;

    public static SavedData load(MIDlet midlet) {
        SavedData data = new SavedData();
        // getAppProperty gives null when neither JAD nor manifest has the property.
        data.scoreBoardUrl = midlet.getAppProperty("ScoreBoard-URL");
        return data;
    }
}
