package com.belmevex.ui.displayitem;

import java.util.ArrayList;

/**
 * The groups a list shows, in order.
 */
public class DisplayItems extends ArrayList<DisplayItem> {
}
