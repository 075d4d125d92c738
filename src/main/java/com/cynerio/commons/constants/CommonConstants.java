/*
 * Groups fixed string keys and limits used across the web layer: request and model attribute
 * names, keys of result maps returned to clients, attachment map keys, URL scheme prefixes and the
 * UTF-8 charset name. Each nested class is a plain namespace of static fields that callers read,
 * and none of them has behavior.
 */
package com.cynerio.commons.constants;

/**
 * <pre>
 *
 * 공통 상수
 * </pre>
 *
 */
public final class CommonConstants {
    /**
     * Attribute and parameter names passed between controllers and views, plus the boolean flags
     * written as text and the Excel row cap.
     */
    public static class Common {
        public static String PagingHelperKey = "pagingHelper";

        public static String ReqVoKey = "reqVo";

        public static String AdminSessionKey = "adminSessionKey";

        public static String PrevKey = "prevNum";

        public static String NextKey = "nextNum";

        public static String AttachListKey = "attachList";

        public static String IsCreateKey = "isCreate";

        public static String IsStartKey = "isStart";

        public static String TrueString = "true";

        public static String FalseString = "false";

        public static String PagingRowKey = "pagingRow";

        public static String IsPopupKey = "isPopup";

        public static String IsGetListKey = "isGetList";

        public static String FieldNumKey = "fldNum";

        public static String ControllerNameKey = "cntrNm";

        public static String UpdateDownloadCntMethod = "updateDownloadCnt";

        public static String IsAjaxKey = "isAjax";

        public static String IsTextKey = "isText";

        /**
         * excel 다운로드 제한 행 수
         */
        public static int EXCEL_DOWNLOAD_ROW = 5000;
    }

    /**
     * Keys and status values for result maps. ReturnMessage and MessageString share the value
     * "msg", so both address the same entry.
     */
    public static class RequestResult {
        public static String ReturnResult = "result";
        public static String ReturnCode = "code";
        public static String ReturnMessage = "msg";
        public static String ReturnCount = "count";
        public static String ReturnData = "data";
        public static String SuccessString = "success";
        public static String ErrorString = "error";
        public static String MessageString = "msg";
        public static String FailString = "fail";
        public static String RequireLoginString = "requireLogin";
        public static String ExistMenuString = "existMenu";
    }

    public static class AttachFile {
        public static String FileSizeString = "fileSize";

        public static String FileRealNameString = "fileRealName";

        public static String FilePathString = "fileRealPath";

        public static String OrgFileNameString = "fileOrgName";
    }

    /**
     * Inside CommonConstants the simple name System refers to this nested class, so code placed
     * here must write java.lang.System to reach the platform class.
     */
    public static class System {
        public static String HTTP = "http://";

        public static String HTTPS = "https://";

        public static String ENCODING_UTF8 = "UTF-8";
    }
}
