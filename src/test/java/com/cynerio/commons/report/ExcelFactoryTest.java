/*
 * Exercises ExcelFactory's static helpers on in-memory POI workbooks. They fill a styled template
 * row from beans, place lists in four directions, build A1 coordinates, range strings and named
 * ranges, copy cells, and trim line-chart series. Each test builds its own workbook in
 * try-with-resources and calls the factory directly. It then reads cells, styles, merged regions
 * or the chart XML back to check the effect. ExcelManagerTest.Member supplies the row objects,
 * whose values are read by the property names passed in.
 */
package com.cynerio.commons.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Excel reports: ExcelFactory on template sheets and a line chart.
 */
class ExcelFactoryTest {

    /**
     * writeDataToSheet maps "name" and "age" from each bean to columns 0 and 1, starting at
     * template row 1. The row after the template takes the template's cell styles, so the numeric
     * style set on column B shows up on row 2.
     */
    @Test
    void writeDataToSheetFillsTemplateRowsWithItsStylesAndReloadsFormulas() throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Data");
            Row template = sheet.createRow(1);
            template.createCell(0).setCellStyle(wb.createCellStyle());
            CellStyle number = wb.createCellStyle();
            number.setDataFormat((short) 3);
            template.createCell(1).setCellStyle(number);
            // The formula in row 9 sums B2:B4, which are rows 1 to 3. After the data is written,
            // evaluation gives 31 + 40 + a blank = 71.
            ExcelFactory.setCellFormula(sheet, 9, 1, "SUM(B2:B4)");

            // The third list entry is null, and it leaves a blank cell in column 0 of row 3, as
            // checked below.
            ExcelFactory.writeDataToSheet(sheet, Arrays.asList(new ExcelManagerTest.Member("kim", 31),
                    new ExcelManagerTest.Member("lee", 40), null), Arrays.asList("name", "age"), 1, 0);

            assertEquals("lee", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(40.0, sheet.getRow(2).getCell(1).getNumericCellValue());
            assertEquals(number.getIndex(), sheet.getRow(2).getCell(1).getCellStyle().getIndex());
            assertEquals(CellType.BLANK, sheet.getRow(3).getCell(0).getCellTypeEnum());
            assertEquals(71.0, wb.getCreationHelper().createFormulaEvaluator()
                    .evaluate(sheet.getRow(9).getCell(1)).getNumberValue());
        }
    }

    @Test
    void listValuesCoordinatesRangesNamesAndCopiedCells() throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Data");
            // The fourth argument picks the direction, as the asserts show. 2 writes rightward
            // from (0,0). 3 writes downward from (1,0). 1 writes upward, so (5,5) puts "up2" at
            // (4,5). 0 writes leftward, so (5,9) puts "l2" at (5,8). The Integer 3 becomes a
            // numeric cell.
            ExcelFactory.setListValue(sheet, 0, 0, 2, Arrays.asList("a", "b", 3));
            ExcelFactory.setListValue(sheet, 1, 0, 3, Arrays.asList("down1", "down2"), false);
            ExcelFactory.setListValue(sheet, 5, 5, 1, Arrays.asList("up1", "up2"));
            ExcelFactory.setListValue(sheet, 5, 9, 0, Arrays.asList("l1", "l2"));
            assertEquals("b", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(3.0, sheet.getRow(0).getCell(2).getNumericCellValue());
            assertEquals("down2", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("up2", sheet.getRow(4).getCell(5).getStringCellValue());
            assertEquals("l2", sheet.getRow(5).getCell(8).getStringCellValue());

            // convertToCoord takes a zero-based row and column. Column 26 is the first column
            // after Z, so (9, 26) gives "AA10".
            assertEquals("C1", ExcelFactory.convertToCoord(0, 2));
            assertEquals("AA10", ExcelFactory.convertToCoord(9, 26));
            // With both starts at 0, the arguments 5 and 2 cover rows 0 to 4 and columns 0 to 1.
            // That gives $A$1:$B$5, prefixed by the quoted sheet name.
            assertEquals("'Data'!$A$1:$B$5", ExcelFactory.getRangeString(sheet, 0, 5, 0, 2));
            // The name exists before setNameRange runs, and setNameRange points it at the area.
            // Its stored formula comes back without quotes around the sheet name.
            Name name = wb.createName();
            name.setNameName("codes");
            ExcelFactory.setNameRange(wb, sheet, "codes", 0, 5, 0, 2);
            assertEquals("Data!$A$1:$B$5", wb.getName("codes").getRefersToFormula());

            // Copying from (0,0) with 2 puts "a" and "b" in columns 2 and 3, replacing the earlier
            // numeric 3. The true flag also merges the copied cells as C1:D1.
            ExcelFactory.copyCells(sheet, 0, 0, 2, true);
            assertEquals("a", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("b", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("C1:D1", sheet.getMergedRegion(0).formatAsString());

            // The formula cell is evaluated before the copy, so it holds a cached result of 3.
            // With false, column 1 receives that number, not the formula.
            ExcelFactory.setCellFormula(sheet, 7, 0, "1+2");
            wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(sheet.getRow(7).getCell(0));
            ExcelFactory.copyCells(sheet, 7, 0, 1, false);
            assertEquals(3.0, sheet.getRow(7).getCell(1).getNumericCellValue(), "a formula is copied as its value");
        }
    }

    /**
     * Four line series are plotted, and setXSSFLineAxisSize(sheet, 0, 2) leaves two of them in the
     * first line chart. The count is read from the chart's underlying CT XML.
     */
    @Test
    void lineAxisSizeTrimsChartSeries() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("Chart");
            XSSFChart chart = sheet.createDrawingPatriarch()
                    .createChart(sheet.createDrawingPatriarch().createAnchor(0, 0, 0, 0, 0, 0, 8, 15));
            XDDFChartData data = chart.createData(ChartTypes.LINE, chart.createCategoryAxis(AxisPosition.BOTTOM),
                    chart.createValueAxis(AxisPosition.LEFT));
            for (int i = 0; i < 4; i++) {
                // Every series shares the categories "x" and "y" but has a different first value.
                XDDFNumericalDataSource<Double> values = XDDFDataSourcesFactory.fromArray(new Double[] { 1.0 + i, 2.0 });
                data.addSeries(XDDFDataSourcesFactory.fromArray(new String[] { "x", "y" }), values);
            }
            chart.plot(data);

            ExcelFactory.setXSSFLineAxisSize(sheet, 0, 2);

            assertEquals(2, chart.getCTChart().getPlotArea().getLineChartArray(0).sizeOfSerArray());
        }
    }
}
