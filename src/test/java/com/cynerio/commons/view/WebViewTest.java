/*
 * Starts a Spring context from test-context.xml once for the class. The tests check views that
 * write to mock servlet responses: JsonView, StringUtil.callback, PagingHelper and
 * ExcelWebFactory. JSON output is compared as exact text. The Excel download is parsed back with
 * HSSFWorkbook.
 */
package com.cynerio.commons.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.report.ExcelManagerTest.Member;
import com.cynerio.commons.report.ExcelWebFactory;
import com.cynerio.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Web views: JSON and text callbacks, paging and the Excel download.
 */
class WebViewTest {

    /**
     * Shared by every test: created in start before the first test and closed in stop after the
     * last.
     */
    private static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("context/test-context.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void jsonViewWritesJsonWithContentType() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", "ok");
        data.put("user", new Member("김", 31));

        // The map keeps insertion order, while the bean's properties come out sorted, age before
        // name. The response declares JSON with a UTF-8 encoding.
        JsonView.callback(data, response);

        assertTrue(response.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("UTF-8", response.getCharacterEncoding());
        assertEquals("{\"result\":\"ok\",\"user\":{\"age\":31,\"name\":\"김\"}}", response.getContentAsString());

        response = new MockHttpServletResponse();
        // The trailing arguments give the encoding and the property names to omit, so age is
        // dropped.
        JsonView.callback(new Member("lee", 40), response, "UTF-8", "age");
        assertEquals("{\"name\":\"lee\"}", response.getContentAsString());
    }

    @Test
    void stringCallbackWritesEachLine() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Each line is written followed by the platform line separator, including the last line.
        StringUtil.callback("first\nsecond", response);
        String nl = System.lineSeparator();
        assertEquals("first" + nl + "second" + nl, response.getContentAsString());
    }

    @Test
    void pagingHelperReadsPageFromRequestAndBuildsHtml() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/app");
        request.addParameter("pageNo", "3");
        request.addParameter("pagingRow", "20");
        PagingHelper paging = new PagingHelper(request);
        paging.setTotalSize(95);

        assertEquals(3, paging.getCurrentPage());
        assertEquals(5, paging.getTotalPage());
        assertEquals(41, paging.getStartRow());
        assertEquals(60, paging.getEndRow());
        assertEquals(55, paging.getStartRowDesc());
        String html = paging.getHtml();
        assertTrue(html.contains("<strong>3</strong>"));
        assertTrue(html.contains("js_gotoPage('mainForm',1,95)\" title=\"처음으로\"><img src=\"/app/img/first.gif\"/>"));
        assertTrue(html.contains("js_gotoPage('mainForm',5,95)\" title=\"끝으로\"><img src=\"/app/img/end.gif\"/>"));

        // Without pagingRow, the row count falls back to 10, which the assert attributes to the
        // paging.row property. That gives 10 pages, so page 12 is clamped to 10. The end row is
        // the total, 95, not 100.
        request.setParameter("pageNo", "12");
        request.removeParameter("pagingRow");
        paging = new PagingHelper(request);
        paging.setTotalSize(95);
        assertEquals(10, paging.getRowNo(), "paging.row property");
        assertEquals(10, paging.getCurrentPage(), "past the last page");
        assertEquals(95, paging.getEndRow());

        // In the javascript: link, the % of "f%27x" becomes %25, so the escape cannot decode into
        // a quote.
        request.setParameter("formName", "f%27x");
        paging = new PagingHelper(request);
        paging.setTotalSize(95);
        assertTrue(paging.getHtml().contains("js_gotoPage('f%2527x',1,95)"), "% is kept out of the javascript: link");
    }

    @Test
    void excelWebFactoryWritesTitleHeaderAndRows() throws Exception {
        // Title and header strings split on ';'. The two title parts land in rows 0 and 1, the
        // header in row 3 and the data from row 4. "name;age" names the bean properties, and
        // "4000;" sets only column 0's width. The first argument names both the sheet and the
        // download file.
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelWebFactory.createExcel("users", "User list;2026", "Name;Age", "name;age", "4000;",
                Arrays.asList(new Member("kim", 31), new Member("lee", 40)), response);

        assertTrue(response.getHeader("Content-Disposition").contains("filename=users.xls"));
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            HSSFSheet sheet = wb.getSheet("users");
            assertEquals("User list", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("2026", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Age", sheet.getRow(3).getCell(1).getStringCellValue());
            assertEquals("kim", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals(40.0, sheet.getRow(5).getCell(1).getNumericCellValue());
            assertEquals(4000, sheet.getColumnWidth(0));
        }
    }
}
