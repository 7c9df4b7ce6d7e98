/*
 * Callback receiving the group and position of a tapped row.
 */
package com.belmevex.ui.displayitemview;

public interface OnConfigSelectionListener {
	public void selected(int groupNumber, int commandPosition);
}
