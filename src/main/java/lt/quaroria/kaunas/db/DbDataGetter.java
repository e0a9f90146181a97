/*
 * Builds SQL queries over the events, categories and objects tables and turns the rows into
 * EventBean and MapObjectBean lists. Title and active-flag column suffixes come from the current
 * TheGlobals.language, so the event and object queries return only rows active in that language.
 * Every object lookup funnels into the six-argument getObjects or into getFavoriteObjects. Each
 * picks either a plain query or one that also computes distance from TheGlobals.LOC_LAT and
 * LOC_LON, then hands the text to executeMapObjectSelect to read. Category trees are expanded by
 * querying children repeatedly until the id set stops growing.
 */
package lt.quaroria.kaunas.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import lt.quaroria.kaunas.common.TheConstants;
import lt.quaroria.kaunas.common.TheGlobals;
import lt.quaroria.kaunas.db.bean.CategoryBean;
import lt.quaroria.kaunas.db.bean.EventBean;
import lt.quaroria.kaunas.db.table.EventTable;
import lt.quaroria.kaunas.db.table.ObjectTable;
import lt.quaroria.kaunas.form.bean.MapObjectBean;

/**
 * Metodu rinkinys pagrindinių DB duomenų prieigai
 */
public class DbDataGetter {

  public static final String CLASS_NAME = DbDataGetter.class.getSimpleName();

  public static ArrayList<EventBean> getEvents(SQLiteDatabase db, int categoryId) {
    ArrayList<EventBean> resultList = new ArrayList<EventBean>();
    Cursor c = null;
    // The enum constant's name becomes the suffix of column names such as _active_ and _title_, so
    // it must match the schema's column naming.
    String language = TheGlobals.language.name();
    String categoryStr = "";
    // A value of -1 means no category filter. DISTINCT lists an event linked to several
    // categories once.
    if (categoryId != TheConstants.INT_NULL) {
      categoryStr = "and ec._category_id = " + categoryId + " ";
    }

    StringBuilder select = new StringBuilder();
    select.append("SELECT DISTINCT ");
    select.append("e.* ");
    select.append("FROM ");
    select.append("events_to_categories ec, ");
    select.append("events e ");
    select.append("WHERE ");
    select.append("ec._event_id = e._id ");
    select.append("and e._active_" + language + "=1 ");
    select.append(categoryStr);
    // Keeps events whose _date text is not earlier than today's date from SQLite's date(),
    // compared as strings, plus events with an empty date.
    select.append("and (date() <= e._date or e._date = '') ");
    select.append("ORDER BY ");
    // The CASE key puts undated events after all dated ones; dated events sort by date and then by
    // title in the current language.
    select.append("case when e._date = '' then 1 else 0 end, e._date, e._title_" + language);
    try {
      c = db.rawQuery(select.toString(), null);
      // Indexes are looked up once by name. getColumnIndexOrThrow throws if the result lacks any
      // EventTable column, and the cursor is still closed in finally.
      int[] columnIndexes = new int[EventTable.TABLE_COLUMNS.length];
      for (int i = 0; i < columnIndexes.length; i++) {
        columnIndexes[i] = c.getColumnIndexOrThrow(EventTable.TABLE_COLUMNS[i]);
      }
      if (c.moveToFirst()) {
        do {
          int colNr = 0;

          // Reads follow EventTable.TABLE_COLUMNS order, so that array must list the id, both
          // titles, both descriptions, the url, the date and both active flags in exactly this
          // sequence.
          int id = c.getInt(columnIndexes[colNr++]);
          String titleLt = c.getString(columnIndexes[colNr++]);
          String titleEn = c.getString(columnIndexes[colNr++]);
          String descriptionLt = c.getString(columnIndexes[colNr++]);
          String descriptionEn = c.getString(columnIndexes[colNr++]);
          String url = c.getString(columnIndexes[colNr++]);
          String date = c.getString(columnIndexes[colNr++]);
          int activeLt = c.getInt(columnIndexes[colNr++]);
          int activeEn = c.getInt(columnIndexes[colNr++]);

          EventBean data = new EventBean(id, titleLt, titleEn, descriptionLt, descriptionEn,
              url, date, activeLt, activeEn);
          resultList.add(data);
        } while (c.moveToNext());
      }
    } finally {
      DbCommons.closeCursor(c);
    }

    return resultList;
  }

