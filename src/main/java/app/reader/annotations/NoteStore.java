package app.reader.annotations;

import java.util.ArrayList;

public class NoteStore {
    /**
     * Starts empty; nothing else here fills it.
     */
    public ArrayList<String> notes = new ArrayList<>();

    public NoteStore() {
    }
}
