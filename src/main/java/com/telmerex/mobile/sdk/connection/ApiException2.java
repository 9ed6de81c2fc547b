/*
 * Carries an ApiResultCode plus a detail string out of LC service request handling;
 * JsonResponse.buildError reads the code, the text from describeError and the detail to build the
 * error reply.
 */
package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.alias.CodecUtil;

public class ApiException2 extends Exception{
    private ApiResultCode errorCode;
    private String detail = "";

    /**
     * The message goes both to the superclass and to detail, so getMessage and getDetail agree; a
     * null message leaves detail null despite the field's empty default.
     */
    public ApiException2(ApiResultCode resultCode, String message) {
        super(message);
        errorCode = resultCode;
        detail = message;
    }

    /**
     * The superclass message stays empty and the text lives only in detail; if CodecUtil.decode
     * throws, the given code is replaced by GENERAL_ERROR and detail holds that exception's
     * localized message.
     */
    public ApiException2(ApiResultCode resultCode, byte[] message) {
        super("");
        String errorMsg;
        try {
            errorMsg = CodecUtil.decode(message);
        } catch (Exception e) {
            resultCode = ApiResultCode.GENERAL_ERROR;
            errorMsg = e.getLocalizedMessage();
        }
        errorCode = resultCode;
        this.detail = errorMsg;
    }

    /**
     * Codes without a case, including GENERAL_ERROR itself, fall to the default and read "General
     * Error".
     */
    public static String describeError(ApiResultCode resultCode) {
        String errDesc = "";
        switch (resultCode) {
            case SUCCESS:
                errDesc = "Success";
                break;
            case WRONG_API_VERSION:
                errDesc = "Wrong API version";
                break;
            case UNKNOWN_OPERATION:
                errDesc = "Unknown Operation";
                break;
            case INVALID_PARAMETER:
                errDesc = "Invalid Parameter";
                break;
            case FILE_NOT_FOUND:
                errDesc = "File not found";
                break;
            case FILE_LOCKED_FOR_WRITING:
                errDesc = "File locked for writing";
                break;
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                errDesc = "Invalid main- or subfile usage";
                break;
            case FILE_SAVE_ERROR:
                errDesc = "Error while saving file data";
                break;
            case FILE_WRONG_PRECONDITION:
                errDesc = "Wrong Precondition";
                break;
            default:
                errDesc = "General Error";
        }

        return errDesc;
    }

    public String getDetail() {
        return detail;
    }

    public ApiResultCode getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return describeError(errorCode);
    }
}