  /**
   * Sujungia ID rinkinį į kableliais atskirtą eilutę
   */
  private static String concatList(HashSet<Integer> list) {
    // Null or empty input returns an empty string. Otherwise every id gets a leading comma and the
    // first comma is cut off: {4, 7} builds ",4,7" and returns "4,7", in HashSet iteration order.
    String result = "";
    StringBuilder sb = new StringBuilder();
    if (list != null && list.size() > 0) {
      for (int id : list) {
        sb.append("," + id);
      }
      result = sb.substring(1);
    }
    return result;
  }

  /**
   * Įvedama ID kategorijos, į kurią įtrauktos kategorijos paimamos. Tai yra, gaunam iš DB
   * kategorijas, kuriuose _parent_id yra IDs iš parentCategories. Nors ir gali veikti rekursyviai,
   * pirmiausiai nuskanuojamas pradinis įrašų ID rinkinys ir į jį primetama visi įrašai, kurių
   * _parent_id iš to rinkinio.
   */
  private static HashSet<Integer> getCategoriesChilds(SQLiteDatabase db,
      HashSet<Integer> parentCategories) {
    Cursor c = null;
    // The set passed in is itself extended and returned, so the caller's set grows; one call adds
    // only the direct children of the ids present at that moment.
    String parentList = concatList(parentCategories);
    StringBuilder select = new StringBuilder();
    select.append("SELECT ");
    select.append("_id ");
    select.append("FROM ");
    select.append("categories ");
    select.append("WHERE ");
    select.append("_parent_id in (" + parentList + ") ");
    try {
      c = db.rawQuery(select.toString(), null);
      int idIndex = c.getColumnIndexOrThrow("_id");
      if (c.moveToFirst()) {
        do {
          parentCategories.add(c.getInt(idIndex));
        } while (c.moveToNext());
      }
    } finally {
      DbCommons.closeCursor(c);
    }
    return parentCategories;
  }

  /**
   * Paieška visų žemesnių kategorijų, kurių _parent_id sutampa su ID iš rinkinio categories. Grąžina
   * rinkinį, kuris gali turėti visas kategorijas iš 'categories' arba bus pilnas tų kategorijų
   * narių paveldėtų iš 'categories' elementų
   */
  public static HashSet<Integer> getCategoriesAllChilds(SQLiteDatabase db, ArrayList<CategoryBean> categories) {
    HashSet<Integer> categoryId = new HashSet<Integer>();
    for (CategoryBean category : categories) {
      categoryId.add(category.getId());
    }

    // Repeats one level of child lookup until a pass adds nothing. Example: starting from {5},
    // pass one adds children 8 and 9 (size 3), pass two adds grandchild 12 (size 4), and pass
    // three adds nothing, so 4 equals 4 and the loop ends. A parent cycle also ends, because ids
    // already present do not grow the set. An empty input list leaves the size at 0, so the loop
    // never runs and no query is made.
    int blockCounter = 0;
    while (blockCounter != categoryId.size()) {
      blockCounter = categoryId.size();
      categoryId = getCategoriesChilds(db, categoryId);
    }

    return categoryId;
  }

  /**
   * Grąžina id narių medį, kuriems atstovauja id kategorija
   */
  public static HashSet<Integer> getCategoriesAllChilds(SQLiteDatabase db, int categoryId) {
    HashSet<Integer> categoryIds = new HashSet<Integer>();
    categoryIds.add(categoryId);

    // Same fixed-point loop as the list version; with one starting id at least one query always
    // runs, since 0 differs from size 1.
    int blockCounter = 0;
    while (blockCounter != categoryIds.size()) {
      blockCounter = categoryIds.size();
      categoryIds = getCategoriesChilds(db, categoryIds);
    }

    return categoryIds;
  }

  /**
   * Patogesnis metodas, leidžiantis per vieną skambutį paimti ArrayList objektų, priskirtų vienai
   * kategorijai
   */
  public static ArrayList<MapObjectBean> getObjects(SQLiteDatabase db, int categoryId, boolean calculateRange) {
    HashSet<Integer> categoryIds = new HashSet<Integer>();
    categoryIds.add(categoryId);
    // The single id is wrapped in a set, and the query matches that exact id only, so child
    // categories are included only if the caller expanded them first.
    return getObjects(db, categoryIds, TheConstants.INT_NULL, null, calculateRange, false);
  }

