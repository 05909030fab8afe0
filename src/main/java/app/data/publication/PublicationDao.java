/*
 * Maps rows of the publications table to Publication objects and back, and keeps a data_version
 * row per code in publication_data_version. Reads go through buildSelectQuery, whose fixed column
 * list gives readPublication the positions it reads by index. Writes go through toContentValues
 * and the lazily created DatabaseManager, followed by notifyChanged and, for updates and deletes,
 * KeyListenerRegistry.notifyKey with the code. Publication setters raise a changed flag only on a
 * real change, and saveIfChanged then writes the whole row once.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.content.SQLiteCursorLoader;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicationDao {
  /**
   * Order matters: the position of a name here is the index readPublication reads for that field,
   * so adding or moving a column means changing both together.
   */
  public static final String[] columnNames =
    new String[]{"_id", "code", "title", "subtitle", "description", "version", "server_version", "download_id", "download_status", "progress_metric", "performance_metric", "purchase_id", "price", "purchase_status", "long_description", "progress_sync_num", "performance_sync_num", "self_evaluation_sync_num", "sort_title", "text_sync_num", "has_converted_stored_text", "note_sync_num", "status_message", "completeness", "is_favourite", "favourite_needs_sync_reason", "main_test_score", "download_size", "installed_size", "server_last_active", "local_last_active", "completed_timestamp", "tags", "local_cover_version", "cpd_points", "reset_count"};


  /**
   * toString returns the SQL column name, so constants can be concatenated straight into query
   * text, as queryPublications and the lookups below do.
   */
  public enum PublicationColumn {
    ID("_id"),
    CODE("code"),
    TITLE("title"),
    SUBTITLE("subtitle"),
    DESCRIPTION("description"),
    VERSION("version"),
    SERVER_VERSION("server_version"),
    DOWNLOAD_ID("download_id"),
    DOWNLOAD_STATUS("download_status"),
    PROGRESS_METRIC("progress_metric"),
    PERFORMANCE_METRIC("performance_metric"),
    PURCHASE_ID("purchase_id"),
    PRICE("price"),
    PURCHASE_STATUS("purchase_status"),
    LONG_DESCRIPTION("long_description"),
    PROGRESS_SYNC_NUM("progress_sync_num"),
    PERFORMANCE_SYNC_NUM("performance_sync_num"),
    SELF_EVALUATION_SYNC_NUM("self_evaluation_sync_num"),
    SORT_TITLE("sort_title"),
    TEXT_SYNC_NUM("text_sync_num"),
    HAS_CONVERTED_STORED_TEXT("has_converted_stored_text"),
    NOTE_SYNC_NUM("note_sync_num"),
    STATUS_MESSAGE("status_message"),
    COMPLETENESS("completeness"),
    IS_FAVOURITE("is_favourite"),
    FAVOURITE_NEEDS_SYNC_REASON("favourite_needs_sync_reason"),
    MAIN_TEST_SCORE("main_test_score"),
    DOWNLOAD_SIZE("download_size"),
    INSTALLED_SIZE("installed_size"),
    SERVER_LAST_ACTIVE("server_last_active"),
    LOCAL_LAST_ACTIVE("local_last_active"),
    COMPLETED_TIMESTAMP("completed_timestamp"),
    TAGS("tags"),
    LOCAL_COVER_VERSION("local_cover_version"),
    CPD_POINTS("cpd_points"),
    RESET_COUNT("reset_count");

    public String columnName;

    PublicationColumn(String columnName) {
      this.columnName = columnName;
    }

    @Override public String toString() {
      return columnName;
    }
  }

  public static DatabaseManager manager = null;
  /**
   * Creates the shared DatabaseManager on the first call and returns that same instance
   * afterwards.
   */
  public static DatabaseManager manager() {
    if (manager == null) {
      manager = new DatabaseManager();
    }
    return manager;
  }

  /**
   * Takes the database from the caller so it can run inside a DatabaseStep, as deletePublication
   * does; the format yields the clause code = ?.
   */
  public static void deleteByCode(SQLiteDatabase db, String code) {
    db.delete("publications", String.format("%s = ?", "code"), new String[]{code});
  }

  /**
   * Both inserts use CONFLICT_IGNORE, so a row that breaks a table constraint is skipped rather
   * than overwriting stored values. In that case insertWithConflict returns -1 and sends no
   * notification. A newly written data_version row starts at 3, and updateDataVersion changes it
   * later.
   */
  public static void insertPublication(Publication publication) {
    ContentValues values = toContentValues(publication);
    manager().insertWithConflict("publications", values, SQLiteDatabase.CONFLICT_IGNORE);
    ContentValues versionValues = new ContentValues();
    versionValues.put("publication_code", publication.code);
    versionValues.put("data_version", 3);
    manager().insertWithConflict("publication_data_version", versionValues, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Copies every stored field except _id and the counters progress_sync_num, performance_sync_num
   * and self_evaluation_sync_num, so updatePublication leaves those stored columns as they are;
   * displayTitle and changed are not stored.
   */
  public static ContentValues toContentValues(Publication publication) {
    ContentValues values = new ContentValues();
    values.put("code", publication.code);
    values.put("title", publication.title);
    values.put("subtitle", publication.subtitle);
    values.put("description", publication.description);
    values.put("version", publication.version);
    values.put("server_version", publication.serverVersion);
    values.put("download_id", publication.downloadId);
    values.put("download_status", publication.downloadStatus);
    values.put("progress_metric", publication.progressMetric);
    values.put("performance_metric", publication.performanceMetric);
    values.put("purchase_id", publication.purchaseId);
    values.put("price", publication.price);
    values.put("purchase_status", publication.purchaseStatus);
    values.put("long_description", publication.longDescription);
    values.put("sort_title", publication.sortTitle);
    values.put("text_sync_num", publication.textSyncNum);
    values.put("has_converted_stored_text", publication.hasConvertedStoredText);
    values.put("note_sync_num", publication.noteSyncNum);
    values.put("status_message", publication.statusMessage);
    values.put("completeness", publication.completeness);
    values.put("is_favourite", publication.isFavourite);
    values.put("favourite_needs_sync_reason", publication.favouriteNeedsSyncReason);
    values.put("main_test_score", publication.mainTestScore);
    values.put("download_size", publication.downloadSize);
    values.put("installed_size", publication.installedSize);
    values.put("server_last_active", publication.serverLastActive);
    values.put("local_last_active", publication.localLastActive);
    values.put("completed_timestamp", publication.completedTimestamp);
    values.put("tags", publication.tags);
    values.put("local_cover_version", publication.localCoverVersion);
    values.put("cpd_points", publication.cpdPoints);
    values.put("reset_count", publication.resetCount);
    return values;
  }

  /**
   * Runs the update synchronously on the calling thread, then posts the change notification and
   * tells key listeners about this code. Every copied column is rewritten, even if only one field
   * changed.
   */
  public static void updatePublication(Publication publication) {
    String whereClause = String.format("%s = ?", "code");
    String[] whereArgs = {publication.code};
    ContentValues values = toContentValues(publication);
    DatabaseManager databaseManager = manager();
    AppDatabase.getInstance().getWritableDatabase().update("publications", values, whereClause, whereArgs);
    databaseManager.notifyChanged();
    KeyListenerRegistry.notifyKey(publication.code);
  }

  /**
   * runInTransaction already posts the change notification on success; key listeners hear of the
   * code only when the step reports true.
   */
  public static void deletePublication(final String code) {
    if (manager().runInTransaction(new AppDatabase.DatabaseStep() {
      @Override public boolean apply(SQLiteDatabase db) {
        deleteByCode(db, code);
        return true;
      }
    })) {
      KeyListenerRegistry.notifyKey(code);
    }
  }

  /**
   * The map is keyed by code: if two rows share a code, the later row read replaces the earlier,
   * and rows readPublication cannot read are skipped. On any throwable the cursor is closed and
   * the error rethrown; otherwise it is closed after the loop.
   */
  public static Map<String, Publication> getAllPublications() {
    Map<String, Publication> publications = new HashMap<String, Publication>();
    Cursor cursor = manager().rawQuery(buildSelectQuery(), new String[0]);
    try {
      while (cursor.moveToNext()) {
        Publication publication = readPublication(cursor);
        if (publication != null) {
          publications.put(publication.code, publication);
        }
      }
    } catch (Throwable t) {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Throwable ignored) {
          // A failed 'close()' call shouldn't matter and we already have an exception, so just carry on!
        }
      }
      throw t;
    }
    cursor.close();
    return publications;
  }

  /**
   * Example: the loop builds _id,code,...,reset_count, and the ,$ pattern strips the trailing
   * comma, giving SELECT _id,code,...,reset_count FROM publications. Naming the columns instead of
   * using * fixes the order readPublication depends on.
   */
  public static String buildSelectQuery() {
    StringBuilder columns = new StringBuilder();
    for (String column : columnNames) {
      columns.append(column);
      columns.append(",");
    }
    return String.format("SELECT %s FROM %s", columns.toString().replaceAll(",$", ""), "publications");
  }

  // Returns null if the row can't be read.
  public static Publication readPublication(Cursor cursor) {
    // Every getter below uses the column position from columnNames, not a looked-up index.
    Publication publication = null;
    try {
      long id = cursor.getLong(0);
      String code = cursor.getString(1);
      String title = cursor.getString(2);
      String subtitle = cursor.getString(3);
      String description = cursor.getString(4);
      int version = cursor.getInt(5);
      int serverVersion = cursor.getInt(6);
      long downloadId = cursor.getLong(7);
      int downloadStatus = cursor.getInt(8);
      int progressMetric = cursor.getInt(9);
      int performanceMetric = cursor.getInt(10);
      String purchaseId = cursor.getString(11);
      String price = cursor.getString(12);
      int purchaseStatus = cursor.getInt(13);
      String longDescription = cursor.getString(14);
      int progressSyncNum = cursor.getInt(15);
      int performanceSyncNum = cursor.getInt(16);
      int selfEvaluationSyncNum = cursor.getInt(17);
      String sortTitle = cursor.getString(18);
      int textSyncNum = cursor.getInt(19);
      // Stored as an integer; any non-zero value reads as true.
      boolean hasConvertedStoredText = cursor.getInt(20) != 0;
      int noteSyncNum = cursor.getInt(21);
      String statusMessage = cursor.getString(22);
      int completeness = cursor.getInt(23);
      boolean isFavourite = cursor.getInt(24) != 0;
      int favouriteNeedsSyncReason = cursor.getInt(25);
      // Nullable columns are tested with isNull first, so a missing value stays null instead of
      // becoming a number.
      Integer mainTestScore = cursor.isNull(26) ? null : Integer.valueOf(cursor.getInt(26));
      Long downloadSize = cursor.isNull(27) ? null : Long.valueOf(cursor.getLong(27));
      Long installedSize = cursor.isNull(28) ? null : Long.valueOf(cursor.getLong(28));
      Integer serverLastActive = cursor.isNull(29) ? null : Integer.valueOf(cursor.getInt(29));
      Integer localLastActive = cursor.isNull(30) ? null : Integer.valueOf(cursor.getInt(30));
      Integer completedTimestamp = cursor.isNull(31) ? null : Integer.valueOf(cursor.getInt(31));
      String tags = cursor.getString(32);
      int localCoverVersion = cursor.getInt(33);
      Integer cpdPoints = cursor.isNull(34) ? null : Integer.valueOf(cursor.getInt(34));
      int resetCount = cursor.getInt(35);
      publication = new Publication(id, code, title, subtitle, description, version, serverVersion, downloadId, downloadStatus, progressMetric, performanceMetric, purchaseId, price, purchaseStatus, longDescription, progressSyncNum, performanceSyncNum, selfEvaluationSyncNum, sortTitle, textSyncNum, hasConvertedStoredText, noteSyncNum, statusMessage, completeness, isFavourite, favouriteNeedsSyncReason, mainTestScore, downloadSize, installedSize, serverLastActive, localLastActive, completedTimestamp, tags, localCoverVersion, cpdPoints, resetCount);
    } catch (NullPointerException | IllegalStateException ignored) {
    }
    return publication;
  }

  /**
   * whereClause is appended to the SQL text as given, while values are bound to its ?
   * placeholders; a null clause selects all rows. Example: is_favourite = 1 gives SELECT ... FROM
   * publications WHERE is_favourite = 1 ORDER BY sort_title ASC, code ASC, with code ordering rows
   * that share a sort title.
   */
  public static SQLiteCursorLoader queryPublications(String whereClause, String[] values) {
    String query = buildSelectQuery();
    if(whereClause != null){
      query += " WHERE " + whereClause;
    }
    query += " ORDER BY " + PublicationColumn.SORT_TITLE + " ASC, " + PublicationColumn.CODE + " ASC";
    return manager().createQuery(query, values);
  }

  // Returns null if a row can't be found.
  public static Publication getByDownloadId(long downloadId) {
    // The id goes into the SQL as a number literal, so nothing is bound. SELECT * is read by
    // position, so the fields map correctly only while the table's own column order matches
    // columnNames.
    Cursor cursor = manager().rawQuery("SELECT * FROM publications WHERE " + PublicationColumn.DOWNLOAD_ID + " = " + downloadId, null);
    return readFirst(cursor);
  }

  public static Publication getByCode(String code) {
    // Same positional reading as getByDownloadId; here the code is bound as an argument.
    Cursor cursor = manager().rawQuery("SELECT * FROM publications WHERE " + PublicationColumn.CODE + " = ?", new String[]{code});
    return readFirst(cursor);
  }

  /**
   * Takes ownership of the cursor and closes it in every case. It returns the first row only, or
   * null when there is no row or the row cannot be read.
   */
  public static Publication readFirst(Cursor cursor) {
    try {
      return (cursor.moveToFirst() ? readPublication(cursor) : null);
    } finally {
      cursor.close();
    }
  }


  public static void setFavouriteByCode(String publicationCode) {
    // Expects a stored row for publicationCode, since the result of getByCode is used below
    // without a null check.
    final Publication publication = getByCode(publicationCode);

    //update last active value for publication
    Integer localLastActive = (int) (System.currentTimeMillis() / 1000);
    if (!(localLastActive == null && publication.localLastActive == null) || localLastActive != null) {
      if (localLastActive != null) {
        //it needs updating
        if ((publication.localLastActive == null) || !publication.localLastActive.equals(localLastActive)) {
          publication.localLastActive = localLastActive;
          publication.changed = true;
        }
      } else {
        //it's been set to null
        publication.localLastActive = localLastActive;
        publication.changed = true;
      }
    }
    if (publication.isFavourite && publication.favouriteNeedsSyncReason == 203) {
      // Already a favourite with sync reason 203: only the last active change is saved.
      publication.saveIfChanged();
      return;
    }
    // Otherwise the publication becomes a favourite with sync reason 202. Each setter raises
    // changed only on a real change, so the save below writes at most one update covering last
    // active, favourite and reason together. Example: a non-favourite with reason 0 has both
    // fields changed and gets one update.
    publication.setFavourite(true);
    publication.setFavouriteNeedsSyncReason(202);
    publication.saveIfChanged();
  }

  public static boolean hasIncompleteFavourite() {
    Cursor cursor = null;
    try {
      // Counts favourites whose completeness is not 103; rows with NULL completeness are not
      // counted, because NULL != 103 is not true in SQL.
      cursor = manager().rawQuery("SELECT count(*) FROM publications WHERE " + PublicationColumn.COMPLETENESS + " != " + 103 + " and " + PublicationColumn.IS_FAVOURITE + " = 1", null);
      // With no row from the count query, this reports no incomplete favourite.
      if (!cursor.moveToFirst()) {
        return false;
      }
      return cursor.getInt(0) > 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /** True when no publication record is stored. */
  public static boolean isEmpty() {
    Cursor cursor = manager().rawQuery("SELECT count(*) FROM publications", null);
    try {
      // A count query returning no row at all also counts as empty.
      return !cursor.moveToFirst() || cursor.getInt(0) == 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * Takes the database from the caller so it can run inside a step. It only updates an existing
   * row for the code and inserts nothing when there is none.
   */
  public static void updateDataVersion(SQLiteDatabase db, String code, int dataVersion) {
    ContentValues cv = new ContentValues();
    cv.put("data_version", dataVersion);
    db.update(
      "publication_data_version",
      cv,
      "publication_code = ?",
      new String[]{code});
  }
/**
 * In-memory copy of one publications row, built by readPublication. Setters compare against the
 * current value and raise changed only on a real change; saveIfChanged writes the row through
 * updatePublication and clears the flag. displayTitle and changed exist only in memory, and
 * assigning a field directly does not raise changed.
 */
public static class Publication implements Serializable {
    public String code;
    public String title;
    public String subtitle;
    public String description;
    public int version;
    public int serverVersion;
    public long downloadId;
    public int downloadStatus;
    public int progressMetric;
    public int performanceMetric;
    public String purchaseId;
    public String price;
    public int purchaseStatus;
    public String statusMessage;
    public String longDescription;
    public String sortTitle;
    public boolean isFavourite;
    public Integer localLastActive;
    public Integer serverLastActive;
    public Integer completedTimestamp;
    public String displayTitle;
    public Long downloadSize;
    public Long installedSize;
    public int completeness;
    public int favouriteNeedsSyncReason;
    public Integer mainTestScore;
    public Integer cpdPoints;
    public String tags;
    public int localCoverVersion;
    public int progressSyncNum;
    public int performanceSyncNum;
    public int textSyncNum;
    public int noteSyncNum;
    public int selfEvaluationSyncNum;
    public boolean hasConvertedStoredText;
    public int resetCount;
    /**
     * False after construction and after saveIfChanged; true once a setter has altered a value or
     * a caller sets it directly, as setFavouriteByCode does.
     */
    public boolean changed;

    /**
     * Encloses every tag in commas: a list of a and b gives ",a,b,", while a null or empty list
     * gives null rather than an empty string.
     */
    public static String joinTags(List<String> tags) {
      if (tags == null || tags.size() == 0) {
        return null;
      }
      StringBuilder sb = new StringBuilder(",");
      for (String t : tags) {
        sb.append(t).append(",");
      }
      return sb.toString();
    }

    /**
     * Returns null when the row has no title.
     */
    @Override public String toString() {
      return title;
    }

    /**
     * Null-aware comparison: null to null and 5 to 5 do nothing, while 5 to 6, null to 5 and 5 to
     * null store the new value and set changed.
     */
    public void setCompletedTimestamp(Integer completedTimestamp) {
      if (completedTimestamp == null && this.completedTimestamp == null) {
        return;
      }
      if (completedTimestamp != null && this.completedTimestamp != null) {
        // The variables are logically different but could be equal!
        if (!this.completedTimestamp.equals(completedTimestamp)) {
          this.completedTimestamp = completedTimestamp;
          changed = true;
        }
        return;
      }
      this.completedTimestamp = completedTimestamp;
      changed = true;
    }

    public void setCompleteness(int completeness) {
      if (this.completeness != completeness) {
        this.completeness = completeness;
        changed = true;
      }
    }

    public void setDownloadStatus(int downloadStatus) {
      if (this.downloadStatus != downloadStatus) {
        this.downloadStatus = downloadStatus;
        changed = true;
      }
    }

    public void setFavouriteNeedsSyncReason(int favouriteNeedsSyncReason) {
      if (this.favouriteNeedsSyncReason != favouriteNeedsSyncReason) {
        this.favouriteNeedsSyncReason = favouriteNeedsSyncReason;
        changed = true;
      }
    }

    public void setFavourite(boolean favourite) {
      if (isFavourite != favourite) {
        isFavourite = favourite;
        changed = true;
      }
    }

    /**
     * Uses the same null-aware comparison as setCompletedTimestamp.
     */
    public void setMainTestScore(Integer mainTestScore) {
      if (mainTestScore == null && this.mainTestScore == null) {
        return;
      }
      if (mainTestScore != null && this.mainTestScore != null) {
        // The variables are logically different but could be equal!
        if (!this.mainTestScore.equals(mainTestScore)) {
          this.mainTestScore = mainTestScore;
          changed = true;
        }
        return;
      }
      this.mainTestScore = mainTestScore;
      changed = true;
    }

    public void setPurchaseId(String purchaseId) {
      if (!TextUtils.equals(this.purchaseId, purchaseId)) {
        this.purchaseId = purchaseId;
        changed = true;
      }
    }

    /**
     * For statuses 10, 17 and 18, the price and purchaseId are also cleared, even when the status
     * was already that value.
     */
    public void setPurchaseStatus(int purchaseStatus) {
      if (this.purchaseStatus != purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
        changed = true;
      }
      // Example: status 10 with price 1.99 sets price to null and changed to true; if price and
      // purchaseId were already null, this block leaves changed as it was.
      if (purchaseStatus == 10 || purchaseStatus == 17 || purchaseStatus == 18) {
        if (!TextUtils.equals(price, null)) {
          price = null;
          changed = true;
        }
        setPurchaseId(null);
      }
    }

    /**
     * Uses the same null-aware comparison as setCompletedTimestamp.
     */
    public void setServerLastActive(Integer serverLastActive) {
      if (serverLastActive == null && this.serverLastActive == null) {
        return;
      }
      if (serverLastActive != null && this.serverLastActive != null) {
        // The variables are logically different but could be equal!
        if (!this.serverLastActive.equals(serverLastActive)) {
          this.serverLastActive = serverLastActive;
          changed = true;
        }
        return;
      }
      this.serverLastActive = serverLastActive;
      changed = true;
    }

    /**
     * updateDownloadStatus runs even when the version is unchanged, so statuses 3 and 5 are
     * re-checked against the versions on every call.
     */
    public void setServerVersion(int serverVersion) {
      if (this.serverVersion != serverVersion) {
        this.serverVersion = serverVersion;
        changed = true;
      }
      updateDownloadStatus();
    }

    public void setStatusMessage(String statusMessage) {
      if (!TextUtils.equals(this.statusMessage, statusMessage)) {
        this.statusMessage = statusMessage;
        changed = true;
      }
    }

    /**
     * Leaves changed false, so a freshly read object is not written back by saveIfChanged.
     */
    public Publication(long id, String code, String title, String subtitle, String description, int version, int serverVersion, long downloadId, int downloadStatus, int progressMetric, int performanceMetric, String purchaseId, String price, int purchaseStatus, String longDescription, int progressSyncNum, int performanceSyncNum, int selfEvaluationSyncNum, String sortTitle, int textSyncNum, boolean hasConvertedStoredText, int noteSyncNum, String statusMessage, int completeness, boolean isFavourite, int favouriteNeedsSyncReason, Integer mainTestScore, Long downloadSize, Long installedSize, Integer serverLastActive, Integer localLastActive, Integer completedTimestamp, String tags, int localCoverVersion, Integer cpdPoints, int resetCount) {
      this.code = code;
      this.title = title;
      this.subtitle = subtitle;
      // Example: title A with subtitle B gives displayTitle A B; a null subtitle gives the title
      // alone.
      this.displayTitle = subtitle == null ? title : title + " " + subtitle;
      this.description = description;
      this.version = version;
      this.serverVersion = serverVersion;
      this.downloadId = downloadId;
      this.downloadStatus = downloadStatus;
      this.progressMetric = progressMetric;
      this.performanceMetric = performanceMetric;
      this.purchaseId = purchaseId;
      this.price = price;
      this.purchaseStatus = purchaseStatus;
      this.longDescription = longDescription;
      this.progressSyncNum = progressSyncNum;
      this.performanceSyncNum = performanceSyncNum;
      this.selfEvaluationSyncNum = selfEvaluationSyncNum;
      this.sortTitle = sortTitle;
      this.textSyncNum = textSyncNum;
      this.hasConvertedStoredText = hasConvertedStoredText;
      this.noteSyncNum = noteSyncNum;
      this.statusMessage = statusMessage;
      this.completeness = completeness;
      this.isFavourite = isFavourite;
      this.favouriteNeedsSyncReason = favouriteNeedsSyncReason;
      this.mainTestScore = mainTestScore;
      this.downloadSize = downloadSize;
      this.installedSize = installedSize;
      this.serverLastActive = serverLastActive;
      this.localLastActive = localLastActive;
      this.completedTimestamp = completedTimestamp;
      this.tags = tags;
      this.localCoverVersion = localCoverVersion;
      // Only positive values are kept; zero, negative or null leave cpdPoints null.
      if (cpdPoints != null && cpdPoints > 0) {
        this.cpdPoints = cpdPoints;
      }
      // Negative reset counts are clamped to 0.
      this.resetCount = resetCount < 0 ? 0 : resetCount;
      this.changed = false;
    }


    /**
     * Switches only between 3 and 5. With serverVersion 4 and version 3, status 3 becomes 5; once
     * version reaches or passes serverVersion, status 5 returns to 3. Any other status is left as
     * it is, and 5 stays 5 while the server version is newer.
     */
    public void updateDownloadStatus() {
      if (serverVersion > version) {
        if (this.downloadStatus != 3) {
          return;
        }
        this.downloadStatus = 5;
        this.changed = true;
      } else if (this.downloadStatus == 5) {
        this.downloadStatus = 3;
        this.changed = true;
      }
    }

    //string format the completed time stamp
    public String getCompletedDate() {
      if (this.completedTimestamp == null) {
        return null;
      }
      // Treats the value as seconds since the epoch, converts it to a date in the device's default
      // time zone, and formats it in the medium localized style of the default locale.
      return LocalDateTime.ofInstant(Instant.ofEpochSecond(this.completedTimestamp), ZoneId.systemDefault()).toLocalDate()
              .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    //get active version of pub
    //status 0 gives the server version, statuses 3 and 5 give the installed version
    public int getActiveVersion() {
      if (this.downloadStatus == 0) {
        return this.serverVersion;
      }else if (this.downloadStatus == 5
              || this.downloadStatus == 3 ) {
        return this.version;
      }
      return 0; //no version
    }

    /**
     * Writes the full row and notifies listeners on the calling thread. changed is cleared only
     * after updatePublication returns, so an exception leaves the object marked changed.
     */
    public void saveIfChanged() {
      if (changed) {
        updatePublication(this);
        changed = false;
      }
    }
  }
}
