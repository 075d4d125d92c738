package com.cynerio.commons.view;

import com.cynerio.commons.property.PropertyFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * setCurrentPageAndTotalRow, directly or through setTotalSize, must run before the row getters or
 * getHtml. Until then the values are zero and pagingColumn is null.
 */
public class PagingHelper {

	// 한화면에 출력 될 row record수  default 값이 재설정이 가능.
	public int rowNo;
	public int columnNo; // 한화면에 출력 될 column record수
	// 화면에 출력  column record수
	private List<Integer> pagingColumn;
	
	private int totalPage; // 총 페이지수 
	private int totalRow; // DB에서 가져온 총row 수
	
	private int currentPage = 1; // 현재 페이지 번호
	private int startPageNumOfPaging;
	private int startRow;
	private int startRowMinus;
	private int startReverseRowNum;
	
	private int endRow; // 현재 페이지에 나와야 할 끝 row record number
	private String formName = "mainForm"; // main으로 이동할 form 이름
	private HttpServletRequest request; // current HttpServletRequest
	private String contextPath;

	
	public PagingHelper(HttpServletRequest request){		
		String pagingRow = request.getParameter("pagingRow");
		String formName = request.getParameter("formName");
		
		// toInt gives 0 for a missing or non-numeric pagingRow, so the paging.row property is used
		// instead.
		int requestRowNo = NumberUtils.toInt(pagingRow);
		if(requestRowNo > 0){
			this.rowNo = requestRowNo;
		}else{
			this.rowNo  = Integer.parseInt(PropertyFactory.getProperty("paging.row"));	
		}
		
		if(!StringUtils.isEmpty(formName)){ this.formName = formName; }
		
		// columnNo must be positive because it is a divisor when the page block start is computed.
		this.columnNo = Integer.parseInt(PropertyFactory.getProperty("paging.column")); 
		this.request = request;
		this.contextPath = request.getContextPath();
 
	}
	
	/**
	 * rowNo and columnNo must be positive. Zero throws ArithmeticException in
	 * setCurrentPageAndTotalRow, and that exception is not caught there.
	 */
	public PagingHelper(HttpServletRequest request, int rowNo, int columnNo){
		this.rowNo = rowNo;
		this.columnNo = columnNo;
		this.request = request;
		this.contextPath = request.getContextPath();
		
		String formName = request.getParameter("formName");
		if(!StringUtils.isEmpty(formName)){ this.formName = formName; }
	}

	public PagingHelper(HttpServletRequest request, int rowNo, int columnNo, int totalRow){
		this.rowNo = rowNo;
		this.columnNo = columnNo;
		this.request = request;
		this.contextPath = request.getContextPath();

		String formName = request.getParameter("formName");
		if(!StringUtils.isEmpty(formName)){ this.formName = formName; }
		setCurrentPageAndTotalRow(null, totalRow);
	}

