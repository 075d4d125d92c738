/*
 * Builds a legacy binary Excel workbook in memory and writes it to a stream on request. Per-sheet
 * column settings (cell type, alignment, borders) live in maps keyed by sheet. setData and
 * setDataForVO read those settings once per call to build one style per column, so the settings
 * must be set before the data is written. Sheets are found by name or created on demand, and a
 * null or empty name means the first sheet. Rows and cells that already exist are reused rather
 * than replaced.
 */
package com.cynerio.commons.report;

import com.cynerio.commons.report.constants.CellStyleType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelManager {

	/**
	 * Assigned only by initWorkbook through newWriteInstance. The protected constructor leaves it
	 * null, so a subclass that builds through the constructor must assign it before calling
	 * anything else.
	 */
	protected HSSFWorkbook workBook;

	public static ExcelManager newWriteInstance() {
		return newWriteInstance(null);
	}

	/**
	 * A null or empty name creates no sheet here. The first sheet is then made lazily by
	 * getSheet(0) when it is first used.
	 */
	public static ExcelManager newWriteInstance(String sheetName) {
		ExcelManager excelMgr = new ExcelManager();
		excelMgr.initWorkbook(sheetName);
		return excelMgr;
	}

	protected ExcelManager() {
	}

	/**
	 * Entry index i applies to column i of the keyed sheet. These maps are read only while data
	 * styles are built, so a later change does not restyle cells that are already written.
	 */
	protected final Map<HSSFSheet, HorizontalAlignment[]> dataCellAlign = new HashMap<HSSFSheet, HorizontalAlignment[]>();
	protected final Map<HSSFSheet, BorderStyle[]> dataCellBorder = new HashMap<HSSFSheet, BorderStyle[]>();
	protected final Map<HSSFSheet, CellType[]> dataCellType = new HashMap<HSSFSheet, CellType[]>();

	private void initWorkbook(String sheetName) {
		workBook = new HSSFWorkbook();
		if (sheetName != null && !sheetName.isEmpty()) {
			workBook.createSheet(sheetName);
		}
	}

	public void setTitle(int rowIndex, String title, int mergeCount) {
		setTitle(rowIndex, title, mergeCount, null);
	}

	public void setTitle(int rowIndex, String title, int mergeCount, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		HSSFRow row = getRow(sheet, rowIndex);
		HSSFCellStyle cellStyle = workBook.createCellStyle();
		HSSFFont font = workBook.createFont();
		font.setBold(true);
		cellStyle.setFont(font);
		cellStyle.setWrapText(true);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setBorderBottom(BorderStyle.MEDIUM);
		cellStyle.setBorderTop(BorderStyle.MEDIUM);
		cellStyle.setBorderLeft(BorderStyle.MEDIUM);
		cellStyle.setBorderRight(BorderStyle.MEDIUM);
		// Creates mergeCount cells that share the bordered style, so the border runs along the
		// whole merged span. For example, mergeCount 3 on row 0 fills A1 to C1. mergeCount must be
		// at least 1, or cell 0 may not exist when the title is set.
		for (int i = 0; i < mergeCount; i++) {
			setCellValue(row, i, "", CellType.STRING, cellStyle);
		}
		// A region of one cell is refused, so a title of one column is not merged.
		if (mergeCount > 1) {
			sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, mergeCount - 1));
		}
		// The title goes in the first cell, which is the one a merged region displays.
		row.getCell(0).setCellValue(title);
	}

	private BorderStyle[] getDataCellBorder(HSSFSheet sheet) {
		BorderStyle[] dataCellBorder = this.dataCellBorder.get(sheet);
		// The border is applied element by element as bottom, top, left and right, so fewer than
		// four entries fall back to no border. setDataCellBorder always stores exactly four.
		if (dataCellBorder == null || dataCellBorder.length < 4) {
			return new BorderStyle[] { BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE, BorderStyle.NONE };
		}
		return dataCellBorder;
	}

	public void setDataCellType(CellType[] dataCellType) {
		setDataCellType(dataCellType, null);
	}

	public void setDataCellType(CellType[] dataCellType, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		this.dataCellType.put(sheet, dataCellType);
	}

	public void setDataCellAlign(HorizontalAlignment[] aligns) {
		setDataCellAlign(aligns, null);
	}

	public void setDataCellAlign(HorizontalAlignment[] aligns, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		this.dataCellAlign.put(sheet, aligns);
	}

	public void setHeader(int rowIndex, List<String> list) {
		setHeader(rowIndex, list, null);
	}

	public void setHeader(int rowIndex, List<String> list, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		HSSFRow row = getRow(sheet, rowIndex);
		HSSFCellStyle cellStyle = workBook.createCellStyle();
		HSSFFont font = workBook.createFont();
		font.setBold(true);
		cellStyle.setFont(font);
		cellStyle.setWrapText(true);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setBorderBottom(BorderStyle.MEDIUM);
		cellStyle.setBorderTop(BorderStyle.MEDIUM);
		cellStyle.setBorderLeft(BorderStyle.MEDIUM);
		cellStyle.setBorderRight(BorderStyle.MEDIUM);

		int cellSize = list.size();
		for (int i = 0; i < cellSize; i++) {
			String value = list.get(i);
			setCellValue(row, i, value, CellType.STRING, cellStyle);
		}
	}

	public void setCellWidth(int[] cellWidths) {
		setCellWidth(cellWidths, null);
	}

	public void setCellWidth(int[] cellWidths, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		int cellSize = cellWidths.length;
		for (int i = 0; i < cellSize; i++) {
			sheet.setColumnWidth(i, cellWidths[i]);
		}
	}

	/**
	 * Each list is one row and each element is one column, written from column 0. Per-column types
	 * and styles are sized from the first row, so no later row may be longer than the first. Empty
	 * data writes nothing, because endRow becomes firstRow - 1.
	 */
	public void setData(int firstRow, List<List<? extends Object>> data, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		int rowSize = data.size();
		int endRow = firstRow + rowSize - 1;

		HSSFCellStyle[] cellStyles = null;
		CellType[] cellTypeArr = null;

		// If the first row is empty, both arrays stay null, and any later non-empty row would then
		// hit a null array.
		if (data.size() > 0 && data.get(0).size() > 0) {
			int cellSize = data.get(0).size();
			cellTypeArr = getDataCellTypes(cellSize, sheet);
			cellStyles = getDataStyles(cellSize, sheet);
		}

		for (int i = firstRow; i <= endRow; i++) {
			HSSFRow row = getRow(sheet, i);
			List<? extends Object> rowData = data.get(i - firstRow);
			int cellSize = rowData.size();
			for (int j = 0; j < cellSize; j++) {
				setCellValue(row, j, rowData.get(j), cellTypeArr[j], cellStyles[j]);
			}
		}
	}

	/**
	 * Copies configured types up to the shorter of the two lengths and pads the rest with STRING.
	 * For example, cellSize 4 with two configured types gives the two types followed by STRING,
	 * STRING.
	 */
	private CellType[] getDataCellTypes(int cellSize, HSSFSheet sheet) {
		CellType[] cellTypes = new CellType[cellSize];
		CellType[] dataCellType = this.dataCellType.get(sheet);
		int cellTypeSize = dataCellType != null ? dataCellType.length : 0;
		int end = cellSize < cellTypeSize ? cellSize : cellTypeSize;
		for (int i = 0; i < end; i++) {
			cellTypes[i] = dataCellType[i];
		}
		for (int i = end; i < cellSize; i++) {
			cellTypes[i] = CellType.STRING;
		}
		return cellTypes;
	}

	private CellType getDataCellType(int index, HSSFSheet sheet) {
		CellType[] dataCellTypes = dataCellType.get(sheet);
		if (dataCellTypes == null || index >= dataCellTypes.length) {
			return CellType.STRING;
		}
		return dataCellTypes[index];
	}

	/**
	 * Each call adds cellSize new styles to the workbook rather than reusing earlier ones.
	 */
	private HSSFCellStyle[] getDataStyles(int cellSize, HSSFSheet sheet) {
		HSSFCellStyle[] cellStyles = new HSSFCellStyle[cellSize];
		for (int i = 0; i < cellSize; i++) {
			cellStyles[i] = workBook.createCellStyle();
		}
		BorderStyle[] borders = getDataCellBorder(sheet);
		for (int i = 0; i < cellSize; i++) {
			setCellStyle(cellStyles[i], CellStyleType.CELL_ALIGN, getDataAlign(i, sheet));
			setCellStyle(cellStyles[i], CellStyleType.CELL_BORDER, borders);
		}
		return cellStyles;
	}

	private HSSFCellStyle getDataStyle(int index, HSSFSheet sheet) {
		HSSFCellStyle cellStyle = workBook.createCellStyle();
		setDataCellStyle(index, cellStyle, sheet);
		return cellStyle;
	}

	private void setDataCellStyle(int cellIndex, HSSFCellStyle cellStyle, HSSFSheet sheet) {
		BorderStyle[] borders = getDataCellBorder(sheet);
		setCellStyle(cellStyle, CellStyleType.CELL_ALIGN, getDataAlign(cellIndex, sheet));
		setCellStyle(cellStyle, CellStyleType.CELL_BORDER, borders);
	}

	/**
	 * CELL_ALIGN expects a HorizontalAlignment. CELL_BORDER expects a four-element border array
	 * ordered bottom, top, left, right. Any other styleType does nothing.
	 */
	private void setCellStyle(HSSFCellStyle style, int styleType, Object value) {
		if (style == null)
			return;
		switch (styleType) {
		case CellStyleType.CELL_ALIGN:
			style.setAlignment((HorizontalAlignment) value);
			break;
		case CellStyleType.CELL_BORDER:
			// The array must hold at least four elements in the order bottom, top, left, right.
			BorderStyle[] bs = (BorderStyle[]) value;
			style.setBorderBottom(bs[0]);
			style.setBorderTop(bs[1]);
			style.setBorderLeft(bs[2]);
			style.setBorderRight(bs[3]);
			break;
		}
	}

	public void write(OutputStream fileOut) throws IOException {
		workBook.write(fileOut);
	}

	/**
	 * Columns with no configured alignment, or beyond the end of the configured array, get
	 * GENERAL.
	 */
	private HorizontalAlignment getDataAlign(int cellIndex, HSSFSheet sheet) {
		HorizontalAlignment[] dataCellAlign = this.dataCellAlign.get(sheet);
		if (dataCellAlign == null) {
			return HorizontalAlignment.GENERAL;
		}
		int length = dataCellAlign.length;
		if (length <= cellIndex) {
			return HorizontalAlignment.GENERAL;
		}
		return dataCellAlign[cellIndex];
	}

	/**
	 * Gets or creates the cell, sets its type and style, then converts the value by type. A null
	 * value, or one whose text is empty, always becomes an empty string. NUMERIC parses the
	 * value's text as a double, so non-numeric text throws NumberFormatException. Types other than
	 * STRING, NUMERIC and BOOLEAN set no value.
	 */
	private HSSFCell setCellValue(HSSFRow row, int index, Object value, CellType cellType, HSSFCellStyle cellStyle) {

		HSSFCell cell = row.getCell(index);
		if (cell == null) {
			cell = row.createCell(index);
		}
		cell.setCellType(cellType);
		if (cellStyle != null) {
			cell.setCellStyle(cellStyle);
		} else {
			// A null style replaces whatever style the cell had with a new default one.
			cell.setCellStyle(workBook.createCellStyle());
		}
		if (value == null || value.toString().length() == 0) {
			cell.setCellValue("");
		} else if (CellType.STRING.compareTo(cellType) == 0) {
			cell.setCellValue(String.valueOf(value));
		} else if (CellType.NUMERIC.compareTo(cellType) == 0) {
			cell.setCellValue(Double.valueOf(value.toString()));
		} else if (CellType.BOOLEAN.compareTo(cellType) == 0) {
			cell.setCellValue(Boolean.valueOf(value.toString()));
		}
		return cell;
	}

	/**
	 * A new cell gets the configured type and data style for its column. With newStyle set, an
	 * existing cell gets a private copy of its style, so that editing the style does not change
	 * other cells that share it. drawBorder depends on this copy.
	 */
	private HSSFCell getCell(HSSFRow row, int index, boolean newStyle) {
		HSSFCell cell = row.getCell(index);
		if (cell == null) {
			cell = row.createCell(index);
			CellType cellType = getDataCellType(index, row.getSheet());
			cell.setCellType(cellType);
			HSSFCellStyle style = getDataStyle(index, row.getSheet());
			cell.setCellStyle(style);
		} else if (newStyle) {
			HSSFCellStyle cellStyle = workBook.createCellStyle();
			cellStyle.cloneStyleFrom(cell.getCellStyle());
			cell.setCellStyle(cellStyle);
		}
		return cell;
	}

	private HSSFRow getRow(HSSFSheet sheet, int i) {
		HSSFRow row = sheet.getRow(i);
		if (row == null) {
			row = sheet.createRow(i);
		}
		return row;
	}

	/**
	 * Looks the sheet up by name and creates it if it is absent, so a misspelled name silently
	 * adds a new sheet.
	 */
	private HSSFSheet getSheet(String sheetName) {
		if (sheetName == null || sheetName.isEmpty()) {
			return getSheet(0);
		}
		HSSFSheet sheet = workBook.getSheet(sheetName);
		if (null == sheet) {
			sheet = workBook.createSheet(sheetName);
		}
		return sheet;
	}

	/**
	 * Creates default-named sheets up to index i. For example, an empty workbook with i = 0 gets
	 * one sheet from makeSheets(1).
	 */
	private HSSFSheet getSheet(int i) {
		int size = workBook.getNumberOfSheets();
		if (size <= i) {
			makeSheets(i + 1);
		}
		return workBook.getSheetAt(i);
	}

	private void makeSheets(int size) {
		int curSize = workBook.getNumberOfSheets();
		int remainSize = size - curSize;
		if (remainSize > 0) {
			for (int i = 0; i < remainSize; i++) {
				workBook.createSheet();
			}
		}
	}

	public void setDataCellBorder(BorderStyle bottom, BorderStyle top, BorderStyle left, BorderStyle right) {
		setDataCellBorder(bottom, top, left, right, null);
	}

	public void setDataCellBorder(BorderStyle bottom, BorderStyle top, BorderStyle left, BorderStyle right, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		this.dataCellBorder.put(sheet, new BorderStyle[] { bottom, top, left, right });
	}

	/**
	 * Ignores null or empty names and names that already exist, so calling it twice is harmless.
	 */
	public void createSheet(String sheetName) {
		if (sheetName != null && !sheetName.isEmpty() && workBook.getSheet(sheetName) == null) {
			workBook.createSheet(sheetName);
		}
	}

	public void drawBorder(int rowIndex, int cellIndex, int width, int height, BorderStyle topBorderType, BorderStyle bottomBorderType, BorderStyle rightBorderType,
			BorderStyle leftBorderType) {
		drawBorder(rowIndex, cellIndex, width, height, topBorderType, bottomBorderType, rightBorderType, leftBorderType, null);
	}

	/**
	 * Outlines a rectangle of width columns by height rows, starting at rowIndex and cellIndex.
	 * For example, row 2, cell 1, width 3, height 2 puts the top border on row 2, columns 1 to 3,
	 * the bottom on row 3, the left on column 1 and the right on column 3. A null border type
	 * skips that side.
	 */
	public void drawBorder(int rowIndex, int cellIndex, int width, int height, BorderStyle topBorderType, BorderStyle bottomBorderType, BorderStyle rightBorderType,
			BorderStyle leftBorderType, String sheetName) {

		HSSFSheet sheet = getSheet(sheetName);

		int cellEnd = cellIndex + width;
		int rowEnd = rowIndex + height;

		if (topBorderType != null) {
			HSSFRow row = getRow(sheet, rowIndex);
			for (int i = cellIndex; i < cellEnd; i++) {
				HSSFCell cell = getCell(row, i, true);
				cell.getCellStyle().setBorderTop(topBorderType);
			}
		}
		if (bottomBorderType != null) {
			HSSFRow row = getRow(sheet, rowEnd - 1);
			for (int i = cellIndex; i < cellEnd; i++) {
				HSSFCell cell = getCell(row, i, true);
				cell.getCellStyle().setBorderBottom(bottomBorderType);
			}
		}
		if (rightBorderType != null) {
			int cellEndIndex = cellEnd - 1;
			// Corner cells are touched once per side, and each pass clones the style again, so
			// borders set by earlier passes are kept.
			for (int i = rowIndex; i < rowEnd; i++) {
				HSSFRow row = getRow(sheet, i);
				HSSFCell cell = getCell(row, cellEndIndex, true);
				cell.getCellStyle().setBorderRight(rightBorderType);
			}
		}
		if (leftBorderType != null) {
			for (int i = rowIndex; i < rowEnd; i++) {
				HSSFRow row = getRow(sheet, i);
				HSSFCell cell = getCell(row, cellIndex, true);
				cell.getCellStyle().setBorderLeft(leftBorderType);
			}
		}
	}

	/**
	 * Writes one row per element, reading each listed property through its bean getter with
	 * PropertyUtils. An empty list or an empty name array writes nothing.
	 */
	public void setDataForVO(int firstRow, String[] fieldNames, List<? extends Object> list, String sheetName) {
		HSSFSheet sheet = getSheet(sheetName);
		int rowSize = list.size();
		int cellSize = fieldNames.length;
		if (rowSize==0||cellSize==0)
		{
			return;
		}
		int endRow = firstRow + rowSize - 1;

		// Column types come from the first element's property values only. A null value there, or
		// a failed read, makes that column STRING for every row.
		CellType[] cellTypeArr = getDataVOCellTypes(list.get(0),fieldNames);
		HSSFCellStyle[] cellStyles = getDataStyles(cellSize, sheet);

		for (int i = firstRow; i <= endRow; i++) {
			HSSFRow row = getRow(sheet, i);
			Object rowData = list.get(i - firstRow);
			// A null element leaves its row blank but still uses up a row index.
			if(rowData!=null)
			{
				for (int j = 0; j < cellSize; j++) {
					try {
						// When a property read fails, the stack trace is printed and only that
						// cell is skipped. The rest of the row is still written.
						setCellValue(row, j, PropertyUtils.getProperty(rowData, fieldNames[j]), cellTypeArr[j], cellStyles[j]);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private CellType[] getDataVOCellTypes(Object cellData,String[] fieldNames)
	{
		int fieldLength = fieldNames.length;
		CellType[] cellTypes = new CellType[fieldLength];
		for(int i =0;i<fieldLength;i++)
		{
			CellType cellType = CellType.STRING;
			try {
				Object value = PropertyUtils.getProperty(cellData, fieldNames[i]);
				cellType = getCellType(value);
			} catch (Exception e) {
				e.printStackTrace();
				cellType = CellType.STRING;
			}
			cellTypes[i]=cellType;
		}
		return cellTypes;
	}

	/**
	 * Only boxed Integer, Float, Double and Long map to NUMERIC. Every other type, and null, maps
	 * to STRING.
	 */
	private CellType getCellType(Object value)
	{
		if(value instanceof Integer||value instanceof Float||value instanceof Double||value instanceof Long)
		{
			return CellType.NUMERIC;
		}
		return CellType.STRING;
	}
}
