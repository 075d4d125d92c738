/*
 * Fills and formats Apache POI sheets, typically a template already holding styles, formulas,
 * names and charts. getRow and getCell create a missing row or cell, so the writers never get null
 * for a target position, and the private setCellValue picks the value type that every writer
 * stores. writeDataToSheet reads bean properties named in nameList, one list element per row. It
 * can take each column's style from the start row before writing and re-apply every formula
 * afterwards. The other helpers write a list along one direction, copy cells sideways, build
 * absolute range references for named ranges, set formulas and drop extra series from a line
 * chart.
 */
package com.cynerio.commons.report;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;

public class ExcelFactory {

	private static final Logger logger = LogManager.getLogger(ExcelFactory.class);
	/**
	 * Point size shared by the title and header fonts.
	 */
	private static final short FONT_SIZE = 10;

	/* title cell style */
	public static HSSFCellStyle setTitleStyle(HSSFWorkbook wb, HSSFRow row) {
		// Each call adds a new font and a new cell style to the workbook; the returned style can
		// be reused instead of calling again.
		HSSFFont font = wb.createFont();
		font.setFontName("HY견고딕");
		font.setFontHeightInPoints(FONT_SIZE);

		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);
		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setWrapText(true);

		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderLeft(BorderStyle.DOTTED);
		cellStyle.setLeftBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderRight(BorderStyle.DOTTED);
		cellStyle.setRightBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setTopBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());

		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		cellStyle.setVerticalAlignment(VerticalAlignment.TOP);

		// Only cells that already exist in the row are styled, because the cell iterator skips
		// undefined cells, so create the title cells before calling.
		Iterator<Cell> cellItr = row.cellIterator();
		Cell exCell;
		while (cellItr.hasNext()) {
			exCell = cellItr.next();
			exCell.setCellStyle(cellStyle);
		}

		return cellStyle;
	}

	/* Col Header cell style */
	public static HSSFCellStyle setHeaderStyle(HSSFWorkbook wb, HSSFRow row) {
		// Same grey fill and borders as the title style, but centred and without text wrapping;
		// each call adds another font and style.
		HSSFFont font = wb.createFont();
		font.setFontName("맑은 고딕");
		font.setFontHeightInPoints(FONT_SIZE);

		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);
		cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderLeft(BorderStyle.DOTTED);
		cellStyle.setLeftBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderRight(BorderStyle.DOTTED);
		cellStyle.setRightBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setTopBorderColor(HSSFColor.HSSFColorPredefined.GREY_80_PERCENT.getIndex());
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Iterator<Cell> cellItr = row.cellIterator();
		Cell exCell;
		while (cellItr.hasNext()) {
			exCell = cellItr.next();
			exCell.setCellStyle(cellStyle);
		}

		return cellStyle;
	}

	public static void writeDataToSheet(Sheet sheet, 
			List<? extends Object> dataList, 
			List<String> nameList,
			int startRow, 
			int startCol) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {		
		// Defaults to copying the start row's styles and re-applying formulas.
		writeDataToSheet(sheet, dataList, nameList, startRow, startCol, true, true);
	}
	
	public static void writeDataToSheet(Sheet sheet, 
										List<? extends Object> dataList, 
										List<String> nameList,
										int startRow, 
										int startCol, 
										boolean isReloadFormula,
										boolean isCopyCellStyle) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		
		Iterator<? extends Object> objItr = dataList.iterator();

		Row row;
		Cell cell;
		Object obj;
		int rIdx = startRow;
		int cIdx;
		
		// Styles are captured before the loop overwrites the start row, so that row acts as the
		// template for every data row; e.g. startCol 2 with three names takes the styles of
		// columns 2, 3 and 4, read back by index cIdx - startCol (0..2).
		List<CellStyle> cellStyleList = null;		
		if (isCopyCellStyle) {
			cellStyleList = getCellStyleList(sheet, startRow, startCol, nameList.size());
		}		

		Iterator<String> colItr;
		String fieldNm;
		Object data;
		while (objItr.hasNext()) {
			row = getRow(sheet, rIdx);
			colItr = nameList.iterator();
			cIdx = startCol;

			obj = objItr.next();				
			while (colItr.hasNext()) {
				cell = getCell(row, cIdx);
				fieldNm = colItr.next();
				// A null list element leaves its whole row blank; otherwise the value comes from
				// the bean property with this name, and any reflection failure propagates out of
				// the method.
				data = (obj == null) ? null : PropertyUtils.getProperty(obj, fieldNm);
				if (isCopyCellStyle) {
					cell.setCellStyle(cellStyleList.get(cIdx - startCol));
				}				
				setCellValue(cell, data);
				cIdx++;
			}
			// Rows follow each other from startRow, one per element, overwriting whatever the
			// cells held.
			rIdx++;
		}

		if (isReloadFormula) {
			// Runs only after every value is written, so every formula on the sheet is set again
			// over the filled data.
			reloadFormula(sheet);
		}
	}

	/**
	 * 지정된 row에 있는 cell들을 colSize개수 만큼 List로 변환
	 * 
	 * @param sheet
	 * @param rowIndex
	 * @param colIndex
	 * @param colSize
	 * @return
	 */
	private static List<CellStyle> getCellStyleList(Sheet sheet, int rowIndex, int colIndex, int colSize) {
		// Missing cells in the template row are created, so they contribute the style a new cell
		// gets.
		final Row row = getRow(sheet, rowIndex);

		final List<CellStyle> cellStyleList = new ArrayList<CellStyle>();
		int end = colIndex + colSize;
		for (int i = colIndex; i < end; i++) {
			Cell cell = getCell(row, i);
			cellStyleList.add(cell.getCellStyle());
		}

		return cellStyleList;
	}

	/**
	 * data type에 따라 적절한 cell value setting
	 * @param cell
	 *            대상 cell 객체
	 * @param data
	 *            Object
	 */
	private static void setCellValue(Cell cell, Object data) {
		if (data == null) {
			// Null data clears the cell instead of writing text.
			cell.setBlank();
			return;
		}

		// Only values whose direct superclass is Number (such as Integer, Long, Double or
		// BigDecimal) are stored as numbers, parsed from toString; e.g. Integer 7 gives "7" and
		// then 7.0.
		Class<?> superCls = data.getClass().getSuperclass();
		if (superCls.equals(Number.class)) {
			cell.setCellValue(Double.valueOf(data.toString()));
		} else if (data instanceof Date) {
			cell.setCellValue((Date) data);
		} else if (data instanceof Boolean) {
			cell.setCellValue((Boolean) data);
		} else {
			// Any other type is stored as its string form.
			cell.setCellValue(String.valueOf(data));
		}
	}


	public static void setCellValue(Sheet sheet, int rowIndex, int colIndex, Object data) {
		Row row = getRow(sheet, rowIndex);
		Cell cell = getCell(row, colIndex);
		setCellValue(cell, data);
	}


	/**
	 * 수식 재장착
	 * 
	 * @param sheet
	 *            sheet 객체
	 */
	public static void reloadFormula(Sheet sheet) {

		Row exRow;
		Cell exCell;

		Iterator<Row> itr = sheet.rowIterator();

		while (itr.hasNext()) {
			exRow = itr.next();
			Iterator<Cell> cellItr = exRow.cellIterator();

			while (cellItr.hasNext()) {
				exCell = cellItr.next();
				// Every existing formula cell on the sheet, not just the written area, gets its
				// own formula text set again.
				if (CellType.FORMULA == exCell.getCellTypeEnum()) {
					exCell.setCellFormula(exCell.getCellFormula());
				}
			}
		}
	}

	/**
	 * Java List to Workbook Cell
	 * 
	 * @param sheet
	 * @param startRow
	 * @param startCol
	 * @param option
	 * @param list
	 */
	public static void setListValue(Sheet sheet, int startRow, int startCol, int option, List<? extends Object> list) {
		setListValue(sheet, startRow, startCol, option, list, false);
	}
	
	public static void setListValue(Sheet sheet, int startRow, int startCol, int option, List<? extends Object> list, boolean copyStyle) {
		// option 1 moves up, 2 right and 3 down, and any other value moves left; e.g. start (5, 2)
		// with option 2 and three items writes (5, 2), (5, 3) and (5, 4).
		int colInc = 0;
		int rowInc = 0;
		switch (option) {
		case 1: // up increase
			rowInc = -1;
			break;
		case 2: // right increase
			colInc = 1;
			break;
		case 3: // down increase
			rowInc = 1;
			break;
		default: // left increase
			colInc = -1;
		}
		
		CellStyle cellStyle = null;
		if (copyStyle) {
			// Reads the start row and cell without creating them, so with copyStyle they must
			// already exist; their style is applied to every written cell.
			Row row = sheet.getRow(startRow);
			Cell cell = row.getCell(startCol);
			cellStyle = cell.getCellStyle();			
		}

		Iterator<?> itr = list.iterator();
		Object data;
		int rowIndex = startRow;
		int colIndex = startCol;

		while (itr.hasNext()) {
			data = itr.next();

			Row row = getRow(sheet, rowIndex);
			Cell cell = getCell(row, colIndex);
			if (copyStyle) {
				cell.setCellStyle(cellStyle);
			}
			setCellValue(cell, data);

			rowIndex += rowInc;
			colIndex += colInc;
		}
	}

	/**
	 * index based coordinate를 Excel Coordinate로 변환
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @return
	 */
	public static String convertToCoord(int rowIndex, int colIndex) {
		// Turns 0-based indices into an A1 reference; e.g. (0, 0) gives "A1" and (4, 27) gives
		// "AB5".
		rowIndex++; // 0 to 1 start
		final String colChar = CellReference.convertNumToColString(colIndex);
		return colChar + rowIndex;
	}

	/**
	 * 지정된 컬럼 index에 해당하는 Cell 객체가 없을 경우 새로 생성하여 return
	 * 
	 * @param row
	 * @param cellIndex
	 * @return
	 */
	public static Cell getCell(Row row, int cellIndex) {
		// Returns the existing cell when present, so its style and value stay until the caller
		// changes them.
		Cell cell = row.getCell(cellIndex);

		if (cell == null) {
			cell = row.createCell(cellIndex);
		}

		return cell;
	}

	/**
	 * 지정된 Row Index에 해당하는 Row 객체가 없을 경우 새로 생성하여 return
	 * 
	 * @param sheet
	 * @param rowIndex
	 * @return
	 */
	public static Row getRow(Sheet sheet, int rowIndex) {
		// Creates the row only when the sheet has none at that index.
		Row row = sheet.getRow(rowIndex);

		if (row == null) {
			row = sheet.createRow(rowIndex);
		}

		return row;
	}

	/**
	 * 지정된 범위의 cell들을 복사 colIndex에서 colLength개수
	 * 복사된 cell들을 merge : mergeCell=true
	 * 
	 * @param sheet
	 * @param rowIndex
	 * @param colIndex
	 * @param colLength
	 * @param mergeCell
	 */
	public static void copyCells(Sheet sheet, int rowIndex, int colIndex, int colLength, boolean mergeCell) {
		// The source row is read without creation, so it and each source cell must exist.
		Row row = sheet.getRow(rowIndex);

		int colEnd = colIndex + colLength;
		// Copies go right after the source block; e.g. colIndex 2 and colLength 3 copy columns 2
		// to 4 into 5 to 7.
		int newIndex = colIndex + colLength;

		for (int i = colIndex; i < colEnd; i++) {
			Cell sourceCell = row.getCell(i);
			Cell targetCell = getCell(row, newIndex);

			copyAttribToCell(sourceCell, targetCell);
			newIndex++;
		}

		if (mergeCell) {
			// After the loop newIndex is one past the last copy (8 in the example), so the merge
			// spans 5 to 7: the copies only, not the source cells.
			sheet.addMergedRegion(
					new CellRangeAddress(rowIndex, rowIndex, newIndex - colLength, newIndex - 1));
		}
	}

	private static void copyAttribToCell(Cell sourceCell, Cell targetCell) {
		targetCell.setCellStyle(sourceCell.getCellStyle());
		// A formula cell is copied as its cached value, since setCellType(FORMULA) is refused.
		CellType cellType = sourceCell.getCellTypeEnum();
		targetCell.setCellType(cellType == CellType.FORMULA ? sourceCell.getCachedFormulaResultTypeEnum() : cellType);

		// The value passes through getCellValue and setCellValue, so numbers return as Double and
		// stay numeric, while a blank source becomes an empty string rather than a blank cell.
		Object cellValue = getCellValue(sourceCell);
		setCellValue(targetCell, cellValue);
	}

	private static Object getCellValue(Cell cell) {
		CellType cellType = cell.getCellTypeEnum();

		// A formula cell is read by the type of its cached result, so its value is copied instead
		// of its formula.
		if (CellType.FORMULA.compareTo(cellType) == 0) {
			cellType = cell.getCachedFormulaResultTypeEnum();
		}

		switch (cellType) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			return cell.getNumericCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case BLANK:
			// Blank cells read as an empty string, not null.
			return "";
		default:
			return cell.getStringCellValue();
		}
	}

	public static String getRangeString(Sheet sheet, 
										int rowStart, 
										int rowSize, 
										int colStart, 
										int colSize) {		

		// Builds an absolute, sheet-qualified range from 0-based starts; e.g. rowStart 2, rowSize
		// 3, colStart 1, colSize 2 give "'Sheet1'!$B$3:$C$5" on a sheet named Sheet1, since rowEnd
		// is 5 and rowStart becomes 3.
		int colEnd = (colStart + colSize) -1;
		String colStartChar = CellReference.convertNumToColString(colStart);
		String colEndChar = CellReference.convertNumToColString(colEnd);		
		int rowEnd = rowStart + rowSize;
		rowStart++;

		return "'" + sheet.getSheetName() + "'!$"
				+ colStartChar + "$"
				+ rowStart + ":$"
				+ colEndChar + "$"
				+ rowEnd;
	}	
	
	public static void setCellFormula(Sheet sheet, 
										int rowIndex, 
										int colIndex, 										
										String formula, 
										CellStyle cellStyle) {

		Row row = getRow(sheet, rowIndex);
		Cell targetCell = getCell(row, colIndex);
		// A null style keeps the cell's current style, which the four-argument overload relies on.
		if (cellStyle != null) {
			targetCell.setCellStyle(cellStyle);
		}
		targetCell.setCellFormula(formula);
	}
	
	public static void setCellFormula(Sheet sheet, 
									  int rowIndex, 
									  int colIndex, 									  
									  String formula) {
		setCellFormula(sheet, rowIndex, colIndex, formula, null);
	}




	/**
	 * Name Range 지정
	 * 
	 * @param wb
	 * @param sheet
	 * @param name
	 * @param rowStart
	 * @param rowSize
	 * @param colStart
	 * @param colSize
	 */
	public static void setNameRange(Workbook wb, 
									Sheet sheet, 
									String name, 
									int rowStart, 
									int rowSize,
									int colStart, 
									int colSize) {

		// The name must already be defined in the workbook; only its reference is replaced.
		Name rangeCell = wb.getName(name);
		String reference = getRangeString(sheet, rowStart, rowSize, colStart, colSize);
		rangeCell.setRefersToFormula(reference);
	}

	/**
	 * @param sheet
	 */
	public static void setXSSFLineAxisSize(XSSFSheet sheet, int chartIndex, int axisSize) {
		// -- chart drawing object
		XSSFDrawing drawing = sheet.createDrawingPatriarch();
		// -- chart list
		List<XSSFChart> chartList = drawing.getCharts();
		// Proceeds only when chartIndex is below the number of charts on the sheet.
		if ((chartList != null) && ((chartList.size() - 1) >= chartIndex)) {
			XSSFChart chart = chartList.get(chartIndex);
			// -- CTChart (xmlobjects chart element)
			CTChart ctChart = chart.getCTChart();
			CTPlotArea area = ctChart.getPlotArea();
			// Only the first line chart in the plot area is trimmed.
			CTLineChart lineChart = area.getLineChartArray(0);
			List<CTLineSer> serList = lineChart.getSerList(); // line series list

			// When axisSize is at least the series count the loop does not run and nothing is
			// removed.
			int serSize = serList.size();
			for (int i = axisSize; i < serSize; i++) {
				// if axis size is 2, series index 2,3,4 will be deleted.(serSize 5->2)
				lineChart.removeSer(axisSize);
			}
		} else {
			// Reports the chart count found instead of failing when the index is out of range.
			logger.warn("chart does not exist.(chart size:" + ((chartList == null) ? 0 : chartList.size()) + ")");
		}
	}
}