  /**
   * Patogesnis metodas, leidžiantis per vieną skambutį paimti ArrayList objektų, priskirtų
   * kategorijoms
   */
  public static ArrayList<MapObjectBean> getObjects(SQLiteDatabase db, HashSet<Integer> categoryIds,
      boolean calculateRange) {
    return getObjects(db, categoryIds, TheConstants.INT_NULL, null, calculateRange, false);
  }

  /**
   * Patogesnis metodas, leidžiantis per vieną skambutį paimti ArrayList objektų, tenkinančiai
   * paieškos užklausai
   */
  public static ArrayList<MapObjectBean> getObjects(SQLiteDatabase db, String objectName,
      boolean calculateRange) {
    // Searches by name across all categories, using the escaping and diacritic folding in the main
    // getObjects.
    return getObjects(db, null, TheConstants.INT_NULL, objectName, calculateRange, false);
  }

  /**
   * Patogesnis metodas, leidžiantis per vieną skambutį paimti konkretų objektą
   */
  public static MapObjectBean getObject(SQLiteDatabase db, int objectId, boolean calculateRange) {
    MapObjectBean object = null;
    // Returns the first row or null; an object that is inactive in the current language or has no
    // objects_categories row is not found.
    ArrayList<MapObjectBean> objectsList = getObjects(db, null, objectId, null, calculateRange, false);
    if (objectsList.size() > 0) {
      object = objectsList.get(0);
    }
    return object;
  }

  /**
   * Pagrindinis metodas duomenų atrinkimuo užklausoms iš objektų lentelės. Pagrindinis šio metodo
   * tikslas, kad paprastade realizavimo galimybe, būtų galima apjungti užklausas. 
   */
  public static ArrayList<MapObjectBean> getObjects(SQLiteDatabase db, HashSet<Integer> categoryIds,
      int objectId, String objectName, boolean calculateRange, boolean inCategoryIdsOnly) {

    String language = TheGlobals.language.name();
    String categoriesStr = "";
    // A null or empty set adds no category condition, so every active object linked to at least
    // one category matches.
    if (categoryIds != null && categoryIds.size() > 0) {
      categoriesStr = "and oc._category_id in (" + concatList(categoryIds) + ") ";
    }
    String objectStr = "";
    // A zero or negative id adds no object filter.
    if (objectId > 0) {
      objectStr = "and o._id = " + objectId + " ";
    }
    String objectNameStr = "";
    if (objectName != null) {
      // apostrofai paieškos tekste dubliuojami, kad nenutrauktų SQL eilutės
      String escapedName = objectName.replace("'", "''");
      // The raw title is matched with LIKE, and so is a copy with lowercase Lithuanian diacritics
      // replaced by plain letters, so typing without diacritics still finds a match. Example: the
      // title Rotušė folds to Rotuse, and the search rotuse matches it because SQLite LIKE ignores
      // case for ASCII letters. Uppercase diacritic letters are not folded.
      objectNameStr = "and (o._title_" + language + " like '%" + escapedName + "%'";
      objectNameStr += " or replace(replace(replace(replace(replace(replace(replace(replace(replace("
          + " o._title_" + language + ", 'ą', 'a'), 'č', 'c'), 'ę', 'e'), 'ė', 'e'), 'į', 'i'), 'š', 's'), 'ų', 'u'), 'ū', 'u'), 'ž', 'z') like '%" + escapedName
          + "%')";
    }

    StringBuilder select = new StringBuilder();
    // A negative LOC_LON or LOC_LAT selects the query without distance, just as calculateRange
    // false does; every row then gets -1 in _range.
    if (!calculateRange || TheGlobals.LOC_LON < 0 || TheGlobals.LOC_LAT < 0) {
      // --- SQL `SELECT` operatoriaus užklausa be atstumo iki objekto skaičiavimo
      select.append("SELECT DISTINCT ");
      // Each object gets one category id, the largest among all its links rather than only those
      // in the filter. Only object columns and this per-object value are selected, so DISTINCT
      // reduces the join's one row per linked category to one row per object.
      select.append("(select max(ioc._category_id) FROM objects_categories ioc WHERE ioc._object_id = o._id ) _category_id, ");
      select.append("-1 _range, ");
      select.append("o.* ");
      select.append("FROM ");
      select.append("objects_categories oc, ");
      select.append("objects o ");
      select.append("WHERE ");
      select.append("oc._object_id = o._id ");
      select.append("and o._active_" + language + "=1 ");
      select.append(categoriesStr);
      select.append(objectStr);
      select.append(objectNameStr);
      select.append("ORDER BY ");
      // LOCALIZED is Android's collation that follows the device locale, so titles sort in that
      // language's alphabetical order.
      select.append("o._title_" + language + " COLLATE LOCALIZED");
    } else {
      // --- SQL `SELECT` operatoriaus užklausa su atstumo iki objekto skaičiavimo
      select.append("SELECT DISTINCT ");
      select.append("  (select max(ioc._category_id) FROM objects_categories ioc WHERE ioc._object_id = obj._id ) _category_id, ");
      select.append("  (_dlat * _dlat + _dlon * _dlon) as _range, ");
      select.append("  obj.* ");
      select.append("FROM (SELECT ");
      select.append("        o.*, ");
      // The inner query scales the coordinate differences by fixed factors. Example: differences
      // of 0.001 in latitude and longitude give _dlat 111.2 and _dlon 64.2, so _range is about
      // 16487 and the reported range becomes 128.
      select.append("       111200 * (o._latitude - " + String.valueOf(TheGlobals.LOC_LAT)
          + ") _dlat, ");
      select.append("       64200 * (o._longitude - " + String.valueOf(TheGlobals.LOC_LON)
          + ") _dlon ");
      select.append("      FROM ");
      select.append("        objects_categories oc, ");
      select.append("        objects o ");
      select.append("      WHERE ");
      select.append("        oc._object_id = o._id ");
      select.append("        and o._active_" + language + "=1 ");
      select.append(categoriesStr);
      select.append(objectStr);
      select.append(objectNameStr);
      select.append("     ) obj ");
      select.append("ORDER BY ");
      select.append("obj._title_" + language + " COLLATE LOCALIZED");
    }
    return executeMapObjectSelect(db, select.toString());
  }

