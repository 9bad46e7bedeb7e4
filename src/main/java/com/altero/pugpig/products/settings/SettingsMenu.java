/*
 * Holds the ordered entries of a settings menu together with an index by id. Every add puts the
 * item into both the list and the map, and clear empties both. Callers read items by position, by
 * id, or filtered by type.
 */
package com.altero.pugpig.products.settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMenu {

  /**
   * String constants for item ids; each value equals its field name.
   */
  public static final class Identifiers {
    public static final String account_existing_subscribers = "account_existing_subscribers";
    public static final String account_header = "account_header";
    public static final String account_inapp_purchases = "account_inapp_purchases";
    public static final String account_subtitle = "account_subtitle";
    public static final String settings_custom = "settings_custom";
    public static final String settings_customaction = "settings_customaction";
    public static final String settings_general = "settings_general";
    public static final String settings_header = "settings_header";
    public static final String settings_privacy = "settings_privacy";
    public static final String settings_subtitle = "settings_subtitle";
    public static final String settings_webcontent = "settings_webcontent";
  }

  public static class Item {
    public final String id;
    public final String content;

    public final ItemType type;
    public final Section section;

    public Item(String id, String content, ItemType type, Section section) {
      this.id = id;
      this.content = content;
      this.type = type;
      this.section = section;
    }

    @Override
    public String toString()
    {
      // ArrayAdapter shows an item's toString, so content is the text a list row displays.
      return content;
    }
  }

  enum Section {
    account,
    settings
  }

  enum ItemType {
    cell,
    header,
    subheader
  }

  @NonNull
  private final Map<String, Item> map = new HashMap<>();

  @NonNull
  private final List<Item> list = new ArrayList<>();

  public void add(Item item) {
    list.add(item);
    map.put(item.id, item);
  }

  /**
   * Inserts into the list and shifts later items; an index beyond size makes ArrayList throw
   * IndexOutOfBoundsException.
   */
  public void add(int index, Item item) {
    list.add(index, item);
    map.put(item.id, item);
  }

  /**
   * Shorthand that appends a plain clickable cell.
   */
  public void add(String id, String content, Section section) {
    add(id, content, ItemType.cell, section);
  }

  public void add(String id, String content, ItemType type, Section section) {
    add(new Item(id, content, type, section));
  }

  public void add(int index, String id, String content, ItemType type, Section section) {
    add(index, new Item(id, content, type, section));
  }

  @NonNull
  public List<Item> cells() {
    return list(ItemType.cell);
  }

  public void clear() {
    list.clear();
    map.clear();
  }

  /**
   * With size 5, get(5) returns null instead of throwing, but a negative index still throws.
   */
  public Item get(int index) {
    return list.size() > index ?  list.get(index) : null;
  }

  public Item get(String id) {
    return map.get(id);
  }

  /**
   * Returns the live backing list, not a copy. Changes made through it bypass the id map.
   */
  @NonNull
  public List<Item> list() {
    return list;
  }

  @NonNull
  public List<Item> list(ItemType type) {
    List<Item> cells = new ArrayList<>();

    for (Item i : list) {
      if (i.type.equals(type)) {
        cells.add(i);
      }
    }
    return cells;
  }

  public int size() {
    return list.size();
  }
}
