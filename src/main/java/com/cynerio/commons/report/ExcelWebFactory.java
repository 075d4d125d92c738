package com.cynerio.commons.report;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * VO(getter)를 사용하여 엑셀 다운로드
 */
public class ExcelWebFactory {

	/**
	 * Same as the full overload, with no title rows.
	 */
	public static void createExcel(String fileName, String header, String field, String colWidth, List<Object> list, HttpServletResponse res) {
		createExcel(fileName, null, header, field, colWidth, list, res);
	}

	/**
	 * 엑셀 생성
	 * @param fileName Excel 파일명
	 * @param title Excel Title (각 행 구분은 ;로 구분); 없을경우 null
	 * @param header Excel 헤더명 (각 칼럼 구분은 ;로 구분)
	 * @param field 칼럼명 (DTO나 VO에 getter로 읽어올 경우 사용, 각 칼럼 구분은 ;로 구분)
	 * @param colWidth Excel 칼럼너비 (각 칼럼 구분은 ;로 구분)
	 * @param list List 객체(vo or dto)
	 * @param res HttpServletResponse
	 */
	public static void createExcel(String fileName, String title, String header, String field, String colWidth, List<Object> list, HttpServletResponse res) {

		// fileName is used unchanged as the download name, with .xls appended, and made safe as the
		// sheet name.
		res.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		res.setContentType("application/octet-stream");
		res.setHeader("Content-Disposition", "attachment;filename=" + fileName + ".xls;");

		OutputStream os = null;

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(fileName));

		makeExcel(wb, sheet, title, header, field, colWidth, list, res);

		// Write failures are printed, not thrown to the caller.
		try {
			os = res.getOutputStream();
			wb.write(os);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * 엑셀 양식 정의
	 * @param wb HSSFWorkbook
	 * @param sheet HSSFSheet
	 * @param title Excel Title (각 행 구분은 ;로 구분)
	 * @param header Excel 헤더명 (각 칼럼 구분은 ;로 구분)
	 * @param field 칼럼명 (vo나 dto쓸때만 사용, 각 칼럼 구분은 ;로 구분)
	 * @param colWidth Excel 칼럼너비 (각 칼럼 구분은 ;로 구분)
	 * @param list List 객체(vo or dto)
	 * @param res HttpServletResponse
	 */
	private static void makeExcel(HSSFWorkbook wb, HSSFSheet sheet, String title, String header, String field, String colWidth, List<Object> list, HttpServletResponse res) {

		// Layout is title rows, then one blank row, then the header row, then data. For example,
		// title "A;B" puts titles on rows 0 and 1, the blank on row 2, the header on row 3 and
		// data from row 4.
		String[] titleArray = StringUtils.isEmpty(title) ? new String[0] : title.split(";");
		String[] headerArray = header.split(";");
		String[] columnArray = field.split(";");
		String[] widthArray = colWidth.split(";");
		int rowCnt = 0;

		HSSFRow row = null;

		// Excel 인쇄 타이틀 내용 입력
		for (int i = 0; i < titleArray.length; i++) {
			row = sheet.createRow(rowCnt++);
			row.createCell(0).setCellValue(titleArray[i]);
			ExcelFactory.setTitleStyle(wb, row); // 타이틀 스타일 모듈 호출
		}

		// Excel 타이틀 아래 공백과 해더내용 사이 공백 추가
		row = sheet.createRow(rowCnt++);
		row.createCell(0).setCellValue("");

		// Excel 해더명(data의 칼럼명) 입력
		row = sheet.createRow(rowCnt++);
		for (int i = 0; i < headerArray.length; i++) {
			// Widths are in 1/256 of a character. A missing or empty entry gets 5000.
			if (i < widthArray.length && widthArray[i].length() > 0)
				sheet.setColumnWidth(i, Integer.parseInt(widthArray[i]));
			else
				sheet.setColumnWidth(i, 5000);

			row.createCell(i).setCellValue(headerArray[i]);
		}

		// Excel 해더 스타일 적용
		ExcelFactory.setHeaderStyle(wb, row);

		// 셀 스타일(줄바꿈/워드랩 적용 등)
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setWrapText(true);
		cellStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Object voObj = null;
		Class<? extends Object> voClass = null;
		Class<? extends Object> retClass = null;
		String getMethodName = "";
		Method getMethod = null;

		// Excel 데이터 입력
		for (int j = 0; j < list.size(); j++) {
			voObj = list.get(j);
			voClass = voObj.getClass();
			row = sheet.createRow(rowCnt++);
			for (int i = 0; i < columnArray.length; i++) {
				// The getter name comes from the field name, so "userName" becomes getUserName.
				getMethodName = "get" + StringUtils.capitalize(columnArray[i]);

				try {
					getMethod = voClass.getMethod(getMethodName);
					retClass = getMethod.getReturnType();
					HSSFCell cell = row.createCell(i);
					cell.setCellStyle(cellStyle);
					// A String return gives a text cell. Any other return is turned into a string
					// and then a double. A missing getter, a null non-String value or non-numeric
					// text leaves an empty cell.
					if (String.class.equals(retClass)) {
						cell.setCellType(CellType.STRING);
						cell.setCellValue((String) getMethod.invoke(voObj));
					} else {
						cell.setCellValue(Double.parseDouble("" + getMethod.invoke(voObj)));
					}
				} catch (Exception e) {
					row.createCell(i).setCellValue("");
				}
			}
		}
	}

}