  /**
   * Grąžina vartotojo mėgstamus objektus, aktyvius išrinktoje kalboje
   */
  public static ArrayList<MapObjectBean> getFavoriteObjects(SQLiteDatabase db, boolean calculateRange) {

    String language = TheGlobals.language.name();
    StringBuilder select = new StringBuilder();
    // Same range rule as getObjects: calculateRange false or a negative stored coordinate yields
    // -1 for every range.
    if (!calculateRange || TheGlobals.LOC_LON < 0 || TheGlobals.LOC_LAT < 0) {
      // --- SQL `SELECT` operatoriaus užklausa be atstumo iki objekto skaičiavimo
      select.append("SELECT DISTINCT ");
      select.append("(select max(ioc._category_id) FROM objects_categories ioc WHERE ioc._object_id = o._id ) _category_id, ");
      select.append("-1 _range, ");
      select.append("o.* ");
      select.append("FROM ");
      // Joining user_favorites limits results to favorited objects; as in the other object
      // queries, a favorite with no objects_categories row is left out.
      select.append("user_favorites uf, ");
      select.append("objects_categories oc, ");
      select.append("objects o ");
      select.append("WHERE ");
      select.append("uf._object_id = o._id ");
      select.append("and oc._object_id = o._id ");
      select.append("and o._active_" + language + "=1 ");
      select.append("ORDER BY ");
      select.append("o._title_" + language + " COLLATE LOCALIZED");
    } else {
      // --- SQL `SELECT` operatoriaus užklausa su atstumo iki objekto skaičiavimo
      select.append("SELECT DISTINCT ");
      select.append("  (select max(ioc._category_id) FROM objects_categories ioc WHERE ioc._object_id = obj._id ) _category_id, ");
      select.append("  (_dlat * _dlat + _dlon * _dlon) as _range, ");
      select.append("  obj.* ");
      select.append("FROM (SELECT ");
      select.append("        o.*, ");
      select.append("       111200 * (o._latitude - " + String.valueOf(TheGlobals.LOC_LAT)
          + ") _dlat, ");
      select.append("       64200 * (o._longitude - " + String.valueOf(TheGlobals.LOC_LON)
          + ") _dlon ");
      select.append("      FROM ");
      select.append("        user_favorites uf, ");
      select.append("        objects_categories oc, ");
      select.append("        objects o ");
      select.append("      WHERE ");
      select.append("        uf._object_id = o._id ");
      select.append("        and oc._object_id = o._id ");
      select.append("        and o._active_" + language + "=1 ");
      select.append("     ) obj ");
      select.append("ORDER BY ");
      select.append("obj._title_" + language + " COLLATE LOCALIZED");
    }
    return executeMapObjectSelect(db, select.toString());
  }

