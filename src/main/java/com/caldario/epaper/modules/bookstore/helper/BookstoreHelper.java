package com.caldario.epaper.modules.bookstore.helper;

/**
 * Helper of the bookstore screens. The homework page creates one while binding its views and
 * keeps no reference to it; it has no state.
 */
public class BookstoreHelper {
}
