/*
 * Bit flag constants for cell styles; each uses its own bit, so they can be OR-ed together.
 */
package com.cynerio.commons.report.constants;

public class CellStyleType {
	public final static int CELL_ALIGN = 0x01;
	public final static int CELL_BORDER = 0x02;
}