  /**
   * Pagrindinis egzekucijos metodas, kuriame apjungti visi galimi bendri veiksmai
   */
  private static ArrayList<MapObjectBean> executeMapObjectSelect(SQLiteDatabase db, String select) {
    ArrayList<MapObjectBean> objectList = new ArrayList<MapObjectBean>();
    Cursor c = null;
    try {
      c = db.rawQuery(select, null);

      // Index layout: slot 0 holds _category_id, slot 1 holds _range, and the slots from 2 onward
      // hold ObjectTable.TABLE_COLUMNS in order, so reading starts with colNr at 2.
      int[] columnIndexes = new int[ObjectTable.TABLE_COLUMNS.length + 2];
      columnIndexes[0] = c.getColumnIndexOrThrow("_category_id");
      columnIndexes[1] = c.getColumnIndexOrThrow("_range");
      for (int i = 0; i < columnIndexes.length - 2; i++) {
        columnIndexes[i + 2] = c.getColumnIndexOrThrow(ObjectTable.TABLE_COLUMNS[i]);
      }
      if (c.moveToFirst()) {
        do {
          int colNr = 2;

          // _range stulpelyje saugomas atstumo kvadratas (arba -1, kai atstumas neskaičiuojamas)
          float rangeF = c.getFloat(columnIndexes[1]);
          // A non-negative square is square-rooted and truncated, while the -1 marker passes
          // through unchanged. Example: 16487.08 gives 128.4, stored as 128.
          int range = rangeF >= 0 ? (int) Math.sqrt(rangeF) : (int) rangeF;

          // These reads assume TABLE_COLUMNS lists the object columns in exactly this order, from
          // the id through the two active flags.
          int objectId = c.getInt(columnIndexes[colNr++]);
          String titleLt = c.getString(columnIndexes[colNr++]);
          String titleEn = c.getString(columnIndexes[colNr++]);
          String descriptionLt = c.getString(columnIndexes[colNr++]);
          String descriptionEn = c.getString(columnIndexes[colNr++]);
          String addressLt = c.getString(columnIndexes[colNr++]);
          String addressEn = c.getString(columnIndexes[colNr++]);
          String phone = c.getString(columnIndexes[colNr++]);
          String email = c.getString(columnIndexes[colNr++]);
          String url = c.getString(columnIndexes[colNr++]);
          String urlInnerLt = c.getString(columnIndexes[colNr++]);
          String urlInnerEn = c.getString(columnIndexes[colNr++]);
          String workingHoursLt = c.getString(columnIndexes[colNr++]);
          String workingHoursEn = c.getString(columnIndexes[colNr++]);
          float longitude = c.getFloat(columnIndexes[colNr++]);
          float latitude = c.getFloat(columnIndexes[colNr++]);
          int activeLt = c.getInt(columnIndexes[colNr++]);
          int activeEn = c.getInt(columnIndexes[colNr++]);
          int categoryId = c.getInt(columnIndexes[0]);

          MapObjectBean data = new MapObjectBean(objectId, titleLt, titleEn, descriptionLt, descriptionEn,
              addressLt, addressEn, phone, email, url, urlInnerLt, urlInnerEn, workingHoursLt,
              workingHoursEn, longitude, latitude, activeLt, activeEn, categoryId, range);
          objectList.add(data);
        } while (c.moveToNext());
      }
    } finally {
      DbCommons.closeCursor(c);
    }
    return objectList;
  }
}
