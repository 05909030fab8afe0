/*
 * Keeps an ordered, initially empty list of page id strings.
 */
package app.reader.annotations;

import java.util.ArrayList;

public class PageHistory {
    public ArrayList<String> pageIds = new ArrayList<>();

    public PageHistory() {
    }
}
