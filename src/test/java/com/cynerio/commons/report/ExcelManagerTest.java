/*
 * Builds an .xls through ExcelManager's instance API: titles, a header, column widths, per-column
 * types, alignment and borders, a drawn border box and a bean-driven sheet. The result is
 * serialized to bytes and reopened with HSSFWorkbook, so the checks see the written file rather
 * than in-memory objects. Trailing sheet-name arguments send output to the "users", "single" and
 * "vo" sheets. Member is the row bean, also used by ExcelFactoryTest and WebViewTest, and its
 * values are read through its getters by property name.
 */
package com.cynerio.commons.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

/**
 * Excel reports: an .xls built with ExcelManager and read back with POI.
 */
public class ExcelManagerTest {

    /** A report row bean. */
    public static class Member {
        /**
         * Both fields are final and exposed only through getters. age may be null, and
         * setDataForVO writes that as an empty string cell.
         */
        private final String name;
        private final Integer age;

        public Member(String name, Integer age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }

        public Integer getAge() {
            return age;
        }
    }

    @Test
    void buildsTitleHeaderTypedDataBordersAndSeveralSheets() throws Exception {
        ExcelManager excel = ExcelManager.newWriteInstance("users");
        // A span of 3 merges A1:C1 on the users sheet. The four-argument form with span 1 writes
        // its title to the "single" sheet.
        excel.setTitle(0, "사용자 목록", 3);
        excel.setTitle(0, "한 칸", 1, "single");
        excel.setHeader(1, Arrays.asList("Name", "Age", "Active"));
        // Only two widths are given for three columns. Column 0 gets 5000 in POI width units of
        // 1/256 of a character.
        excel.setCellWidth(new int[] { 5000, 2000 });
        // The column types coerce values. Integer 31 and the string "40.5" both become numbers,
        // and "TRUE" and "no" become the booleans true and false.
        excel.setDataCellType(new CellType[] { CellType.STRING, CellType.NUMERIC, CellType.BOOLEAN });
        // Only two alignments are given, so column 2 keeps GENERAL alignment, as asserted below.
        excel.setDataCellAlign(new HorizontalAlignment[] { HorizontalAlignment.LEFT, HorizontalAlignment.RIGHT });
        // The asserts show that this yields a DOTTED left border and a THIN bottom border on data
        // cells.
        excel.setDataCellBorder(BorderStyle.THIN, BorderStyle.THIN, BorderStyle.DOTTED, BorderStyle.DOTTED);
        List<List<? extends Object>> rows = Arrays.asList(Arrays.asList("kim", 31, "TRUE"), Arrays.asList("lee", "40.5", "no"));
        excel.setData(2, rows, "users");
        // Draws a box over rows 5 to 6 and columns 0 to 1. The top of row 5 is THICK, the bottom
        // of row 6 is DOUBLE, the right of column 1 is DASHED and the left of column 0 is MEDIUM.
        // Inner edges of these new cells keep the data border, so the bottom of (5,0) is THIN.
        excel.drawBorder(5, 0, 2, 2, BorderStyle.THICK, BorderStyle.DOUBLE, BorderStyle.DASHED, BorderStyle.MEDIUM);
        // Bean rows start at row 0 of the "vo" sheet, with columns in the order of the property
        // array.
        excel.setDataForVO(0, new String[] { "name", "age" }, Arrays.asList(new Member("park", 22), new Member("choi", null)), "vo");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing to bytes and reading them back checks the serialized workbook, not just POI's
        // in-memory state.
        excel.write(out);
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            HSSFSheet users = wb.getSheet("users");
            assertEquals("사용자 목록", users.getRow(0).getCell(0).getStringCellValue());
            CellRangeAddress merged = users.getMergedRegion(0);
            assertEquals("A1:C1", merged.formatAsString());
            assertEquals("한 칸", wb.getSheet("single").getRow(0).getCell(0).getStringCellValue());
            assertEquals("Active", users.getRow(1).getCell(2).getStringCellValue());
            assertEquals(5000, users.getColumnWidth(0));

            HSSFCell age = users.getRow(2).getCell(1);
            assertEquals(31.0, age.getNumericCellValue());
            assertEquals(HorizontalAlignment.RIGHT, age.getCellStyle().getAlignment());
            assertEquals(BorderStyle.DOTTED, age.getCellStyle().getBorderLeft());
            assertEquals(40.5, users.getRow(3).getCell(1).getNumericCellValue());
            assertTrue(users.getRow(2).getCell(2).getBooleanCellValue());
            assertEquals(false, users.getRow(3).getCell(2).getBooleanCellValue());
            assertEquals(HorizontalAlignment.GENERAL, users.getRow(2).getCell(2).getCellStyle().getAlignment());

            assertEquals(BorderStyle.THICK, users.getRow(5).getCell(0).getCellStyle().getBorderTop());
            assertEquals(BorderStyle.MEDIUM, users.getRow(6).getCell(0).getCellStyle().getBorderLeft());
            assertEquals(BorderStyle.DOUBLE, users.getRow(6).getCell(1).getCellStyle().getBorderBottom());
            assertEquals(BorderStyle.DASHED, users.getRow(5).getCell(1).getCellStyle().getBorderRight());
            assertEquals(BorderStyle.THIN, users.getRow(5).getCell(0).getCellStyle().getBorderBottom(), "new cells take the data borders");

            HSSFSheet vo = wb.getSheet("vo");
            assertEquals("park", vo.getRow(0).getCell(0).getStringCellValue());
            assertEquals(22.0, vo.getRow(0).getCell(1).getNumericCellValue());
            assertEquals("", vo.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