	/**
	 * 총 row 수로 Paging 정보를 설정하고, reqVo에 setPageNo(int)가 있으면 현재 page no를 설정한다.
	 * @param totalRow DB에서 가져온 총 로우 수
	 * @param reqVo 현재 page no를 받을 객체
	 */
	public void setTotalSize(int totalRow, Object reqVo){
		setCurrentPageAndTotalRow(null, totalRow);
		
		// request vo에 현재 page no 설정
		if(null != reqVo){
			try{
				// getMethod throws rather than returning null when setPageNo(int) is absent. The
				// catch below then skips the VO after printing the trace.
				Method method = reqVo.getClass().getMethod("setPageNo", int.class);
				if (method != null) {
					method.invoke(reqVo, this.currentPage);
				}		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 총 row 수로 Paging 정보를 설정한다.
	 * @param totalRow DB에서 가져온 총 로우 수
	 */
	public void setTotalSize(int totalRow){		
		setCurrentPageAndTotalRow(null, totalRow);		
	}
	
	
	/**
	 * Paging 정보 setting  <br>
	 * Page size  in PagingHelper
	 * @param currentPage 조회할 페이지 번호 / request.getParameter("pageNo")
	 * @param totalRow DB에서 가져온 총 로우 수
	 */
	public void setCurrentPageAndTotalRow(String currentPage, int totalRow){
		try {
			// If no page is passed, the pageNo request parameter is used. With no request the page
			// stays null and becomes "1".
			if(currentPage == null && request != null){
				currentPage = request.getParameter("pageNo");
			}
			
			if(StringUtils.isEmpty(currentPage)){ currentPage = "1"; }
			// A non-numeric page throws NumberFormatException. The catch below recomputes with
			// "1", which always parses, so the retry ends.
			this.currentPage = Integer.parseInt(currentPage.trim());
			if(this.currentPage < 1){ this.currentPage = 1; }
			this.totalRow = totalRow;
			
			// paging 처리하기 위한 페이지수
			if(this.totalRow % rowNo == 0){
				this.totalPage = this.totalRow == 0 ? 0 : this.totalRow / rowNo;
			}else{
				this.totalPage = this.totalRow == 0 ? 0 : this.totalRow / rowNo + 1;
			}
			
			// 마지막 페이지이하로 내려가면 마지막 페이지 번호로 설정
			if(totalPage > 0 && totalPage < this.currentPage && 0 < this.currentPage){
				this.currentPage = totalPage;
			}
			
			// For example, page 13 with columnNo 10 gives a block starting at 11.
			this.startPageNumOfPaging = ((this.currentPage - 1) / columnNo) * columnNo + 1; // 페이징 시작 번호 
			// For example, page 3 with rowNo 10 gives startRow 21, endRow 30 and startRowMinus 20,
			// a zero-based offset.
			this.startRow = (this.currentPage - 1) * rowNo + 1; // db조회 시작 번호
			this.startRowMinus = startRow - 1;
			this.endRow = startRow + rowNo - 1; // db 조회 끝 번호
			
			// The last page stops at totalRow, so 25 rows makes page 3 rows 21 to 25. With zero
			// rows endRow is 0 while startRow is 1.
			if (endRow > totalRow){
				this.endRow = totalRow;
			}

			setPagingRow(this.currentPage);
			setPagingColumn(this.currentPage);
		} catch (NumberFormatException ex) {
			// 숫자가 아닌 페이지 번호는 1 페이지로 계산한다.
			setCurrentPageAndTotalRow("1", totalRow);
		}
	}

	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * @return the totalPage
	 */
	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * @return the totalRow
	 */
	public int getTotalRow() {
		return totalRow;
	}

	/**
	 * DB접속해서 select 할 때 시작 row 번호
	 * @return the startRow
	 */
	public int getStartRow() {
		return startRow;
	}

	/**
	 * 화면 역순 번호 설정용 입니다.
	 * @return the startRowMinus
	 */
	public int getStartRowMinus() {
		return startRowMinus;
	}

	/**
	 * @param startRowMinus the startRowMinus to set
	 */
	public void setStartRowMinus(int startRowMinus) {
		this.startRowMinus = startRowMinus;
	}
	
	/**
	 * @return the startReverseRowNum
	 */
	public int getStartRowDesc() {
		return startReverseRowNum;
	}

	/**
	 * DB접속해서 select 할 때 끝 row 번호
	 * @return the endRow
	 */
	public int getEndRow() {
		return endRow;
	}
	
	/**
	 * The override holds only until the next setCurrentPageAndTotalRow recomputes endRow.
	 */
	public void setEndRow(int endRow){
		this.endRow = endRow;
	}
	

	/**
	 * @return 이전 페이지 블럭 처음 get
	 */
	private int getPrevPaging() {

		// -1 means there is no previous block, and getHtml draws the button without a link.
		if (startPageNumOfPaging - columnNo < 1) {
			return -1;
		} else {
			return startPageNumOfPaging - columnNo ;
		}
	}

	/**
	 * @return 다은 페이지 블럭 처음 get
	 */
	private int getNextPaging() {

		// For example, with 25 pages and columnNo 10, block 11 gives 21 and block 21 gives -1.
		if (startPageNumOfPaging + columnNo > totalPage) {
			return -1;
		} else {
			return startPageNumOfPaging + columnNo ;
		}
	}

	/**
	 * 페이징 화면에 출력 html을 생성한다.<br>
	 * 1 2 3 4 5 6 7 8 …. 10 다음
	 */
	public String getHtml() {
		StringBuffer buf = new StringBuffer();
		String[] cPath = { contextPath };
		String btnFirst = PropertyFactory.getProperty("img.btn.first", cPath );
		String btnPre = PropertyFactory.getProperty("img.btn.pre", cPath );
		String btnNext = PropertyFactory.getProperty("img.btn.next", cPath );
		String btnEnd = PropertyFactory.getProperty("img.btn.end", cPath );

		int prevPageBlock = getPrevPaging();	//이전페이지 블럭 생성
		int nextPageBlock = getNextPaging();	//다음페이지 블럭 생성

		//페이징 :  처음,이전 작성
		if (currentPage != 1) {
			buf.append(makePageLink(1, btnFirst, "home", "처음으로"));
		} else {
			buf.append("<span class='home'>" + btnFirst + "</span>\n");
		}
		if (prevPageBlock == -1) {
			buf.append("<span class='next'>" + btnPre + "</span>\n");
		} else {
			buf.append(makePageLink(prevPageBlock, btnPre, "next", "이전으로"));
		}

		// If the totals were never set, the buttons built above are discarded and "" is returned.
		if(pagingColumn == null){ 
			return "";
		}

		// paging 칼럼 수 만큼 Page link 생성
		String styleClass = "";
		boolean isFirst = true;
		for (Integer pagingColumnIdx: pagingColumn) {
			styleClass = "";
			if (isFirst){
				styleClass = "first";
			}
			if (currentPage == pagingColumnIdx) {
				buf.append("<span class='"+(isFirst?"first":"second")+"'><strong>" + pagingColumnIdx+ "</strong></span>\n");
			} else {
				buf.append(makePageLink(pagingColumnIdx, String.valueOf(pagingColumnIdx), styleClass));
			}

			isFirst = false;
		}

		//다음, 끝페이지 
		if (nextPageBlock == -1) {
			buf.append("<span class='prev'>" + btnNext + "</span>\n");	//다음버튼 비활성화
		} else {
			buf.append(makePageLink(nextPageBlock, btnNext, "prev", "다음으로"));
		}
		// With zero pages the end button is drawn without a link.
		if (currentPage < totalPage) {
			buf.append(makePageLink(totalPage, btnEnd, "end", "끝으로"));
		} else {
			buf.append("<span class='end'>" + btnEnd + "</span>\n");
		}

		return buf.toString() ;
	}
	
	private String makePageLink(int pageIndex, String html, String styleClass ) {
		return makePageLink(pageIndex, html, styleClass, null);
	}
	
	/**
	 * Each link calls js_gotoPage(form, page, totalRow). The escapes are applied in the reverse of
	 * the order the browser decodes an href: HTML entities first, then %xx, then the JS string.
	 */
	private String makePageLink(int pageIndex, String html, String styleClass, String tooltipMessage ) {
		// formName은 request 값일 수 있으므로 JS 문자열과 HTML 속성에 맞게 escape 한다.
		// javascript: 링크는 실행 전에 %xx 를 풀기 때문에 % 도 %25 로 바꾼다.
		String safeFormName = StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(formName).replace("%", "%25"));
		return "<span class='" + styleClass + "'><a href=\"javascript:js_gotoPage('" + safeFormName + "'," 
				+ pageIndex + "," + this.totalRow + ")\" "+ (tooltipMessage != null ? "title=\""
				+ tooltipMessage + "\"" : "") + ">" + html + "</a></span>\n";
	}

	/**
	 * 현재 페이지 리스트의 내림차순 번호 설정 <br>
	 */
	private void setPagingRow(int i) {
		if (rowNo > 0) {
			// For example, 25 rows, rowNo 10 and page 2 give 15 as the first descending row
			// number.
			this.startReverseRowNum = totalRow - (i - 1) * rowNo;
		}
	}

	
	/**
	 * 현재 페이지 리스트의 페이지 번호 설정 <br>
	 */
	private void setPagingColumn(int startIndex) {
		List<Integer> list = new ArrayList<Integer>();
		int i, temp = startPageNumOfPaging;
		// The loop stops at totalPage, so the last block can be short. With 23 pages, block 21
		// lists 21, 22 and 23.
		for (i = 0; i < columnNo && temp <= totalPage; i++) {
			list.add(temp++);
		}
		this.pagingColumn = list;
	}

	/**
	 * @return the rowNo
	 */
	public int getRowNo() {
		return rowNo;
	}

	/**
	 * @param rowNo the rowNo to set
	 */
	public void setRowNo(int rowNo) {
		// Changing rowNo does not recompute anything. Call setTotalSize again afterwards.
		this.rowNo = rowNo;
	}
}
