/*
 * Supplies the full Item list and looks up an HslConverter by subtitle id.
 */
package app.callback;

import core.HslConverter;

import items.Item;

import java.util.List;

public interface ItemProvider {

    List<Item> getItems();

    HslConverter getItem(String subtitleId);
}
